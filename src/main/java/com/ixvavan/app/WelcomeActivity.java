/*
 * Splash screen shown at launch: onCreate goes fullscreen and schedules a switch to MainActivity
 * after 2500 ms, while onResume starts background work. On a first location, a worker thread polls
 * LocUtils for a fix and posts status codes to mHandler; otherwise the stored location is
 * classified at once. onResume also refreshes the server profile on its own thread and initializes
 * the local profile.
 */
package com.ixvavan.app;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.WindowManager;

import com.baidu.mapapi.SDKInitializer;
import com.ixvavan.app.BMT.R;
import com.ixvavan.miscutils.AgentApp;
import com.ixvavan.miscutils.LocUtils;
import com.ixvavan.miscutils.LocalProfile;
import com.ixvavan.miscutils.SvrProfile;
import com.umeng.analytics.MobclickAgent;

public class WelcomeActivity extends ActionBarActivity {
	private final String TAG = "WelcomeActivity";

	private SvrProfile mSrvProf = null;

	private LocUtils mLocUtil = null;

	private LocalProfile mLocalProf = null;

	// Set to let the location thread start requesting
	private volatile boolean mRunFlag = false;

	/**
	 * Status codes for mHandler: green is a fix within 100 m, yellow a fix without that accuracy,
	 * red no stored location, and LOCATING is posted when polling begins.
	 */
	private static final int LOCATE_GREEN_SUCCESS = 2;
	private static final int LOCATE_YELLOW_SUCCESS = 3;
	private static final int LOCATE_RED_FAILURE = 4;
	private static final int LOCATING = 5;

	/**
	 * Number of coarse readings the worker accepts before it stops polling, at about one reading
	 * per second.
	 */
	private static final int LOCATE_TIMES = 5;

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AgentApp.getAgentApp().addActivity(this);

		// Fullscreen the apps
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Create welcome interface from XML
		setContentView(R.layout.activity_welcome);

		// Delay for 2.5 seconds
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// finish() removes the splash, so Back from MainActivity does not return here.
				Intent intent = new Intent(WelcomeActivity.this,
						MainActivity.class);
				startActivity(intent);
				finish();
			}
		}, 2500);

		SDKInitializer.initialize(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Run the location thread
		mLocUtil = LocUtils.getInstance(getApplicationContext());
		if (mLocUtil.isFirstLocation()) {
			// The flag is set before the thread starts, so the thread's wait loop exits at once.
			mRunFlag = true;
			runLocateThread();
		} else {
			Location loc = new Location("");
			Message msg = new Message();
			if (mLocUtil.getLocation(loc) != -1) {
				if (loc.getAccuracy() < 100) {
					msg.what = LOCATE_GREEN_SUCCESS;
				} else {
					msg.what = LOCATE_YELLOW_SUCCESS;
				}
			} else {
				msg.what = LOCATE_RED_FAILURE;
			}

			Bundle bun = loc.getExtras();
			msg.setData(bun);
			mHandler.sendMessage(msg);
		}
		Log.v(TAG, "runLocateThread finished");

		// Run the server profile thread
		mSrvProf = SvrProfile.getInstance(getApplicationContext());
		runSrvProfThread();
		Log.v(TAG, "runSrvProfThread finished");

		// Initialize the local profile
		mLocalProf = LocalProfile.getInstance(getApplicationContext());
		mLocalProf.initLocalProf();

		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void runLocateThread() {
		Thread thread = new Thread() {
			public void run() {
				// Waits in 200 ms steps until mRunFlag is set, then clears it so each set is
				// consumed by one run.
				while (mRunFlag != true) {
					SystemClock.sleep(200);
				}
				mRunFlag = false;

				mLocUtil.startRequestLocation();
				int cnt = 0;
				Location loc = new Location("");
				Message msg = new Message();
				msg.what = LOCATING;
				mHandler.sendMessage(msg);
				// A reading counts toward cnt only when a location exists, and an accuracy in (0,
				// 100] ends the loop early; e.g. readings of 150, 120 and 80 stop with cnt 2,
				// which gives green.
				while (cnt < LOCATE_TIMES) {
					SystemClock.sleep(1000);
					if (mLocUtil.getLocation(loc) == -1) {
						continue;
					}
					float curAccuracy = loc.getAccuracy();
					Log.v(TAG, "Accuracy " + curAccuracy + " cnt " + cnt);
					if (curAccuracy <= 100 && curAccuracy != 0)
						break;
					cnt++;
				}
				mLocUtil.endRequestLocation();

				Message msg1 = new Message();
				// cnt below LOCATE_TIMES means an accurate fix ended the loop, while reaching it
				// means five coarse readings.
				if (cnt < LOCATE_TIMES) {
					msg1.what = LOCATE_GREEN_SUCCESS;
				} else if (cnt == LOCATE_TIMES) {
					msg1.what = LOCATE_YELLOW_SUCCESS;
				}
				Bundle bun = loc.getExtras();
				msg1.setData(bun);
				mHandler.sendMessage(msg1);
			}
		};
		thread.start();

	}

	private void runSrvProfThread() {
		// Running the refresh on a separate thread lets onResume return without waiting for the
		// profile.
		Thread thread = new Thread() {
			public void run() {
				// Force refresh the profile;
				mSrvProf.getProfile(true);
			}
		};
		thread.start();
	}
}
