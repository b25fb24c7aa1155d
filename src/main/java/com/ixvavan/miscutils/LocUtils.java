/*
 * Keeps the newest location fix and answers getLocation with it, plus a city and address looked up
 * on demand. Fixes reach setLocation from two places: the listener's updates and
 * startRequestLocation's last known locations. setLocation replaces the fix and clears the
 * geocoded fields, and getLocation fills them again. The shared fields are only touched under the
 * instance lock, because updates arrive on the main looper while callers may be on other threads.
 */
package com.ixvavan.miscutils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * The device's location from the platform's GPS and network providers, with the city and address
 * the Geocoder gives for it. One per process; the latest fix is kept after the updates stop.
 */
public class LocUtils {
	private static LocUtils instance = null;

	private final String TAG = "LocUtils";
	private LocationManager mLocManager = null;
	private Geocoder mGeocoder = null;
	/**
	 * The latest fix, null until one has been had. mCity and mAddress belong to it and are null
	 * until the Geocoder has answered for it.
	 */
	private Location mLocation = null;
	private String mCity = null;
	private String mAddress = null;

	/**
	 * Runs on the main looper given in startRequestLocation. Status and provider changes are
	 * ignored, so a disabled provider simply stops sending fixes.
	 */
	private final LocationListener mListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			setLocation(location);
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
	};

	public LocUtils(Context context) {
		mLocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mGeocoder = new Geocoder(context);
	}

	/**
	 * Only the first context is kept (as its application context).
	 */
	public static synchronized LocUtils getInstance(Context context) {
		if (instance == null)
			instance = new LocUtils(context.getApplicationContext());
		return instance;
	}

	/**
	 * Stays true until the first fix, whether it comes from an update or from a last known
	 * location.
	 */
	public synchronized boolean isFirstLocation() {
		return mLocation == null;
	}

	/**
	 * Asks the GPS and network providers that exist for updates, delivered on the main looper so
	 * that any thread may call this, and takes the newest last known fix of theirs if any.
	 */
	public void startRequestLocation() {
		List<String> providers = mLocManager.getAllProviders();
		// GPS is checked first, then network; a provider the device lacks is skipped.
		String[] wanted = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
		Location newest = null;
		for (String provider : wanted) {
			if (providers.contains(provider)) {
				Log.v(TAG, "request updates from " + provider);
				// Asks for updates at least 1000 ms apart with no minimum distance, so a device
				// that does not move still gets fixes.
				mLocManager.requestLocationUpdates(provider, 1000, 0, mListener, Looper.getMainLooper());
				Location last = mLocManager.getLastKnownLocation(provider);
				// Picks by time alone, not accuracy: a GPS fix at time 1000 ms loses to a network
				// fix at 1500 ms.
				if (last != null && (newest == null || last.getTime() > newest.getTime()))
					newest = last;
			}
		}
		// When neither provider has a last known fix nothing is set, and isFirstLocation stays
		// true until an update arrives.
		if (newest != null)
			setLocation(newest);
	}

	public void endRequestLocation() {
		// The same listener is registered with every provider, so this one call stops them all;
		// mLocation is kept.
		mLocManager.removeUpdates(mListener);
	}

	/**
	 * Returns -1 while there is no fix. Otherwise copies the latest fix's latitude, longitude and
	 * accuracy into loc, with extras "city" and "address" ("" when unknown), and returns 0.
	 */
	public synchronized int getLocation(Location loc) {
		if (mLocation == null)
			return -1;

		// Asked once per fix; a failed request is asked again on the next call.
		if (mCity == null) {
			try {
				// A synchronous lookup made under the instance lock, so a setLocation from the
				// listener waits until it ends.
				List<Address> addrs = mGeocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
				String city = "";
				String address = "";
				// Finding no address still counts as an answer: city and address become "" and are
				// not looked up again for this fix.
				if (addrs != null && addrs.size() > 0) {
					Address addr = addrs.get(0);
					if (addr.getLocality() != null)
						city = addr.getLocality();
					if (addr.getAddressLine(0) != null)
						address = addr.getAddressLine(0);
				}
				mCity = city;
				mAddress = address;
			} catch (IOException e) {
				// mCity stays null here, which tells the next call to look the place up again.
				Log.v(TAG, "IOException : " + e.getMessage());
			}
		}

		// Only position and accuracy are copied; loc's provider, time and other fields stay as the
		// caller set them.
		loc.setLatitude(mLocation.getLatitude());
		loc.setLongitude(mLocation.getLongitude());
		loc.setAccuracy(mLocation.getAccuracy());
		Bundle extras = new Bundle();
		extras.putString("city", (mCity != null) ? mCity : "");
		extras.putString("address", (mAddress != null) ? mAddress : "");
		// setExtras replaces any extras loc already had.
		loc.setExtras(extras);
		return 0;
	}

	private synchronized void setLocation(Location location) {
		Log.v(TAG, "fix " + location.getLatitude() + "," + location.getLongitude() + " accuracy " + location.getAccuracy());
		// Copied, so later changes to the platform's Location object do not reach the stored fix.
		mLocation = new Location(location);
		// A new fix makes the old place names stale, so getLocation looks them up again.
		mCity = null;
		mAddress = null;
	}
}
