/*
 * Implements AnalyticsTracker on top of Firebase Analytics and Crashlytics. create() gets the
 * analytics instance and allows Crashlytics only for non-debug builds. setAnalyticsEnabled and
 * setCrashlyticsEnabled set flags that decide what later calls send. logMessage and logEvent both
 * end in logInternal, which builds a bundle from the summary, the exception and the caller's
 * params and logs it under a sanitized event name; logMessage also reports missing resources and
 * Crashlytics non-fatals. toValidName turns names into lower-case underscore form within a length
 * limit.
 */
package app.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.BuildConfigReader;
import com.lannora.dictroid.util.TextHelper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

public class FirebaseAnalyticsTracker implements AnalyticsTracker {

	private static final String TAG = "h";
	private final FirebaseAnalytics analytics;
	/**
	 * Starts false, so logInternal drops events until setAnalyticsEnabled(true) is called.
	 */
	private boolean collectionEnabled = false;
	private final boolean crashlyticsSupported;
	/**
	 * Can only become true when crashlyticsSupported is true; it gates every Crashlytics call in
	 * this class.
	 */
	private boolean crashlyticsEnabled = false;

	private FirebaseAnalyticsTracker(final FirebaseAnalytics analytics, final boolean
			crashlyticsSupported) {
		this.analytics = analytics;
		this.crashlyticsSupported = crashlyticsSupported;
	}

