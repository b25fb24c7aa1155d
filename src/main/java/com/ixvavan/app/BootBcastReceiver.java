/*
 * Starts BootupService whenever this receiver gets a broadcast, without checking the intent's
 * action, and logs that it did so.
 */
package com.ixvavan.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootBcastReceiver extends BroadcastReceiver {

	private final String TAG = "BootBcastReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, BootupService.class);
		context.startService(service);
		Log.d(TAG, "开机自启动服务");
	}

}
