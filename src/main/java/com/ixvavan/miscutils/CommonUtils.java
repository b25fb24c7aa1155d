/*
 * Reads the screen size, status bar height and density from the context's display metrics, and
 * wraps Math min and max for ints and floats. All sizes are pixels of the current configuration,
 * so width and height swap when the screen rotates.
 */
package com.ixvavan.miscutils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures and small numeric helpers shared by the screens.
 */
public class CommonUtils {

	/**
	 * The screen width in px.
	 */
	public static int getWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * The screen height in px.
	 */
	public static int getHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * The status bar's height in px, 0 when the system gives none.
	 */
	public static int getStatusBarHeight(Context context) {
		// Looks up the platform's own dimen by name; the id is 0 when the system has no such
		// resource, and the check below turns that into 0 px.
		int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resId > 0) {
			return context.getResources().getDimensionPixelSize(resId);
		}
		return 0;
	}

	/**
	 * The scale from dp to px, for example 2.0 on a 320 dpi screen.
	 */
	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static int sp2px(Context context, float sp) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Adding 0.5 before the int cast rounds to the nearest pixel: 13 sp at scaledDensity 1.75
		// is 22.75, plus 0.5 is 23.25, giving 23 instead of the truncated 22.
		return (int) (sp * dm.scaledDensity + 0.5f);
	}

	public static int getIntMax(int a, int b) {
		return Math.max(a, b);
	}

	public static int getIntMin(int a, int b) {
		return Math.min(a, b);
	}

	public static float getFloatMin(float a, float b) {
		return Math.min(a, b);
	}
}