	/**
	 * Returns null if FirebaseAnalytics.getInstance throws, so callers must handle a null tracker.
	 */
	public static FirebaseAnalyticsTracker create(final Context context) {
		final boolean crashlyticsSupported = isCrashlyticsSupported(context);
		if (!crashlyticsSupported) {
			AppLog.info(TAG, "crashlytics not supported for this build");
		}
		try {
			final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);


			return new FirebaseAnalyticsTracker(analytics, crashlyticsSupported);
		} catch (Throwable e) {
			AppLog.errorWithException(TAG, "Unable to init analytics: " + context, e);
			return null;
		}
	}

	/** Extracts the "res/..." path from a Resources.NotFoundException (or one found as
	 *  root cause), or returns null. */
	private static String findMissingResourceName(Throwable throwable) {
		// Checks the throwable itself first, then its root cause.
		if (!(throwable instanceof Resources.NotFoundException)) {
			throwable = AppUtils.getRootCause(throwable);
			if (!(throwable instanceof Resources.NotFoundException)) {
				return null;
			}
		}
		final String message = ((Resources.NotFoundException) throwable).getMessage();
		if (message == null) {
			return null;
		}
		// The path runs from "res/" up to the next space. For example, "cannot load
		// res/drawable/icon.png now" gives "res/drawable/icon.png"; if no space follows, the path
		// runs to the end of the message.
		final int startIndex = message.indexOf("res/");
		if (startIndex < 0) {
			return null;
		}
		final int endIndex = message.indexOf(' ', startIndex);
		if (endIndex < 0) {
			return message.substring(startIndex);
		}
		return message.substring(startIndex, endIndex);
	}

	/** @see #sanitizeEventName(String) */
	private String toReportingName(final String string) {
		return toValidName(string, 40);
	}

	/** Converts the string into a lower case underscore name of at most maxLength chars. */
	private static String toValidName(final String string, int maxLength) {
		//turn camel case into underscore
		final String newName = string.replaceAll("([a-z])([A-Z]+)", "$1_$2")
		//downcase it
		.toLowerCase(Locale.US)
		//remove beginning non alpha chars
		.replaceAll("^[^a-zA-Z]+", "")
		//remove invalid chars
		.replaceAll("[^a-zA-Z0-9_]+", "");
		// Example: "userLoggedIn" becomes "user_logged_in", and "42abc" loses its leading digits
		// to become "abc". Input made only of digits or symbols ends up empty and is replaced by
		// the fixed fallback name.
		if (newName.length() == 0) {
			AppLog.warning(TAG, "unable to make valid name from: " + string);
			return "unknown_name";
		}
		// equalsIgnoreCase means a change that only affects letter case is not logged.
		if (!string.equalsIgnoreCase(newName)) {
			AppLog.info(TAG, "modified reporting name: " + string + " -> " + newName);
		}
		// Truncation is applied after cleanup, so maxLength limits the final sanitized text.
		if (newName.length() > maxLength) {
			AppLog.warning(TAG, "truncating name: " + newName + " (max length is: " +
					maxLength + ")");
			return newName.substring(0, maxLength);
		}
		return newName;
	}

	private static boolean isCrashlyticsSupported(Context context) {
		// Crashlytics is supported only when the build's debug flag is off.
		return  !BuildConfigReader.isDebugEnabled(context);
	}

	/**
	 * Writes the message together with its params to the Crashlytics log, then records a new
	 * Throwable that carries the message, so a report appears even without a real exception.
	 */
	private static void recordNonFatal(final String message, final Bundle params, final int priority) {
		final FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
		instance.log(message + ": " + params);
		instance.recordException(new Throwable(message));
	}

	private boolean logInternal(String category, String label, Throwable cause, Bundle params) {
		// A new bundle is used, so the caller's params are never changed; it holds at most the two
		// keys set below before the merge.
		final Bundle finalParams = new Bundle();
		if (label != null) {
			finalParams.putString("summary", sanitizeParamValue(label));
		}
		if (cause != null) {
			finalParams.putString("exception", sanitizeParamValue(AnalyticsFacade.describeThrowable(cause)));
		}
		if (params.size() > 0) {
			// The caller's params are merged only when the total stays at 25 or below; otherwise
			// all of them are dropped. Example: with summary and exception set, 23 params fit, but
			// 24 are all left out with only a warning.
			if ((finalParams.size() + params.size()) <= 25) {
				finalParams.putAll(params);
			} else {
				AppLog.warning(TAG, "too many params to add them individually: " + params);
			}
		}
		// The bundle is built even when collection is off; false then tells the caller nothing was
		// sent.
		if (collectionEnabled) {
			analytics.logEvent(toReportingName(category), finalParams);
			return true;
		}
		return false;
	}

	// ---------------------------------------------------------------------------
	// ---------------------------------------------------------------------------
	// analytics interface
	// ---------------------------------------------------------------------------
	// ---------------------------------------------------------------------------

	@Override
	public String sanitizeEventName(String name) {
		return toValidName(name, 40);
	}

	@Override
	public boolean logMessage(boolean warn,
							  String tag,
							  String message,
							  Throwable cause,
							  Bundle params) {
		// The missing-resource event goes straight to analytics, so it is sent even when
		// collectionEnabled is false. Example: "res/drawable/icon.png" becomes the event name
		// "missing_res_resdrawableiconpng".
		if (cause != null) {
			final String missingResourceName = findMissingResourceName(cause);
			if (!TextHelper.isBlank(missingResourceName)) {
				final String missingResName = toReportingName("missing_res_" + missingResourceName);
				analytics.logEvent(missingResName, null);
				if (crashlyticsEnabled) {
					FirebaseCrashlytics.getInstance().log(missingResName);
				}
			}
		}

		// The '#' prefix marks warnings in both the Crashlytics title and the analytics summary.
		if (warn) {
			message = '#' + message;
		}

		if (crashlyticsEnabled) {
			final int priority = warn ? Log.WARN : Log.ERROR;
			final String title = tag + '_' + message;
			// Without a cause, a synthetic throwable is recorded. With a cause, the text is logged
			// first and then the real throwable is recorded, so its stack trace is kept.
			if (cause == null) {
				recordNonFatal(title, params, priority);
			} else {
				FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
				final String fidelityMessage = (title + "tag:" + AnalyticsFacade.describeThrowable(cause) +
						": " + params);
				instance.log(fidelityMessage);
				instance.recordException(cause);
			}
		}
		// The analytics event is named after the tag, and the message becomes its summary.
		return logInternal(tag, message, cause, params);
	}




	@Override
	public boolean logEvent(String category, String label, Bundle params) {
		return logInternal(category, label, null, params);
	}

	@Override
	public void setAnalyticsEnabled(boolean enabled) {
		AppLog.debug(TAG, "analytics collection enabled: " + enabled);
		analytics.setAnalyticsCollectionEnabled(enabled);
		// The local flag is what logInternal checks, so it is kept in step with the SDK setting.
		collectionEnabled = enabled;
	}

	@Override
	public void setUserProperty(String propertyKey, String propertyValue) {
		// Only the analytics name is sanitized to 24 characters. Crashlytics gets the raw key, and
		// a null value is stored as the text "null".
		analytics.setUserProperty(toValidName(propertyKey, 24), propertyValue);
		if (crashlyticsEnabled) {
			FirebaseCrashlytics.getInstance().setCustomKey(propertyKey, propertyValue == null ? "null" : propertyValue);
		}
	}

	@Override
	public String sanitizeParamValue(final String value) {
		// Keeps only the first 100 characters; shorter values are returned unchanged.
		if (value.length() > 100) {
			AppLog.warning(TAG, "truncating param value: " + value);
			return value.substring(0, 100);
		}
		return value;
	}

	@Override
	public void setCrashlyticsEnabled(boolean enabled) {
		// On unsupported builds the call does nothing, so crashlyticsEnabled stays false.
		if (!crashlyticsSupported) {
			if (enabled) {
				AppLog.warning(TAG, "not enabling crashlytics because not supported for this build");
			}
			return;
		}
		AppLog.debug(TAG, "crashlytics enabled: " + enabled);
		this.crashlyticsEnabled = enabled;
	}

	@Override
	public void setCrashKey(String key, String value) {
		if (!crashlyticsEnabled) {
			return;
		}
		// The key is sanitized to at most 50 characters. A null value stays null here and
		// String.valueOf then stores it as "null".
		key = toValidName(key, 50);
		if (value != null && value.length() > 200) {
			value = value.substring(0, 200);
		}
		FirebaseCrashlytics.getInstance().setCustomKey(key, String.valueOf(value));
	}

}
