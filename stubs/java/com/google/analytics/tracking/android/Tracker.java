// Stand-in for the Google Analytics v2 Tracker: a tracked view is written to the log instead of being sent.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void trackView(String viewName) {
		Log.i("Analytics", trackingId + " view: " + viewName);
	}
}
