/*
 * Fetches a goods list as JSON from a server and turns it into GoodsStruct objects, blocking the
 * caller until the fetch ends. getGoodsStructs starts a worker and waits on the mHandler monitor.
 * The worker does the HTTP request, fills mGoodsStructs and mWebStatus, and then notifies.
 * stopFSThread interrupts the worker, which notices this between items and ends the fetch as a
 * failure.
 */
package com.ixvavan.miscutils;

import android.content.Context;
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

public class GoodsSearch {
    private final String TAG = "GoodsSearch";
    private final Handler mHandler = new Handler();

    /**
     * Fixed in the constructor for the life of this instance.
     */
    private String mUrlIp = "";
    private boolean mWebStatus = false;
    private List<GoodsStruct> mGoodsStructs = null;
    private Thread mWebThd = null;
    private SvrProfile mSvrprof = null;

    public GoodsSearch(Context context) {
		mGoodsStructs = null;
		mSvrprof = SvrProfile.getInstance(context);
		
		if (mSvrprof.getSvrIp().length() > 0) {
			mUrlIp = "http://" + mSvrprof.getSvrIp() + "/refresh_bd_db.php";
		} else {
			mUrlIp = "http://www.goods-server.example/refresh_bd_db.php";
		}
	}

    public List<GoodsStruct> getGoodsStructs() {
    	mWebStatus = false;
    	mWebThd = new Thread(new WebThread());
		
		// The monitor is taken before the worker starts, so the worker blocks at its own
		// synchronized block until wait() releases the monitor here; its notify therefore can't
		// come before this thread is waiting.
		synchronized(mHandler) {
			mWebThd.start();
			try {
				mHandler.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.v(TAG, "Get Clock in Main");
		}
		
		// Once woken, this thread regains the monitor only after the worker leaves its
		// synchronized block, so the result fields read below are complete.
		mWebThd = null;
		
		// Failure gives null, not an empty list; an empty list means the server answered status 0
		// with no items.
		if (mWebStatus) {
			Log.v(TAG, "mGoodsStructs size: " + mGoodsStructs.size());
			return mGoodsStructs;
		} else {
			return null;
		}
    }
    
    /**
     * Must be called from another thread, since getGoodsStructs blocks its caller until the fetch
     * ends.
     */
    public void stopFSThread() {
    	if (mWebThd != null) {
    		Log.v(TAG, "interrupt thread");
    		mWebThd.interrupt();
    	}
    }
    
    /**
	 * has to create thread
	 * because of web
	 *
	 */
    private class WebThread implements Runnable {
    	@Override
        public void run()  {
    		synchronized(mHandler) {
    			Log.v(TAG, "Get Clock in Thread");
    			HttpParams httpParameters = new BasicHttpParams();
    			// Connect and read waits are each capped at 10,000 ms; a timeout lands in one of
    			// the catch blocks below as a failed fetch.
    			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
    			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
    					
    			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
    			HttpGet httpGet = new HttpGet(mUrlIp);
    			try{
    				HttpResponse response = httpClient.execute(httpGet);
    				int response_code = response.getStatusLine().getStatusCode();
    				Log.v(TAG, "response code "+ response_code);
    				
    				//response code ok
    				if (response_code == 200){
    					//get returned data
    					String rst = EntityUtils.toString(response.getEntity());
    					Log.v(TAG, "Response : "+rst);
    					
    					JSONObject jsondata = new JSONObject(rst);
    					Integer status = jsondata.getInt("status");
    					Log.v(TAG, "status : "+status);
    							
    					if (status == 0) {
    						int count = jsondata.getInt("size");
    						Log.v(TAG, "count : "+count);
    								
    						mGoodsStructs = new ArrayList<GoodsStruct>();
    						//get POIs
    						JSONArray rdata = jsondata.getJSONArray("pois");
    						if (rdata != null) {
    								Log.v(TAG, "rdata : "+rdata.length()+"");
    						}
    								
    								
    						if (rdata != null) {
    							// Loops to the server's size field, not the array length, so a
    							// size above the array length makes get(i) throw JSONException and
    							// the whole fetch fails.
    							for(int i = 0; i < count; i++) {
    								// Thread.interrupted also clears the flag; the thrown
    								// exception is caught below and reported as failure.
    								if (Thread.interrupted()) {
    									throw new InterruptedIOException(new String("Manually Interrupt"));
    								}
    							
    								JSONObject good = (JSONObject) rdata.get(i);
    								GoodsStruct gs = new GoodsStruct();
    											
    								// getString throws JSONException when a key is missing, so one
    								// incomplete item fails the whole list.
    								gs.title = good.getString("title");
    								gs.curprice = good.getString("curprice");
    								gs.oriprice = good.getString("oriprice");
    								gs.deadline = good.getString("deadline");
    								gs.imgurl = good.getString("imgurl");
    								gs.oriurl = good.getString("oriurl");
    								gs.origin = good.getString("origin");
    								
    								Log.v(TAG, "title:" + gs.title);
    								Log.v(TAG, "cprice:" + gs.curprice);
    								Log.v(TAG, "oprice:" + gs.oriprice);
    								Log.v(TAG, "deadline:" + gs.deadline);
    								Log.v(TAG, "origin:" + gs.origin);
    								mGoodsStructs.add(gs);
    							}
    						}
    						
    						mWebStatus = true;
    					//status failed
    					} else {
    						mWebStatus = false;
    					}
    				} else {
    					mWebStatus = false;
    				}
    				// Each handled outcome notifies the waiting caller, so it resumes whether the
    				// fetch worked or not.
    				mHandler.notify();
    				Log.v(TAG, "Release Clock in Thread");
    			} catch (InterruptedIOException e) {
    				String errstr = e.getMessage();
    				mWebStatus = false;
    				Log.v(TAG, "InterruptedIOException : " + errstr);
    				mHandler.notify();
    			} catch (RuntimeException e) {
    				String errstr = e.getMessage();
    				mWebStatus = false;
    				Log.v(TAG, "RuntimeException : " + errstr);
    				mHandler.notify();
    			} catch (IOException e) {
    				String errstr = e.getMessage();
    				mWebStatus = false;
    				Log.v(TAG, "IOException : " + errstr);
    				mHandler.notify();
    			} catch (JSONException e){
    				String errstr = e.getMessage();
    				mWebStatus = false;
    				Log.v(TAG, "JSONException : " + errstr);
    				mHandler.notify();
    			}
    			// Runs after notify but still inside the monitor, so the caller resumes only after
    			// the connection manager is shut down.
    			httpClient.getConnectionManager().shutdown();
    		}
    	}
    }
}
