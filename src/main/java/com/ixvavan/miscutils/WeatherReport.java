/*
 * Looks up the current city and fetches its weather as JSON over HTTP, keeping the first entry's
 * description and temperature text in a WeatherStruct. runWeatherReport gets the city from
 * LocUtils, then runs WebThread and waits on mHandler until the worker has parsed the reply and
 * set mWebStatus. getWeatherReport returns the stored struct only while the latest run succeeded,
 * so it should be read after runWeatherReport returns.
 */
package com.ixvavan.miscutils;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherReport {
	public static WeatherReport instance = null;
	
	private final String TAG = "WeatherReport";
	/**
	 * Set false at the start of every run and true only when a reply has been fully parsed.
	 */
	private boolean mWebStatus = false;
	private Context mContext = null;
	
	private final Handler mHandler = new Handler();
	/**
	 * Can be overridden through the bmt.weather.url system property; the URL-encoded city name is
	 * appended to it.
	 */
	private String mUrl = System.getProperty("bmt.weather.url", "http://api.map.baidu.com/telematics/v3/weather?output=json&ak=YOUR_BAIDU_AK&location=");
	private String mCurCity = "";
	private Thread mWebThd = null;
	private WeatherStruct mWeatherStruct = null;
	
	public WeatherReport(Context context) {
		mContext = context;
		mWeatherStruct = new WeatherStruct();
	}
	
    public static WeatherReport getInstance(Context context) {
        if (instance == null) {
        	instance = new WeatherReport(context);
        } 
        return instance;        
    }	
    
    public WeatherStruct getWeatherReport() {
    	if (mWebStatus)
    		return mWeatherStruct;
    	else
    		return null;
    }
    
    /**
     * Blocks the calling thread until the worker finishes, which can take as long as the HTTP
     * timeouts allow. Nothing is fetched when getLocation returns -1 or the city extra is empty,
     * and the flag then stays false.
     */
    public void runWeatherReport() {
		mWebStatus = false;
    	Location myLocation = new Location("");
    	LocUtils locutil = LocUtils.getInstance(mContext);   	
   		if (locutil.getLocation(myLocation) != -1) {
   			Bundle cur_extra = myLocation.getExtras();
   			mCurCity = cur_extra.getString("city");
   		
   			if (mCurCity.length() > 0) {
   				mWebThd = new Thread(new WebThread());
   	    			
   		   	    // Starting the worker while holding mHandler keeps it out of its own synchronized
   		   	    // block until wait() releases the lock, so its notify cannot arrive before the
   		   	    // wait.
   		   	    synchronized (mHandler) {
   		   	    	mWebThd.start();
   		   	    	try {
   		   	    		// Wait until the worker thread notifies
   		   	    		mHandler.wait();
   		   	    	} catch (InterruptedException e) {
   		   	    		e.printStackTrace();
   		   	    	}
   		   	    	Log.v(TAG, "Get Clock in Main");
   		   	    }
   		   	    mWebThd = null;
   	   		} 	
   		}
    }
    // error:0 -- success
    // Parsing Json
	private class WebThread implements Runnable {
	   public void run() {
		    synchronized (mHandler) {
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
		  		HttpGet httpGet = new HttpGet(mUrl + Uri.encode(mCurCity));
		  		
				try {
					HttpResponse response = httpclient.execute(httpGet);
					int statusCode = response.getStatusLine().getStatusCode();
					Log.v(TAG, "response code " + statusCode);
					if (statusCode == 200) {
						String result = EntityUtils.toString(response.getEntity());
				    
						JSONObject jsondata = new JSONObject(result);
						Integer err = jsondata.getInt("error");
						Log.v(TAG, "error : " + err);
						if (err == 0) {
							JSONArray rdata = jsondata.getJSONArray("results");
							if (rdata != null) {
								// Only the first result and its first weather_data entry are read;
								// an empty array makes get(0) throw a JSONException, which marks
								// the run failed.
								JSONObject idata = new JSONObject(rdata.get(0).toString());
								JSONArray wdata = idata.getJSONArray("weather_data");
						    
								JSONObject real_data = new JSONObject(wdata.get(0).toString());
						    
								mWeatherStruct.weather = real_data.getString("weather");
								String date_str = real_data.getString("date");
								Log.v(TAG, "weather " + mWeatherStruct.weather);
								Log.v(TAG, "date " + date_str);
								int spos = date_str.indexOf("(");
								int epos = date_str.indexOf(")");
								// Takes the text from four places after "(" up to ")": for
								// "ab(1234567)", spos is 2 and epos is 10, giving "4567". If ")"
								// is absent or fewer than four places past "(", substring throws
								// StringIndexOutOfBoundsException, which is caught below as a
								// RuntimeException.
								mWeatherStruct.temperature = date_str.substring(spos + 4, epos);
							    mWebStatus = true;
							}
							else {
							    mWebStatus = false;
							}
						}
						else {
							mWebStatus = false;
						}
					}
					else
						mWebStatus = false;
					mHandler.notify();
				   	Log.v(TAG, "Release Clock in Thread");						    
				} 
		  		catch(InterruptedIOException e) {
		  			String errstr = e.getMessage();
		  		    mWebStatus = false;
		  			Log.v(TAG, "InterruptedIOException : " + errstr);
		  			mHandler.notify();	  			
		  		}		  		
		  		catch(RuntimeException e) {
		  			String errstr = e.getMessage();
		  		    mWebStatus = false;
		  			Log.v(TAG, "RuntimeException : " + errstr);
		  			mHandler.notify();
			  	} 	    	  		

		  		catch(IOException e) {
		  			String errstr = e.getMessage();
		  			mWebStatus = false;
		  			Log.v(TAG, "IOException : " + errstr);
					mHandler.notify();
				}
		  		catch(JSONException e) {
		  			String errstr = e.getMessage();
		  		    mWebStatus = false;
		  			Log.v(TAG, "JSONException : " + errstr);
		  			mHandler.notify();
			  	}
		  		// Closes the client's connections after the success path and after each caught
		  		// exception, before the lock is released and the caller resumes.
		  		httpclient.getConnectionManager().shutdown();
		  		
		    } // end of synchronized      		
	   }
	}   
}
