/*
 * Parses the server's JSON into FoodStruct shops with their DealEntry deals, and fetches single
 * deal details. Each public request is synchronized. It builds mUrl and calls runWebThread, which
 * blocks until a WebThread worker has filled the shared fields mWebStatus, mFoodStructs or
 * mDealDetail. The caller then reads those fields. Paging state lives in mPage and
 * mWholeFoodStructs between getFoodStructs and getMoreFoodStructs, and stopFSThread can interrupt
 * a running worker from another thread.
 */
package com.ixvavan.miscutils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shops with food deals near a location, a page at a time, from the app's own server, and the
 * HTML detail of one deal. One per process. Each request runs on a worker thread that holds
 * mHandler while the caller waits on it.
 */
public class DpFoodSearch {
	/**
	 * Set by the first getInstance; the constructor is public too, so other instances can exist
	 * beside this one.
	 */
	private static DpFoodSearch instance = null;

	private final String TAG = "DpFoodSearch";
	/**
	 * Used only as the lock and wait/notify monitor. Its constructor needs the constructing thread
	 * to have a Looper.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Written by the worker under mHandler before its notify and read by the caller after the
	 * wait. It is reset at the start of each request, so an earlier success is never reused.
	 */
	private boolean mWebStatus = false;
	/**
	 * Written before the worker starts; the worker reads the URL from it.
	 */
	private String mUrl = "";
	/**
	 * The page the next getMoreFoodStructs asks for.
	 */
	private int mPage = 0;
	/**
	 * The list getFoodStructs returns and getWholeFoodStructs gives out; the caller appends the
	 * later pages to it, so a row's position is its ShopIndex.
	 */
	private List<FoodStruct> mWholeFoodStructs = new ArrayList<FoodStruct>();
	/**
	 * The page the latest ShopThread parsed. Each parse replaces it with a new list, so lists
	 * handed out earlier are not changed by later requests.
	 */
	private List<FoodStruct> mFoodStructs = null;
	/**
	 * Holds the latest detail text across calls, but getDealDetail returns it only when the
	 * current request succeeded.
	 */
	private String mDealDetail = "";
	/**
	 * Volatile because stopFSThread reads it from a thread other than the one running the request.
	 */
	private volatile Thread mWebThd = null;
	private SvrProfile mSvrprof = null;

	public DpFoodSearch(Context context) {
		// The profile is kept, and its IP is read again for every URL, so a changed server address
		// takes effect on the next request.
		mSvrprof = SvrProfile.getInstance(context);
	}

	/**
	 * Only the first context is kept, and later calls ignore it.
	 */
	public static DpFoodSearch getInstance(Context context) {
		if (instance == null)
			instance = new DpFoodSearch(context);
		return instance;
	}

	/**
	 * Starts a new search: the next request is the first page, and the whole list is emptied.
	 */
	public void initDP() {
		mPage = 0;
		// A new list rather than clear(), so a list already given out by getWholeFoodStructs keeps
		// its rows.
		mWholeFoodStructs = new ArrayList<FoodStruct>();
	}

	public List<FoodStruct> getWholeFoodStructs() {
		// The live list, not a copy, because the caller appends later pages into it.
		return mWholeFoodStructs;
	}

	/**
	 * The first page of shops nearest to lat/lon, each with its deals, or null on failure. On
	 * success it becomes the whole list, and the next getMoreFoodStructs asks for page 1.
	 */
	public synchronized List<FoodStruct> getFoodStructs(String lat, String lon) {
		// Emptied before the request, so a failed first page leaves an empty whole list rather
		// than the previous search's rows.
		mWholeFoodStructs = new ArrayList<FoodStruct>();
		if (runShopThread(lat, lon, 0) == null)
			return null;
		mWholeFoodStructs = mFoodStructs;
		// Page 0 has just been fetched, so the next request asks for page 1.
		mPage = 1;
		return mWholeFoodStructs;
	}

	/**
	 * The next page as a new list, not appended to the whole list: empty when there are no more
	 * shops, null on failure.
	 */
	public synchronized List<FoodStruct> getMoreFoodStructs(String lat, String lon) {
		List<FoodStruct> more = runShopThread(lat, lon, mPage);
		// Only a non-empty page advances mPage, so an empty or failed page is asked for again:
		// with pages 0 and 1 loaded, a failed page 2 leaves mPage at 2 and the next call retries
		// page=2.
		if (more != null && more.size() > 0)
			mPage++;
		return more;
	}

