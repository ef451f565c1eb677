package app.analytics2;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;

/**
 * An {@link AnalyticsEventLogger} that forwards events with the "clx" origin.
 */
public class AnalyticsEventSink implements AnalyticsEventLogger {

    private final AnalyticsConnector logger;

    public AnalyticsEventSink(AnalyticsConnector logger) {
        this.logger = logger;
    }

    @Override
    public void logEvent(String eventName, Bundle params) {
        // Every event is forwarded under the fixed "clx" origin, whatever its name.
        logger.logEvent("clx", eventName, params);
    }
}
