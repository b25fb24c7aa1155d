/*
 * Stand-in for a map SDK's initializer, whose native libraries can't be had here: it only logs.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.util.Log;

public class SDKInitializer {
	private static final String TAG = "SDKInitializer";

	public static void initialize(Context context) {
		Log.v(TAG, "initialize");
	}
}
