/*
 * Runs one background fetch of a notice from a server, sending the notifier version stored in
 * LocalProfile. If the reply reports a new notice, it saves the new version and passes the title
 * and content to a Handler, which posts a status bar notification that opens WelcomeActivity.
 * LocalProfile is initialised in onCreate before the thread starts, because the thread reads the
 * version from it. The service stops itself after the single attempt, whether it succeeds or
 * fails.
 */
package com.ixvavan.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.CurStatus;
import com.ixvavan.miscutils.LocalProfile;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BootupService extends Service {

	private final String TAG = "BootupService";
	/**
	 * Fixed id, so a newer notice replaces the one already shown instead of adding another.
	 */
	private final int NOTIF_ID = 3;
	private final int POPUP_NEWS = 1;
	
	private Context mContext = null;
	
	private NotificationManager mNotifManager;
	private Notification mNotif;
	private RemoteViews mNotifViews;
	
	private Thread mNotifThd = null;
	
	private LocalProfile mLProf = null;
	private CurStatus mCurStatus = null;
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means the service cannot be bound; it runs only when started.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mContext = this;
		
		// onCreate runs once per service instance, so this thread is started only once.
		mNotifThd = new Thread(new NotifyThread());
		Log.d(TAG, "boot up service");
		
		mNotifManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotif = new Notification();

		mNotif.icon = R.mipmap.notif;
		mNotif.tickerText = "";
		// Built once and reused; the handler refills both text fields for each notice.
		mNotifViews = new RemoteViews(mContext.getPackageName(), R.layout.notif_news);
		
		mLProf = LocalProfile.getInstance(mContext);
		mLProf.initLocalProf();
		mCurStatus = CurStatus.getInstance(mContext);
		
		runWebThread();
	}
	
	private void runWebThread() {
		mNotifThd.start();
	}
	
	private class NotifyThread implements Runnable {
		
		@Override
		public void run() {
			// Appends the locally stored version to the query so the server can decide whether it
			// has a newer notice; the base can be replaced through the bmt.notifier.url system
			// property.
			String url = System.getProperty("bmt.notifier.url", "http://www.app-server.example/get_notifier.php?cv=")+mLProf.getNotifierVersion();

			HttpParams httpParameters = new BasicHttpParams();

			// Connect and read timeouts of 10 s each limit how long a stalled network can hold
			// this thread.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			DefaultHttpClient client = new DefaultHttpClient(httpParameters);

			HttpGet httpGet = new HttpGet(url);
			
			int code;
			try {
				HttpResponse response = client.execute(httpGet);
				code = response.getStatusLine().getStatusCode();
	    	   	// Any status other than 200 is ignored and goes straight to the finally block.
	    	   	if(code == HttpStatus.SC_OK) {
	    	   		String result = EntityUtils.toString(response.getEntity());
	    	   		Log.v(TAG, "Shop Response : " + result);
	    	   		JSONObject jsondata = new JSONObject(result);
	    	   		// getInt throws JSONException if "new" is missing or not a number, which ends
	    	   		// the run through the JSONException catch.
	    	   		int newN = jsondata.getInt("new");
	    	   		
	    	   		Log.v(TAG, "new notifier : " + newN);
	    	   		
	    	   		// Only the value 1 counts as a new notice; any other number does nothing.
	    	   		if(newN == 1) {
	    	   			//read the new notifier
	    	   			String newNV = jsondata.getString("ver");
	    	   			String newNT = jsondata.getString("tt");
	    	   			String newNC = jsondata.getString("ct");
	    	   			
	    	   			// The version is saved before the notification is posted, so the next
	    	   			// query compares against it even if the notice is never shown.
	    	   			mLProf.setNotifierVersion(newNV);
	    	   			
	    	   			Log.v(TAG, "Notif Version: " + newNV);
	    	   			Log.v(TAG, "Notif Title: " + newNT);
	    	   			Log.v(TAG, "Notif Content: " + newNC);
	    	   			
	    	   			//show notifier
	    	   			Bundle bun = new Bundle();
    	   				bun.putString("title", newNT);
    	   				bun.putString("content", newNC);
    	   				
	    	   			// The notice is passed in a Bundle to mHandler, so the notification is
	    	   			// built on the handler's thread rather than on this worker thread.
	    	   			Message msg = new Message();
	    	   			msg.what = POPUP_NEWS;
	    	   			msg.setData(bun);
	    	   			mHandler.sendMessage(msg);
	    	   		}
	    	   	}
	    	} catch (IllegalStateException e) {
	            // Each catch logs only a non-empty message and then returns; the finally block
	            // still runs.
	            if(e.getMessage() != null && e.getMessage().length() > 0) {
	               String errstr = e.getMessage();
	               Log.v(TAG, "IllegalStateException : " + errstr);
	            }
	            return;
	    	} catch (JSONException e) {
	            if(e.getMessage() != null && e.getMessage().length() > 0) {
	               String errstr = e.getMessage();
	               Log.v(TAG, "JSONException : " + errstr);
	            }
	            return;
	    	} catch (IOException e) {
	            if(e.getMessage() != null && e.getMessage().length() > 0) {
	               String errstr = e.getMessage();
	               Log.v(TAG, "IOException : " + errstr);
	            }
	            return;
	    	} finally {
	    		// The finally block runs on every path, including the early returns, so the
	    		// connection manager is always shut down and the service always stops after one
	    		// attempt.
	    		client.getConnectionManager().shutdown();
	    		stopSelf();
	    	}
		}
	}
	
	/**
	 * Created during field initialisation, so the handler is bound to the looper of the thread
	 * that constructs the service, which is the main thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case POPUP_NEWS: {
				Bundle bun = msg.getData();
				String tt = bun.getString("title");
				String ct = bun.getString("content");
				
				mNotifViews.setTextViewText(R.id.newsTitleTextView, tt);
				mNotifViews.setTextViewText(R.id.newsTextView, ct);
				
				Intent appIntent = new Intent(Intent.ACTION_MAIN);
				appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				appIntent.setClass(mContext, WelcomeActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
				// service context rather than from an activity.
				appIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pIntent = PendingIntent.getActivity(
						mContext, 0, appIntent, 0);
						
				// The same Notification object is reused for each notice, so OR-ing in
				// FLAG_AUTO_CANCEL again has no further effect; the notification is dismissed when
				// tapped.
				mNotif.flags |= Notification.FLAG_AUTO_CANCEL;
				mNotif.contentIntent = pIntent;
				mNotif.contentView = mNotifViews;
				mNotif.tickerText = tt;
				mNotifManager.notify(NOTIF_ID, mNotif);	
				
				mCurStatus.addNotifId(NOTIF_ID);
				
			} break;
			}
		}
	};
}
