package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Crashlytics, which is not served here. Nothing leaves the device: log
 * lines, recorded errors and custom keys are kept in memory and written to the log.
 */
public final class FirebaseCrashlytics {

	private static final String TAG = "FirebaseCrashlytics";
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	private final List<String> logLines = new ArrayList<>();
	private final List<Throwable> errors = new ArrayList<>();
	private final Map<String, String> customKeys = new LinkedHashMap<>();

	private FirebaseCrashlytics() {
	}

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public synchronized void log(String message) {
		logLines.add(message);
		Log.i(TAG, message);
	}

	public synchronized void recordException(Throwable throwable) {
		errors.add(throwable);
		Log.w(TAG, "recorded error " + customKeys, throwable);
	}

	public synchronized void setCustomKey(String key, String value) {
		customKeys.put(key, value);
	}

	/** The errors recorded so far, oldest first. */
	public synchronized List<Throwable> getRecordedErrors() {
		return new ArrayList<>(errors);
	}
}
