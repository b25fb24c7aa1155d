/*
 * Stand-in for an analytics service's agent, which can't be had here: each call only logs.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.v(TAG, "onResume " + context);
	}

	public static void onPause(Context context) {
		Log.v(TAG, "onPause " + context);
	}

	public static void onEvent(Context context, String event) {
		Log.v(TAG, "onEvent " + event);
	}

	public static void onKillProcess(Context context) {
		Log.v(TAG, "onKillProcess");
	}
}
