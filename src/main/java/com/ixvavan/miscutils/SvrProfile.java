/*
 * Fetches a server profile over HTTP and caches it in one shared instance, with a status code that
 * tracks the fetch. Callers get the instance from getInstance and call getProfile, which waits for
 * or starts a fetch when blocking, or returns at once when not. The getters then read fields of
 * the cached profile. runWebThread hands the request to a worker thread and waits on mHandler,
 * used as a monitor, until the worker has stored the parsed JSON fields and set WEB_SUCCESS or
 * WEB_FAILED.
 */
package com.ixvavan.miscutils;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SvrProfile {
	private static SvrProfile instance = null;
	
	private final String TAG = "SvrProfile";
	
	public static final int WEB_UNDONE	= 0;
	public static final int WEB_SUCCESS = 1;
	public static final int WEB_ACCESSING = 2;
	public static final int WEB_FAILED = 3;
	/**
	 * Goes from WEB_UNDONE to WEB_ACCESSING when a worker starts, then to WEB_SUCCESS or
	 * WEB_FAILED; getStatus and getProfile read it without taking the lock.
	 */
	private int mWebStatus = WEB_UNDONE;
	/**
	 * Never posts messages in this class; it serves only as the lock and wait/notify monitor
	 * shared by runWebThread and its worker, and new Handler() needs a Looper on the constructing
	 * thread.
	 */
	private Handler mHandler = null;
	private String mUrlIp = "";
	private ProfileStruct mProfile = null;
		
	public class ProfileStruct {
		String mainIP;
		String lastestVersion;
		String lVerPath;
		String[] banner;
		String[] marketCity;
		String[] foodCity;
		String gsBdTable;
	}
		
	public SvrProfile() {
		mWebStatus = WEB_UNDONE;
		mHandler = new Handler();
		// The profile URL can be overridden through the bmt.profile.url system property; otherwise
		// the built-in default is used.
		mUrlIp = System.getProperty("bmt.profile.url", "https://www.profile-server.example/get_profile.php");
		mProfile = new ProfileStruct();		
	}	
	
    /**
     * Lazily creates the single shared instance on the first call; the context argument is not
     * used.
     */
    public static SvrProfile getInstance(Context context) {
        if (instance == null) {
        	instance = new SvrProfile();     
        } 
        return instance;        
    }	

    public int getStatus() {
    	return instance.mWebStatus;
    }
    
    /**
     * With block true, it polls once a second while a fetch is in progress, or runs a fetch and
     * waits for it when none has succeeded, then returns the profile, or null if the status is
     * WEB_FAILED. With block false, it returns the profile only after a successful fetch;
     * otherwise it starts a background fetch when none is running and returns null.
     */
    public ProfileStruct getProfile(boolean block) {
    	ProfileStruct prof = null;
    	
    	if (block) {
    		// Must be synchronized   		
			if ((instance.mWebStatus == SvrProfile.WEB_SUCCESS) || (instance.mWebStatus == SvrProfile.WEB_ACCESSING)) {
				if (instance.mWebStatus == SvrProfile.WEB_ACCESSING) {
					while (mWebStatus == WEB_ACCESSING) {
						SystemClock.sleep(1000);
					}
				}
			}
			else {
				// Lack-functional design
				// Should add mutex here
				instance.runWebThread();
			}
						
			if (instance.mWebStatus != WEB_FAILED) 
				prof = instance.mProfile;
    	}
		else { // nonblock
			// While a fetch is running, the non-blocking call returns null without starting
			// another.
			if (instance.mWebStatus != SvrProfile.WEB_ACCESSING) {
				if ((instance.mWebStatus != SvrProfile.WEB_UNDONE) && (instance.mWebStatus != SvrProfile.WEB_FAILED))
					return instance.mProfile;
				
				// Lack-functional design
				// Should add mutex here
				// Fetched on a thread of its own: runWebThread waits for the fetch, and this caller doesn't.
				new Thread() { public void run() { instance.runWebThread(); } }.start();
			}
		}
    	
    	return prof;
    }
    
    
    public String getRVersion() {
    	return instance.mProfile.lastestVersion;
    }    
    
    public String getSvrIp() {
    	return instance.mProfile.mainIP;
    }      
    
    public String getRVerPath() {
    	return instance.mProfile.lVerPath;
    } 
    
    public String[] getMCities() {
    	return instance.mProfile.marketCity;
    } 
    
    public String[] getFCities() {
    	return instance.mProfile.foodCity;
    } 
    
    public String getGsBdTable() {
    	return instance.mProfile.gsBdTable;
    } 
    
    /**
     * Holds mHandler while starting the worker and then waits on it. The worker cannot enter its
     * synchronized block, and so cannot notify, until wait() releases the lock, so the notify
     * cannot come before the wait and be lost. The caller resumes only after the worker leaves its
     * block; an InterruptedException is printed and the method returns with whatever status is
     * set.
     */
    private void runWebThread() {
		Thread thd = new Thread() {
	    	public void run() {
	    		synchronized (mHandler) {
	    			mWebStatus = WEB_ACCESSING;
			    	Log.v(TAG, "Get Clock in Thread");	    			
				     
	    	  		HttpParams httpParameters = new BasicHttpParams();
	    	  		// Set the timeout in milliseconds until a connection is established.
	    	  		int timeoutConnection = 10000;
	    	  		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    	  		// Set the default socket timeout (SO_TIMEOUT) 
	    	  		// in milliseconds which is the timeout for waiting for data.
	    	  		int timeoutSocket = 10000;
	    	  		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

	    	  		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
	    	  		HttpGet httpGet = new HttpGet(mUrlIp);
	    	  		
	    			try {
	    				HttpResponse response = httpclient.execute(httpGet);
	    				int statusCode = response.getStatusLine().getStatusCode();
	    				Log.v(TAG, "response code " + statusCode);
	    				// Any status other than 200 marks the fetch WEB_FAILED and leaves the
	    				// previous profile fields as they were.
	    				if (statusCode == 200) {
	    					String result = EntityUtils.toString(response.getEntity());
						    Log.v(TAG, "Response : " + result);
						    
	    					JSONObject jsondata = new JSONObject(result);
	    					if (mProfile != null) {					    
						    		// Each getString throws JSONException for a missing key, so a
						    		// failure partway leaves the earlier fields already
						    		// overwritten while the status becomes WEB_FAILED.
						    		mProfile.mainIP = jsondata.getString("srvip");
								    Log.v(TAG, "mainIP: " + mProfile.mainIP);
		    						
								    mProfile.lastestVersion = jsondata.getString("lver");
								    Log.v(TAG, "lastestVersion: " + mProfile.lastestVersion); 
								    
								    mProfile.lVerPath = jsondata.getString("lveraddr");
								    Log.v(TAG, "lver path: " + mProfile.lVerPath); 
								    
					    			// String.split drops trailing empty entries: "a,b," gives [a,
					    			// b], while an empty string gives a one-element array holding
					    			// an empty string.
					    			mProfile.banner = jsondata.getString("banner").split(",");
								    Log.v(TAG, "banner: " + mProfile.banner);

					    			mProfile.foodCity = jsondata.getString("fcity").split(",");
								    Log.v(TAG, "foodCity: " + mProfile.foodCity);
								    
					    			mProfile.marketCity = jsondata.getString("gcity").split(",");
								    Log.v(TAG, "marketCity: " + mProfile.marketCity);								    

					    			mProfile.gsBdTable = jsondata.getString("gsbdtbl");
								    Log.v(TAG, "Gs Bd Table: " + mProfile.gsBdTable);
								    
								    mWebStatus = WEB_SUCCESS;
	    					}
	    					else
	    						mWebStatus = WEB_FAILED;
	    				}
	    				else
	    					mWebStatus = WEB_FAILED;
	    				// Wakes the caller blocked in mHandler.wait(); it can only continue once
	    				// this thread leaves the synchronized block after shutting the client
	    				// down.
	    				mHandler.notify();
					   	Log.v(TAG, "Release Clock in Thread");	    
	    			} 
	    	  		catch(IllegalStateException e) {
	    	  			if (e.getMessage() != null && e.getMessage().length() > 0) {
	    	    	  		String errstr = e.getMessage();
	    	    	  		Log.v(TAG, "IllegalStateException : " + errstr);
	    	  			}
				  	    mWebStatus = WEB_FAILED;
						mHandler.notify();
				  	} 	    	  		

	    	  		catch(IOException e) {
	    	  			if (e.getMessage() != null && e.getMessage().length() > 0) {
	    	    	  		String errstr = e.getMessage();
	    	    	  		Log.v(TAG, "IOException : " + errstr);
	    	  			}
	    	  			mWebStatus = WEB_FAILED;
	    				mHandler.notify();
	    			}
	    	  		catch(JSONException e) {
	    	  			if (e.getMessage() != null && e.getMessage().length() > 0) {
	    	    	  		String errstr = e.getMessage();
	    	    	  		Log.v(TAG, "JSONException : " + errstr);
	    	  			}
				  	    mWebStatus = WEB_FAILED;
						mHandler.notify();
				  	}
	    	  		// Runs after the success path and after each caught exception, closing the
	    	  		// client's connections before the lock is released.
	    	  		httpclient.getConnectionManager().shutdown();
	    	  		
	    		} // end of synchronized     		
		    }
		};
		
	    synchronized (mHandler) {
		    thd.start();
		    try {
		    	// Wait until the worker thread notifies
			    mHandler.wait();
		    } catch (InterruptedException e) {
		    	e.printStackTrace();
		    }
		    Log.v(TAG, "Get Clock in Main");
	    }  		
    } 
}
