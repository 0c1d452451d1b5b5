/*
 * Application class that keeps the application context for static access, tracks the activity in
 * front, sets up the database manager, and builds one analytics tracker when it is first asked
 * for.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class BaseBusinessCardReaderApplication extends Application implements Application.ActivityLifecycleCallbacks {
	private static Context appContext;
	/** The activity in front (Utils.getActivity), or null. */
	static Activity currentActivity;
	private Tracker tracker;

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		// Registers itself so that onActivityResumed and onActivityPaused keep currentActivity up
		// to date for every screen.
		registerActivityLifecycleCallbacks(this);
		DBManager.initializeInstance(new DB(this));
	}

	/**
	 * Synchronized, so two threads making the first call at once still share one tracker.
	 */
	public synchronized Tracker getDefaultTracker() {
		if (tracker == null)
			tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
		return tracker;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Clears only when the paused activity is the recorded one, so a late pause of another
		// activity never drops the one in front.
		if (currentActivity == activity)
			currentActivity = null;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
