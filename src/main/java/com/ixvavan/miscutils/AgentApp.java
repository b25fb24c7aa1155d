/*
 * Holds a process-wide list of activities that screens register through addActivity, so that one
 * AppExit call can finish all of them and then kill the process. The single instance is made on
 * the first getAgentApp call.
 */
package com.ixvavan.miscutils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the app's open activities, one list per process, so that AppExit can close them all.
 */
public class AgentApp {
	/**
	 * Created by the first getAgentApp call and kept for the rest of the process; the tests clear
	 * it through reflection.
	 */
	private static AgentApp instance = null;

	private final String TAG = "AgentApp";

	private List<Activity> mActivities = new LinkedList<Activity>();

	public static AgentApp getAgentApp() {
		if (instance == null) {
			instance = new AgentApp();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	/**
	 * Finishes every added activity, then ends the process.
	 */
	public void AppExit(Context context) {
		Log.v(TAG, "AppExit");
		for (Activity activity : mActivities) {
			// Activities that are already finishing are skipped, so finish is called at most once
			// on each.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		mActivities.clear();
		// Killing this process's own pid ends the app, so nothing after this call is expected to
		// run.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
