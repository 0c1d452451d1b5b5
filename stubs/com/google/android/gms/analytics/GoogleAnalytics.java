package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Google Analytics (play-services-analytics): its implementation is not served and
 * Universal Analytics no longer takes hits. Only the members the app calls; hits go to logcat.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void reportActivityStart(Activity activity) {
		android.util.Log.d("GA", "start " + activity.getClass().getSimpleName());
	}

	public void reportActivityStop(Activity activity) {
		android.util.Log.d("GA", "stop " + activity.getClass().getSimpleName());
	}
}
