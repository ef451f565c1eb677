package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Analytics, which is not served here. Nothing leaves the device: while
 * collection is enabled, each event and user property is kept in memory and written to the log.
 */
public final class FirebaseAnalytics {

	private static final String TAG = "FirebaseAnalytics";
	private static FirebaseAnalytics instance;

	private final List<String> events = new ArrayList<>();
	private final Map<String, String> userProperties = new LinkedHashMap<>();
	private boolean collectionEnabled = true;

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public synchronized void logEvent(String name, Bundle params) {
		if (!collectionEnabled) {
			return;
		}
		final String event = params == null ? name : name + " " + params;
		events.add(event);
		Log.i(TAG, "event: " + event);
	}

	public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
		collectionEnabled = enabled;
	}

	public synchronized void setUserProperty(String name, String value) {
		if (!collectionEnabled) {
			return;
		}
		userProperties.put(name, value);
		Log.i(TAG, "user property: " + name + "=" + value);
	}

	/** The events recorded so far, each as its name followed by its params. */
	public synchronized List<String> getRecordedEvents() {
		return new ArrayList<>(events);
	}
}
