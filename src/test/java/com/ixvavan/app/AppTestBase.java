/*
 * Base for the Robolectric tests of the app. Before each test it starts or reuses the StubServer
 * and points the app at it. It also clears the static instance field of each app singleton by
 * reflection, marks storage mounted and feeds a GPS fix. Helpers start the app the way a user
 * would (launchToMain) or go straight to the main screen (openMain), run the main looper until a
 * condition holds, and serve fixed bodies from throwaway local servers. The @After step pauses the
 * main screen and stops those servers.
 */
package com.ixvavan.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import com.ixvavan.miscutils.LocUtils;
import com.ixvavan.miscutils.LocalProfile;
import com.ixvavan.miscutils.SvrProfile;
import com.ixvavan.stubserver.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Shared set-up of the job tests: the stand-in server (one per sandbox) and the app pointed at it,
 * the app's singletons made anew for each test, and a GPS fix in a city the geocoder knows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.ShadowCityGeocoder.class)
public abstract class AppTestBase {
	/**
	 * Started on port 0, so the system picks a free port; tests read it back with getPort.
	 */
	protected static StubServer sServer;
	protected Context mContext;
	/** The main screen the test opened, paused after it so that its clock's timer posts into no later test. */
	private ActivityController<MainActivity> mMain;
	/** The servers of the test's own that serve() started, stopped after it. */
	private final List<HttpServer> mOwnServers = new ArrayList<HttpServer>();

	/** The Geocoder's answer for every fix: one address in sCity, none when sCity is null. */
	@Implements(Geocoder.class)
	public static class ShadowCityGeocoder {
		/**
		 * Read on every getFromLocation call, so a change takes effect on the next lookup.
		 */
		static String sCity = "上海";

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			List<Address> list = new ArrayList<Address>();
			if (sCity != null) {
				Address a = new Address(Locale.CHINA);
				a.setLocality(sCity);
				// The address line is the city name plus a fixed suffix, so tests can tell the
				// address from the city.
				a.setAddressLine(0, sCity + "人民广场");
				list.add(a);
			}
			return list;
		}
	}

	@Before
	public void setUpApp() throws Exception {
		if (sServer == null)
			sServer = StubServer.start(0);
		// each sandbox has its own server, and the app's addresses are the JVM's
		sServer.pointAppHere();
		// Every listed class must declare a static field named instance, or getDeclaredField
		// throws and every test fails in set-up. Clearing the fields makes each getInstance build
		// a new object from this test's context and server address.
		for (String name : new String[] {"AgentApp", "CurStatus", "DpFoodSearch", "FileUtils", "GuiUtils",
				"LocalProfile", "LocUtils", "MarketSearch", "SmsUtils", "SvrProfile", "WeatherReport"}) {
			Field f = Class.forName("com.ixvavan.miscutils." + name).getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		mContext = RuntimeEnvironment.getApplication();
		// the app's data dir falls back to the host's /data when no storage is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Reset because a test may have set it to null to get no address.
		ShadowCityGeocoder.sCity = "上海";
		// The fix is in place before any screen starts, so LocUtils finds a last known location at
		// once.
		giveFix(31.2304, 121.4737);
	}

	@After
	public void pauseMain() {
		// Null when the test opened no main screen through launchToMain or openMain.
		if (mMain != null)
			mMain.pause();
		for (HttpServer s : mOwnServers)
			s.stop(0);
	}

	/** A server of the test's own on 127.0.0.1 that answers every request with 200 and body; its host:port. */
	protected String serve(final String body) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			// The length sent is the byte count of the UTF-8 text, so multi-byte characters are
			// counted correctly: a single Chinese character is 3 bytes.
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			// Closing the exchange ends the response, so the client sees the complete body.
			ex.close();
		});
		s.start();
		mOwnServers.add(s);
		return "127.0.0.1:" + s.getAddress().getPort();
	}

	/** Runs call on a thread of its own and gives its result; a call still running after 5 s fails as hung. */
	protected static <T> T within5s(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		Thread t = new Thread(task);
		// A daemon thread, so a hung call does not keep the JVM alive after the timeout.
		t.setDaemon(true);
		t.start();
		// get throws TimeoutException after 5 s, which fails the test; an exception from call
		// comes out wrapped in ExecutionException.
		return task.get(5, TimeUnit.SECONDS);
	}

	/** A GPS fix of 10 m at lat/lon, as the device's last known location and as an update. */
	protected void giveFix(double lat, double lon) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(10);
		// The current time makes this the newest fix in LocUtils' comparison by time.
		loc.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
		// simulateLocation also delivers the fix to listeners already registered, so a running
		// LocUtils receives it too.
		shadowOf(lm).simulateLocation(loc);
	}

	/**
	 * The app as its users start it: WelcomeActivity by the launcher intent, until the server
	 * profile is fetched and, 2.5 s later, the splash has started MainActivity, which is created.
	 */
	protected MainActivity launchToMain() throws Exception {
		// The launcher intent from the manifest; WelcomeActivity is built with it below.
		Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		final SvrProfile prof = SvrProfile.getInstance(mContext);
		// The profile fetch runs on a worker thread, so the looper is pumped until it reports
		// success.
		idleUntil(() -> prof.getStatus() == SvrProfile.WEB_SUCCESS);
		// Moves the looper clock 2.5 s forward, so the splash's delayed start runs without any
		// real waiting.
		idleFor(2500);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		Assert.assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Kept so that pauseMain can pause the screen after the test.
		mMain = Robolectric.buildActivity(MainActivity.class, next).setup();
		return mMain.get();
	}

	/**
	 * The main screen as the splash leaves it: location started, server profile fetched, local
	 * profile read.
	 */
	protected MainActivity openMain() {
		// Done on the test thread in this order, before MainActivity is created, without the
		// welcome screen or its delay.
		LocUtils.getInstance(mContext).startRequestLocation();
		SvrProfile.getInstance(mContext).getProfile(true);
		LocalProfile.getInstance(mContext).initLocalProf();
		mMain = Robolectric.buildActivity(MainActivity.class, new Intent(mContext, MainActivity.class)).setup();
		return mMain.get();
	}

	/** Runs the main looper until cond holds, waiting for the app's worker threads; fails after 20 s. */
	protected void idleUntil(Callable<Boolean> cond) throws Exception {
		// Measured in real time, not looper time, because the awaited work runs on real threads.
		long end = System.currentTimeMillis() + 20000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// idle runs only the tasks already due; the sleep gives the worker threads time to
			// post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	protected void idleFor(long ms) {
		// Moves the looper's clock forward and runs every task due within that span, without
		// sleeping.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
