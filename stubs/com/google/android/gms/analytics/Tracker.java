package com.google.android.gms.analytics;

import java.util.Map;

/** Stand-in for the Google Analytics Tracker (see GoogleAnalytics): hits are written to logcat. */
public class Tracker {
	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		android.util.Log.d("GA", trackingId + " " + screenName + " " + hit);
	}
}
