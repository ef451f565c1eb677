package app.analytics2;

import android.os.Bundle;

/**
 * Takes analytics events, each a name with its params.
 */
public interface AnalyticsEventLogger {

    void logEvent(String eventName, Bundle params);
}
