/*
 * Fetches goods from a remote geodata table query, keeps only items whose deadline has not passed,
 * and returns them as GoodsStruct objects, blocking the caller until the fetch ends. The request
 * URL is the mUrlIp prefix followed by the table id from SvrProfile; with no table id nothing is
 * fetched. getGoodsStructs and the worker share the mHandler monitor and the result fields in the
 * same start, wait and notify order as GoodsSearch, and stopFSThread interrupts the worker between
 * items.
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

public class GoodsSearchInBd {
    private final String TAG = "GoodsSearchInBD";
    private final Handler mHandler = new Handler();

    /**
     * The system property bmt.geotable.url can replace this prefix; any replacement must end so
     * the table id can be appended directly, as the default ends with geotable_id=.
     */
    private String mUrlIp = System.getProperty("bmt.geotable.url", "http://api.map.baidu.com/geodata/v3/poi/list?"
    		  				+ "page_size=200"
    		  				+ "&ak=YOUR_BAIDU_AK"
    		  				+ "&geotable_id=");
    			  
    private boolean mWebStatus = false;
    private List<GoodsStruct> mGoodsStructs = null;
    private Thread mWebThd = null;
    private SvrProfile mSvrProf = null;

    public GoodsSearchInBd(Context context) {
		mGoodsStructs = null;
		mSvrProf = SvrProfile.getInstance(context);
	}

    public List<GoodsStruct> getGoodsStructs() {
    	List<GoodsStruct> gs_list = null;
    	
    	// An empty table id skips the request and returns null, the same value as a failed fetch.
    	if (mSvrProf.getGsBdTable().equals("")) {
    		Log.e(TAG, "Can't get GS Bd Table");
    	} else {
    		mWebStatus = false;
        	mWebThd = new Thread(new WebThread());
    		
    		// Holding the monitor before starting the worker keeps its notify from firing before
    		// wait() is entered here.
    		synchronized(mHandler) {
    			mWebThd.start();
    			try {
    				mHandler.wait();
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    			Log.v(TAG, "Get Clock in Main");
    		}
    		
    		mWebThd = null;
    		
    		// mWebStatus is read only after the worker has left its synchronized block, so the
    		// list is complete.
    		if (mWebStatus) {
    			Log.v(TAG, "mGoodsStructs size: " + mGoodsStructs.size());
    			gs_list = mGoodsStructs;
    		}
    	}
    	
		return gs_list;
    }
    
    /**
     * Must be called from another thread, since getGoodsStructs blocks its caller; the interrupt
     * is seen at the worker's next per-item check.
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
    			HttpGet httpGet = new HttpGet(mUrlIp + mSvrProf.getGsBdTable());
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
    							// Loops to the size field, not the array length; a size above the
    							// array length makes get(i) throw JSONException and fails the
    							// whole fetch.
    							for(int i = 0; i < count; i++) {
    								// Thread.interrupted clears the flag as it reads it; the
    								// thrown exception is caught below as a failure.
    								if (Thread.interrupted()) {
    									throw new InterruptedIOException(new String("Manually Interrupt"));
    								}
    							
    								JSONObject good = (JSONObject) rdata.get(i);
    								GoodsStruct gs = new GoodsStruct();
    											
    								gs.title = good.getString("title");
    								gs.curprice = good.getString("curprice");
    								gs.oriprice = good.getString("oriprice");
    								gs.deadline = good.getString("deadline");
    								
    								// The deadline must be whole seconds as decimal text; anything
    								// else throws NumberFormatException, a RuntimeException, which
    								// fails the whole fetch rather than skipping the item.
    								long ddl = Long.parseLong(gs.deadline);
    								long cur_time = System.currentTimeMillis() / 1000;
    								
    								//if the deadline is not expired, take it!
    								Log.v(TAG, "deadline " + ddl + " curtime " + cur_time);
    								// Compared in seconds: at a current time of 1,000 s, a
    								// deadline of 1,000 is kept and 999 is dropped; dropped items
    								// are not added, so the list can be shorter than size.
    								if (ddl >= cur_time) {
    									// Read only for kept items, so a missing imgurl, origin or
    									// oriurl on an expired item does not fail the fetch.
    									gs.imgurl = good.getString("imgurl");
        								gs.origin = good.getString("origin");
        								gs.oriurl = good.getString("oriurl");
        								
        								Log.v(TAG, "title:" + gs.title);
        								Log.v(TAG, "cprice:" + gs.curprice);
        								Log.v(TAG, "oprice:" + gs.oriprice);
        								Log.v(TAG, "deadline:" + gs.deadline);
        								Log.v(TAG, "origin:" + gs.origin);
        								
        								mGoodsStructs.add(gs);
    								}
    							}
    						}
    						
    						// Success even when every item has expired, giving an empty list
    						// rather than null.
    						mWebStatus = true;
    					//status failed
    					} else {
    						mWebStatus = false;
    					}
    				} else {
    					mWebStatus = false;
    				}
    				// Each handled outcome notifies the waiting caller; the connection is then
    				// shut down, still inside the monitor, before the caller can resume.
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
    			httpClient.getConnectionManager().shutdown();
    		}
    	}
    }
}
