package app.analytics;

import android.os.Bundle;

/**
 * Implementations apply the length limits below themselves, so callers may pass unsanitized names.
 */
public interface AnalyticsTracker {

	/** sanitizes the name if needed. min length: 1, max length: 40 */
	public String sanitizeEventName(String name);

	/**
	 * Returns whether the message was logged. FirebaseAnalyticsTracker returns false while
	 * collection is disabled.
	 */
	public boolean logMessage(boolean warn, String tag, String message, Throwable cause, Bundle params);

	public boolean logEvent(String category, String label, Bundle params);

	public void setAnalyticsEnabled(boolean enabled);

	public void setCrashlyticsEnabled(boolean enabled);

	/** Sanitizes the property name if needed. Max name length 24 chars. */
	void setUserProperty(String propertyName, String value);

	/** Sanitizes the value if needed. Max length 100 chars. */
	String sanitizeParamValue(String value);

	/** key: alphanumeric (A-Za-z0-9) or underscore. If needed the key
	 *       will be sanitized. The value is truncated to 200 chars.
	 *
	 * If needed, the key will be truncated. Max length is 50 chars.
	 * */
	public void setCrashKey(String key, String value);
}
