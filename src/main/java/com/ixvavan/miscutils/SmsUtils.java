/*
 * Sends the share text to one number through the default SmsManager and records a sendsms
 * analytics event. Text longer than 70 characters is split into parts first. On the first call two
 * receivers are registered: the sent receiver shows a success or failure toast built from the
 * quit_toast layout, and the delivered receiver only logs. Every send attaches PendingIntents
 * whose actions match those receivers.
 */
package com.ixvavan.miscutils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvavan.app.BMT.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Sends a share message by SMS and shows a toast with the send result. Only the application
 * context of the first context passed to getInstance is kept.
 */
public class SmsUtils {
	private final String TAG = "SmsUtils";
	private Context mContext = null;
	/**
	 * Set after the first sendSms has registered both receivers.
	 */
	private boolean mRegistered = false;
	
	public static SmsUtils instance = null;
	
	public SmsUtils(Context cxt) {
		mContext = cxt.getApplicationContext();
	}
	
	public static SmsUtils getInstance(Context cxt) {
		if(instance==null)
			instance = new SmsUtils(cxt);
		return instance;
	}
	
	public void sendSms(String smsaddr, String url)
	{
		// The fixed prefix is 22 characters, so any url longer than 48 characters pushes the text
		// past 70 and takes the multipart path.
		String sms_content = "帮忙团代您转发："+"我希望购买这款商品，地址是 "+url;
		
		SmsManager smsManager = SmsManager.getDefault();

		String SENT = "sent", DELIVERED = "delivered";

		IntentFilter sendPIFilter = new IntentFilter(SENT);
		Intent sendI = new Intent(SENT);
		// Request code 0 with the same action returns the same broadcast each call, and the
		// distinct sent and delivered actions keep the two PendingIntents apart.
		PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0, sendI, 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(mContext, 0, new Intent(DELIVERED), 0);
		
		// The receivers are registered once and serve every later send, so each result toasts once.
		if (!mRegistered) {
			mContext.registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context arg0, Intent arg1)
				{
					Log.v(TAG, "SentPI result code : "+getResultCode());
				
					final LayoutInflater inflater = (LayoutInflater)arg0.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    		final View layout = inflater.inflate(R.layout.quit_toast, null);
	    	
		    		TextView tv = (TextView)layout.findViewById(R.id.message);
					int maxh = CommonUtils.getHeight(mContext);
					Toast toast = null;
	    	
					// Only RESULT_OK and the four listed error codes show a toast; any other
					// result code is logged and nothing is shown.
					switch (getResultCode())
					{
					case Activity.RESULT_OK:
						tv.setText("  "+"短信发送成功!"+"  ");
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_MAINMENU_QUIT_TOAST));
		    		
		    			toast = new Toast(mContext);
		    			// The toast sits one twentieth of the height above the bottom; a height of
		    			// 1920 gives an offset of 96.
		    			toast.setGravity(Gravity.BOTTOM, 0, maxh/20);
		    			toast.setDuration(Toast.LENGTH_SHORT);
		    			toast.setView(layout);
						toast.show();
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					case SmsManager.RESULT_ERROR_RADIO_OFF:
					case SmsManager.RESULT_ERROR_NULL_PDU:
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						tv.setText("  "+"短信发送失败!请检查您的网络状态."+"  ");
						tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, GuiUtils.getInstance(mContext).getFontSize(GuiUtils.FONTSIZE_MAINMENU_QUIT_TOAST));
		    		
		    			toast = new Toast(mContext);
		    			toast.setGravity(Gravity.BOTTOM, 0, maxh/20);
		    			toast.setDuration(Toast.LENGTH_SHORT);
		    			toast.setView(layout);
						toast.show();
						break;
					}
				}
			}, sendPIFilter);
				
			// Delivery reports are only logged; no toast is shown for them.
			mContext.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context arg0, Intent arg1) {
					Log.v(TAG, "DeliverPI result code : " + getResultCode());

					switch (getResultCode()) {
					case Activity.RESULT_OK:
						Log.i("====>", "RESULT_OK");
						break;
					case Activity.RESULT_CANCELED:
						Log.i("=====>", "RESULT_CANCELED");
						break;
					}
				}
			}, new IntentFilter(DELIVERED));
			mRegistered = true;
		}

		/* 分割短信后发送 */
		if (sms_content.length() > 70) {
			// 70 is the capacity of one SMS in UCS-2, which this Chinese text requires. Every part
			// gets the same sentPI and deliveredPI, so the receivers fire once per part and a
			// two-part message toasts twice.
			ArrayList<String> contents = smsManager.divideMessage(sms_content);
			ArrayList<PendingIntent> sentPIs = new ArrayList<PendingIntent>(
					contents.size());
			ArrayList<PendingIntent> deliveredPIs = new ArrayList<PendingIntent>(contents.size());
			for (int i = 0; i < contents.size(); i++) {
				sentPIs.add(sentPI);
				deliveredPIs.add(deliveredPI);
			}
			smsManager.sendMultipartTextMessage(smsaddr, null, contents, sentPIs, deliveredPIs);
		} else {
			smsManager.sendTextMessage(smsaddr, null, sms_content, sentPI, deliveredPI);
		}
		
		// Logged after the send request is handed to SmsManager, whatever the later send result.
		MobclickAgent.onEvent(mContext, "sendsms");

	}
}
