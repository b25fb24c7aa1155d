/*
 * Fetches market data for a city from an HTTP server, turns the JSON reply into one of three
 * result structs, and blocks the calling thread until the reply is handled. Each public get method
 * builds a URL into mUrl, using the configured server IP or a fixed default host. It then starts a
 * worker thread and waits on mHandler, which serves only as a lock and signal object. The worker
 * does a GET with 10-second timeouts, fills mAllM, mOneM or mMDm, sets mWebStatus and calls
 * notify, and the caller then returns the struct or null. The URL, status and result fields are
 * shared, so each call overwrites what the previous call left in them.
 */
package com.ixvavan.miscutils;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketSearch {
	
	private final String TAG = "MarketSearch";
	/**
	 * Used only as a monitor: callers wait on it and workers notify on it, and no messages are
	 * ever posted to it.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Reset to false at the start of every get call and set true by a worker only after a 200
	 * reply with status ok has been parsed into a struct; the caller reads it after waking to
	 * choose between the struct and null.
	 */
	private boolean mWebStatus = false;
	private Context mContext = null;
	/**
	 * Written by the calling thread before the worker is started and read by the worker, so
	 * Thread.start makes the new value visible to it.
	 */
	private String  mUrl = "";
	
	/**
	 * Results of the last successful request of each kind; a failed request leaves the older
	 * struct here, but the get method returns null because mWebStatus is false.
	 */
	private AllMarketStruct mAllM = null;
	private OneMarketStruct mOneM = null;
	private MarketDmStruct  mMDm  = null;
	
	/**
	 * Non-null only while getAllMarket or getOneMarket is waiting, so the stop methods, called
	 * from another thread, can interrupt that worker.
	 */
	private Thread mAllmThd = null;
	private Thread mOnemThd = null;
	private SvrProfile mSvrprof = null;
	
	
	/**
	 * Reply of dl_dm.php: count and outside are the server's integers, path is its path string and
	 * pics is its pics field split on commas, so "a.jpg,b.jpg" gives two entries.
	 */
	public class MarketDmStruct {
		public int count;
		public int outside;
		public String path;
		public String[] pics;
	};
	
	/**
	 * Reply of get_onem.php; dm is the server's dm field split on commas, and count is stored as
	 * sent, not taken from the array length.
	 */
	public class OneMarketStruct {
		public int    count;
		public String path;
		public String[] dm;
	}
	
	/**
	 * Reply of get_allm.php; enName and cnName come from the en and cn fields, each split on
	 * commas, and path comes from the dir key.
	 */
	public class AllMarketStruct {
		public int count;
		public String[] enName;
		public String[] cnName;
		public String   path;
	}
	
	private static MarketSearch instance = null;
	
	public MarketSearch(Context cxt) {
		mWebStatus = false;
		mContext = cxt;
		mSvrprof = SvrProfile.getInstance(mContext);
	}
	
	/**
	 * Lazily creates one shared instance; only the context from the first call is used, and later
	 * contexts are ignored.
	 */
	public static MarketSearch getInstance(Context cxt) {
		if(instance==null)
			instance = new MarketSearch(cxt);
		return instance;
	}
	
	/**
	 * Takes the city from the current location; when LocUtils.getLocation returns -1 the city
	 * stays empty, and the method returns null without sending any request.
	 */
	public OneMarketStruct getOneMarket(String mkt) {
		OneMarketStruct omk = null;
		mWebStatus = false;
		Location loc = new Location("");
		LocUtils lu = LocUtils.getInstance(mContext);
		String   city = "";
		if(lu.getLocation(loc) != -1)
			city = loc.getExtras().getString("city");
		
		if(city.length() > 0) {
			if(mSvrprof.getSvrIp().length()>0)
				mUrl = "http://"+mSvrprof.getSvrIp()+"/get_onem.php?city="+Uri.encode(city)+"&mkt="+Uri.encode(mkt);
			else
				mUrl = "http://www.market-server.example/get_onem.php?city="+Uri.encode(city)+"&mkt="+Uri.encode(mkt);
			
			Log.v(TAG, "One Market url: " + mUrl);
		
			mOnemThd = new Thread(new OneMThread());
		
			// Block until the worker thread signals that the request finished
			synchronized(mHandler) {
				// The worker starts while this thread holds the monitor, so it cannot enter its
				// own synchronized block until wait releases the lock; its notify therefore cannot
				// come before the wait begins.
				mOnemThd.start();
				// If this thread is interrupted, the exception is only printed and the method goes
				// on to read mWebStatus.
				try { mHandler.wait(); } catch (InterruptedException e) {e.printStackTrace();}
				Log.v(TAG, "Get Clock in Main");
			}
		
			// Cleared so that stopOneMThread no longer reaches a finished worker.
			mOnemThd =null;
			
			if(mWebStatus)
				omk = mOneM;
		}
		
		return omk;
	}
	
	/**
	 * Takes the city as an argument and does not consult the location, so a request is sent even
	 * for an empty city.
	 */
	public AllMarketStruct getAllMarket(String city) {
		AllMarketStruct amk = null;
		mWebStatus = false;
		
		if(mSvrprof.getSvrIp().length()>0)
			mUrl = "http://"+mSvrprof.getSvrIp()+"/get_allm.php?city="+Uri.encode(city);
		else
			mUrl = "http://www.market-server.example/get_allm.php?city="+Uri.encode(city);
			
		Log.v(TAG, "All Market url: " + mUrl);
			
		mAllmThd = new Thread(new AllMThread());
		
		synchronized(mHandler) {
			mAllmThd.start();
			try { mHandler.wait(); } catch (InterruptedException e) {e.printStackTrace();}
			Log.v(TAG, "Get Clock in Main");
		}
		
		mAllmThd =null;
		
		if(mWebStatus)
			amk = mAllM;
		
		return amk;
	}
	
	/**
	 * Same flow as getOneMarket but against dl_dm.php, with dmn sent as the date parameter; the
	 * worker is kept in a local variable, so neither stop method can reach it.
	 */
	public MarketDmStruct getMarketDm(String mkt, String dmn) {
		MarketDmStruct dmks = null;
		mWebStatus = false;
		Location loc = new Location("");
		LocUtils lu = LocUtils.getInstance(mContext);
		String   city = "";
		if(lu.getLocation(loc) != -1)
			city = loc.getExtras().getString("city");
		
		if(city.length() > 0) {
			if(mSvrprof.getSvrIp().length()>0)
				mUrl = "http://"+mSvrprof.getSvrIp()+"/dl_dm.php?city="+Uri.encode(city)+"&mkt="+Uri.encode(mkt)+"&date="+Uri.encode(dmn);
			else
				mUrl = "http://www.market-server.example/dl_dm.php?city="+Uri.encode(city)+"&mkt="+Uri.encode(mkt)+"&date="+Uri.encode(dmn);
		
			Log.v(TAG, "Market Dm url: " + mUrl);
		
			Thread mMThd = new Thread() {
				public void run() {
					synchronized(mHandler) {  
						int responseCode = -1; 
						
						Log.v(TAG, "Get Clock in Thread");
		    		
						HttpParams httpParameters = new BasicHttpParams();
						// Both the connect and socket read timeouts are 10000 ms, so a silent
						// server ends the request through the IOException path after about 10
						// seconds per phase.
						HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
						HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		    		
						DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		    			HttpGet getMethod = new HttpGet(mUrl);
			
		    			try {
		    				HttpResponse httpResponse = httpClient.execute(getMethod);
		    			
		    				responseCode = httpResponse.getStatusLine().getStatusCode();
			
		    				Log.v(TAG, "response code "+responseCode);
		    				// Any status other than 200 counts as failure, and the body is not
		    				// read.
		    				if(responseCode == 200){
		    					String response = EntityUtils.toString(httpResponse.getEntity());
							
		    					Log.v(TAG, "Response : " + response);
		    					JSONObject jobj = new JSONObject(response);
		    					String result = jobj.getString("status");
							
		    					Log.v(TAG, "status : " + result);
		    					// A 200 reply must still carry status "ok"; otherwise mMDm keeps
		    					// its old value and the caller gets null.
		    					if(result.equals("ok")) {
		    						int count = jobj.getInt("count");
		    						Log.v(TAG, "count : " + count);
								
		    						mMDm = new MarketDmStruct();
								
		    						mMDm.count = count;
		    						mMDm.outside = jobj.getInt("outside");
		    						mMDm.path = jobj.getString("path");
		    						mMDm.pics = jobj.getString("pics").split(",");
								
		    						Log.v(TAG, "market path: " + mMDm.path);
		    						Log.v(TAG, "market pics: " + jobj.getString("pics"));
								
		    						mWebStatus = true;
		    					} else {
									mWebStatus = false;
		    					}
		    				} else {
		    					mWebStatus = false;
		    				}
						
		    				// notify runs while the monitor is still held, so the waiting caller
		    				// resumes only after this synchronized block ends, including the
		    				// connection manager shutdown.
		    				mHandler.notify();
						
		    				Log.v(TAG, "Release Clock in Thread");
		    			} catch (IllegalStateException ex) {
	    					String errstr = ex.getMessage();
	    					mWebStatus = false;
	    					Log.v(TAG, "IllegalStateException : " + errstr);
	    					mHandler.notify();
		    			} catch (IOException ex) {
	    					String errstr = ex.getMessage();
	    					mWebStatus = false;
	    					Log.v(TAG, "IOException : " + errstr);
			    			mHandler.notify();
	    				} catch (JSONException ex) {
	    					String errstr = ex.getMessage();
	    					mWebStatus = false;
	    					Log.v(TAG, "JSONException : " + errstr);
	    					mHandler.notify();
	    				}
		    			// Runs after the try on success and on every caught failure, before the
		    			// monitor is released.
		    			httpClient.getConnectionManager().shutdown();
		    		}
		    	}
		    };
		
		
			synchronized(mHandler) {
				mMThd.start();
				try { mHandler.wait(); } catch (InterruptedException e) {e.printStackTrace();}
				Log.v(TAG, "Get Clock in Main");
			}
		
			if(mWebStatus)
				dmks = mMDm;
		}
		return dmks;
	}
	
	/**
	 * Must be called from a thread other than the one blocked in getAllMarket; it does nothing
	 * once the field has been reset to null.
	 */
	public void stopAllMThread() {
		if(mAllmThd != null) {
			Log.v(TAG, "interrupt thread");
			mAllmThd.interrupt();
		}
	}
	
	public void stopOneMThread() {
		if(mOnemThd != null) {
			Log.v(TAG, "interrupt thread");
			mOnemThd.interrupt();
		}
	}
	
	/**
	 * Worker for getAllMarket, with the same request, status check and notify handling as the
	 * getMarketDm worker. InterruptedIOException is caught first, so a timeout or interrupted I/O
	 * is logged under that name.
	 */
	private class AllMThread implements Runnable {
		public void run() {
			synchronized(mHandler) {  
				int responseCode = -1; 
			
				Log.v(TAG, "Get Clock in Thread");
			    		
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			    		
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			    HttpGet getMethod = new HttpGet(mUrl);
				
			    try {
			    	HttpResponse httpResponse = httpClient.execute(getMethod);
			    			
			    	responseCode = httpResponse.getStatusLine().getStatusCode();
				
			    	Log.v(TAG, "response code "+responseCode);
			    	if(responseCode == 200){
			    		String response = EntityUtils.toString(httpResponse.getEntity());
								
			    		Log.v(TAG, "Response : " + response);
			    		JSONObject jobj = new JSONObject(response);
			    		String result = jobj.getString("status");
								
			    		Log.v(TAG, "status : " + result);
			    		if(result.equals("ok")) {
			    			int count = jobj.getInt("count");
			    			Log.v(TAG, "count : " + count);
									
			    			mAllM = new AllMarketStruct();
									
			    			mAllM.count = count;
			    			// en and cn are split independently, and nothing checks that the two
			    			// arrays and count have the same length.
			    			mAllM.enName = jobj.getString("en").split(",");
			    			mAllM.cnName = jobj.getString("cn").split(",");
			    			mAllM.path = jobj.getString("dir");
									
			    			Log.v(TAG, "market path: " + mAllM.path);
			    			Log.v(TAG, "market en name : " + jobj.getString("en"));
			    			Log.v(TAG, "market cn name : " + jobj.getString("cn"));
									
			    			mWebStatus = true;
			    		} else {
			    			mWebStatus = false;
			    		}
			    	} else {
			    		mWebStatus = false;
			    	}
							
			    	mHandler.notify();
							
			    	Log.v(TAG, "Release Clock in Thread");
			    } catch (InterruptedIOException ex) {
			    	String errstr = ex.getMessage();
			    	mWebStatus = false;
			    	Log.v(TAG, "InterruptedIOException : " + errstr);
			    	mHandler.notify();
			    } catch (IllegalStateException ex) {
			    	String errstr = ex.getMessage();
			    	mWebStatus = false;
			    	Log.v(TAG, "IllegalStateException : " + errstr);
			    	mHandler.notify();
			    } catch (IOException ex) {
			    	String errstr = ex.getMessage();
			    	mWebStatus = false;
			    	Log.v(TAG, "IOException : " + errstr);
			    	mHandler.notify();
			    } catch (JSONException ex) {
			    	String errstr = ex.getMessage();
			    	mWebStatus = false;
			    	Log.v(TAG, "JSONException : " + errstr);
			    	mHandler.notify();
			    }
			    httpClient.getConnectionManager().shutdown();
			}
		}
	};
	
	/**
	 * Worker for getOneMarket; on success it stores the path and the comma-split dm list in mOneM.
	 */
	private class OneMThread implements Runnable {
		public void run() {
			synchronized(mHandler) {  
				int responseCode = -1; 
			
				Log.v(TAG, "Get Clock in Thread");
			    		
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			    		
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			    HttpGet getMethod = new HttpGet(mUrl);
				
			    try {
			    	HttpResponse httpResponse = httpClient.execute(getMethod);
			    			
			    	responseCode = httpResponse.getStatusLine().getStatusCode();
				
			    	Log.v(TAG, "response code "+responseCode);
			    	if(responseCode == 200){
			    		String response = EntityUtils.toString(httpResponse.getEntity());
								
			    		Log.v(TAG, "Response : " + response);
			    		JSONObject jobj = new JSONObject(response);
			    		String result = jobj.getString("status");
								
			    		Log.v(TAG, "status : " + result);
			    		if(result.equals("ok")) {
			    			int count = jobj.getInt("count");
			    			Log.v(TAG, "count : " + count);
									
			    			mOneM = new OneMarketStruct();
									
			    			mOneM.count = count;
			    			mOneM.path = jobj.getString("path");
			    			mOneM.dm  = jobj.getString("dm").split(",");
									
			    			Log.v(TAG, "market dm : " + jobj.getString("dm"));
									
			    			mWebStatus = true;
			    		} else {
			    			mWebStatus = false;
			    		}
			    	} else {
			    		mWebStatus = false;
			    	}
							
			    	mHandler.notify();
							
			    	Log.v(TAG, "Release Clock in Thread");
			    } catch (InterruptedIOException ex) {
			    	String errstr = ex.getMessage();
			    	mWebStatus = false;
			    	Log.v(TAG, "InterruptedIOException : " + errstr);
			    	mHandler.notify();
			    } catch (IllegalStateException ex) {
			    	String errstr = ex.getMessage();
			    	mWebStatus = false;
			    	Log.v(TAG, "IllegalStateException : " + errstr);
			    	mHandler.notify();
			    } catch (IOException ex) {
			    	String errstr = ex.getMessage();
			    	mWebStatus = false;
			    	Log.v(TAG, "IOException : " + errstr);
			    	mHandler.notify();
			    } catch (JSONException ex) {
			    	String errstr = ex.getMessage();
			    	mWebStatus = false;
			    	Log.v(TAG, "JSONException : " + errstr);
			    	mHandler.notify();
			    }
			    httpClient.getConnectionManager().shutdown();
			}
		}
	};
}
