package com.google.firebase.analytics.connector;

import android.os.Bundle;

/**
 * Stand-in for the Firebase Analytics connector interface, which is not served here: the way other
 * Firebase parts hand events to Firebase Analytics. Nothing here implements it.
 */
public interface AnalyticsConnector {

	/** Logs an event under the given origin (the part of the app or SDK that sends it). */
	void logEvent(String origin, String name, Bundle params);
}