	/**
	 * The deal's detail as HTML; "" on any failure, never null.
	 */
	public synchronized String getDealDetail(String dealId) {
		// Uri.encode escapes the id, so characters such as & or spaces cannot split the query.
		mUrl = getBaseUrl() + "/get_deal.php?id=" + Uri.encode(dealId);
		Log.v(TAG, "Deal url: " + mUrl);
		runWebThread(new DealThread());
		// mDealDetail may still hold an earlier deal's text, so the status decides whether it is
		// returned.
		return mWebStatus ? mDealDetail : "";
	}

	/**
	 * The worker checks the interrupt flag before each shop it parses; an interrupt seen there
	 * ends the request with a failure.
	 */
	public void stopFSThread() {
		// Copied to a local first, because the waiting thread may set the field to null between
		// the check and the interrupt.
		Thread thd = mWebThd;
		if (thd != null) {
			Log.v(TAG, "interrupt thread");
			thd.interrupt();
		}
	}

	private String getBaseUrl() {
		String ip = mSvrprof.getSvrIp();
		// A null or empty IP in the profile falls back to the fixed host.
		if (ip != null && ip.length() > 0)
			return "http://" + ip;
		else
			return "http://www.food-server.example";
	}

	private List<FoodStruct> runShopThread(String lat, String lon, int page) {
		// lat and lon go in exactly as given: lat "31.23", lon "121.47" and page 2 give
		// /get_food.php?lat=31.23&lon=121.47&page=2.
		mUrl = getBaseUrl() + "/get_food.php?lat=" + lat + "&lon=" + lon + "&page=" + page;
		Log.v(TAG, "Food url: " + mUrl);
		runWebThread(new ShopThread());
		// A parse that threw partway leaves a partial list in mFoodStructs, but a failed status
		// means it is never returned.
		return mWebStatus ? mFoodStructs : null;
	}

	/**
	 * Starts the worker while holding mHandler, so its notify cannot come before the wait.
	 */
	private void runWebThread(Runnable worker) {
		// Cleared before the worker starts, so success is reported only if this worker sets it.
		mWebStatus = false;
		synchronized(mHandler) {
			mWebThd = new Thread(worker);
			mWebThd.start();
			try {
				// wait releases mHandler, which lets the worker enter its synchronized block. The
				// caller resumes only after the worker has notified and left that block.
				mHandler.wait();
			} catch (InterruptedException e) {
				// An interrupt of the waiting thread is logged, and the caller goes on to read the
				// status as it stands.
				e.printStackTrace();
			}
			Log.v(TAG, "Get Clock in Main");
		}
		// Cleared after the wait, so stopFSThread does nothing once the request is over.
		mWebThd = null;
	}

	/**
	 * GETs mUrl and returns the reply when it is HTTP 200 with "status" "ok", else null.
	 */
	private JSONObject getReply() throws IOException, JSONException {
		HttpParams httpParameters = new BasicHttpParams();
		// 10000 ms, i.e. 10 s, applies to the connect and to each socket read.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpGet httpGet = new HttpGet(mUrl);
		HttpResponse response = httpClient.execute(httpGet);
		int responseCode = response.getStatusLine().getStatusCode();
		Log.v(TAG, "response code " + responseCode);
		// A non-200 reply is handled like a bad status: it returns null rather than throwing.
		if (responseCode != 200)
			return null;

		// The body is always decoded as UTF-8, whatever charset the reply declares.
		String rst = EntityUtils.toString(response.getEntity(), "UTF-8");
		Log.v(TAG, "Response : " + rst);
		JSONObject jsondata = new JSONObject(rst);
		// getString throws JSONException when "status" is missing, and the worker counts that as a
		// failure.
		String status = jsondata.getString("status");
		Log.v(TAG, "status : " + status);
		// Only the exact lowercase "ok" passes.
		return status.equals("ok") ? jsondata : null;
	}

	/**
	 * The worker: GETs mUrl, hands an "ok" reply to parse, and notifies the waiting caller on
	 * every path.
	 */
	private abstract class WebThread implements Runnable {
		/**
		 * Stores its results in the outer class's fields; any exception it throws leaves
		 * mWebStatus false.
		 */
		abstract void parse(JSONObject jsondata) throws IOException, JSONException;

		public void run() {
			// Blocks until the caller is inside wait, since the caller holds mHandler from before
			// start until it waits.
			synchronized(mHandler) {
				Log.v(TAG, "Get Clock in Thread");
				try {
					JSONObject jsondata = getReply();
					if (jsondata != null) {
						parse(jsondata);
						// Set only after parse returns, so a half-parsed result never counts as
						// success.
						mWebStatus = true;
					} else {
						mWebStatus = false;
					}
					// The caller is the only thread waiting on this mHandler, because the public
					// requests are synchronized on the instance.
					mHandler.notify();
					Log.v(TAG, "Release Clock in Thread");
				} catch (InterruptedIOException e) {
					mWebStatus = false;
					Log.v(TAG, "InterruptedIOException : " + e.getMessage());
					mHandler.notify();
				} catch (IllegalStateException e) {
					mWebStatus = false;
					Log.v(TAG, "IllegalStateException : " + e.getMessage());
					mHandler.notify();
				} catch (IOException e) {
					mWebStatus = false;
					Log.v(TAG, "IOException : " + e.getMessage());
					mHandler.notify();
				} catch (JSONException e) {
					mWebStatus = false;
					Log.v(TAG, "JSONException : " + e.getMessage());
					mHandler.notify();
				}
			}
		}
	}

	/**
	 * Fills mFoodStructs with one page of shops; an empty "shops" array gives an empty list.
	 */
	private class ShopThread extends WebThread {
		void parse(JSONObject jsondata) throws IOException, JSONException {
			// A fresh list for each parse, so lists already handed out keep their rows.
			mFoodStructs = new ArrayList<FoodStruct>();
			JSONArray shops = jsondata.getJSONArray("shops");
			Log.v(TAG, "shops : " + shops.length());
			for (int i = 0; i < shops.length(); i++) {
				// Thread.interrupted also clears the flag.
				if (Thread.interrupted()) {
					// Thrown as an InterruptedIOException so that parse's IOException signature
					// carries it to the worker's handler.
					throw new InterruptedIOException("Manually Interrupt");
				}

				JSONObject shop = shops.getJSONObject(i);
				FoodStruct fs = new FoodStruct();
				// Every key is required: a missing one throws JSONException and fails the whole
				// page, not just this shop.
				fs.lat = shop.getString("lat");
				fs.lon = shop.getString("lon");
				fs.picUrl = shop.getString("picUrl");
				fs.shop = shop.getString("shop");
				fs.shopAddr = shop.getString("shopAddr");
				fs.shopBranch = shop.getString("shopBranch");
				fs.shopPhone = shop.getString("shopPhone");
				fs.city = shop.getString("city");
				fs.minPrice = shop.getString("minPrice");
				fs.maxPrice = shop.getString("maxPrice");
				fs.distance = shop.getInt("distance");
				// dealNum is stored as sent and is not checked against the length of dealList.
				fs.dealNum = shop.getInt("dealNum");
				fs.dealList = new ArrayList<FoodStruct.DealEntry>();

				JSONArray deals = shop.getJSONArray("dealList");
				for (int j = 0; j < deals.length(); j++) {
					JSONObject deal = deals.getJSONObject(j);
					// DealEntry is an inner class of FoodStruct, so each entry is created through
					// its shop object.
					FoodStruct.DealEntry de = fs.new DealEntry();
					de.dealId = deal.getString("dealId");
					de.source = deal.getString("source");
					de.deal = deal.getString("deal");
					de.dealDescpt = deal.getString("dealDescpt");
					de.dealDetail = deal.getString("dealDetail");
					de.curPrice = deal.getString("curPrice");
					de.oriPrice = deal.getString("oriPrice");
					de.deadline = deal.getString("deadline");
					de.purchaseNotes = deal.getString("purchaseNotes");
					de.noDutyNotes = deal.getString("noDutyNotes");
					de.dealAddr = deal.getString("dealAddr");
					// getBoolean also accepts the strings "true" and "false".
					de.refundable = deal.getBoolean("refundable");
					de.reservationRequired = deal.getBoolean("reservationRequired");
					de.oriUrl = deal.getString("oriUrl");
					de.picUrl = deal.getString("picUrl");
					fs.dealList.add(de);
				}

				Log.v(TAG, "shop:" + fs.shop + " deals:" + fs.dealList.size());
				mFoodStructs.add(fs);
			}
		}
	}

	/**
	 * Fills mDealDetail with the "detail" of the reply.
	 */
	private class DealThread extends WebThread {
		void parse(JSONObject jsondata) throws JSONException {
			// A missing "detail" key throws JSONException, which makes getDealDetail return "".
			mDealDetail = jsondata.getString("detail");
		}
	}
}
