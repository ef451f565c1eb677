/*
 * Routes analytics events and listeners through placeholder objects until an analytics connector
 * becomes available, then swaps in real ones. The constructor asks the connector to call back when
 * it is ready. The callback registers a listener object under the "clx" origin, or under "crash"
 * if that fails. On success it copies the queued listeners into a new batch and replaces both
 * volatile fields. Callers holding the wrappers from getEventLogger and getListener pick up the
 * swap automatically, because every call goes back through the current field values.
 */
package analytics;

import app.analytics.AnalyticsFacade;
import launchCameraOcr.AnalyticsConnector;
import launchCameraOcr.AnalyticsDeferred;

import android.os.Bundle;

import app.analytics2.AnalyticsEventBatch;
import app.analytics2.AnalyticsEventFactory;
import app.analytics2.AnalyticsEventLogger;
import app.analytics2.AnalyticsEventSink;
import app.analytics2.AnalyticsThrottle;

import connector.AnalyticsLogger;
import connector.AnalyticsLogger.AnalyticsListenerRegistration;

import crashreport.PrefsManager;

import focusQuery.AnalyticsListener;
import focusQuery.AnalyticsListenerHolder;
import focusQuery.AnalyticsNoopHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Converts an {@code AnalyticsConnector} into more convenient "event logger"
 * and "listener" objects.
 */
public class FirebaseAnalyticsBridge {
	private final AnalyticsConnector analyticsConnector;

	/** Mutable listener. */
	private volatile AnalyticsListenerHolder listener;
	/**
	 * Listeners queued by {@link #addListener(AnalyticsListener)} while the
	 * no-op listener holder is still in place.
	 */
	private final List pendingListeners;

	/**
	 * Read without a lock in logEvent, so volatile makes the connector thread's replacement
	 * visible to other threads.
	 */
	private volatile AnalyticsEventLogger eventLogger;

	/**
	 * Starts with a no-op listener holder, so listeners added before the connector is ready are
	 * queued for handover.
	 */
	public FirebaseAnalyticsBridge(AnalyticsConnector analyticsConnector) {
		this(analyticsConnector, new AnalyticsNoopHolder(),
				new AnalyticsEventFactory());
	}

	public FirebaseAnalyticsBridge(AnalyticsConnector analyticsConnector,
			AnalyticsListenerHolder listener, AnalyticsEventLogger eventLogger) {
		this.analyticsConnector = analyticsConnector;
		this.listener = listener;
		this.pendingListeners = new ArrayList();
		this.eventLogger = eventLogger;
		// Until the callback swaps the fields, events go to the initial logger and listeners to
		// the initial holder.
		this.registerListener();
	}

	/**
	 * The wrapper holds no logger of its own, so a caller can keep it across the swap.
	 */
	public AnalyticsEventLogger getEventLogger() {
		return new AnalyticsEventLogger() {

			@Override
			public void logEvent(String string, Bundle bundle) {
				FirebaseAnalyticsBridge.this.logEvent(string, bundle);
			}
		};
	}

	public AnalyticsListenerHolder getListener() {
		return new AnalyticsListenerHolder() {

			@Override
			public void addListener(AnalyticsListener analyticsListener) {
				FirebaseAnalyticsBridge.this.addListener(analyticsListener);
			}
		};
	}

	private void registerListener() {
		analyticsConnector.whenAvailable(
				deferred -> onConnectorAvailable(deferred));
	}

	/**
	 * Registers the Crashlytics listener once the analytics connector is
	 * available and hands the queued listeners over to it.
	 */
	private void onConnectorAvailable(final AnalyticsDeferred deferred) {
		PrefsManager.getInstance().debug("AnalyticsConnector now available.");
		AnalyticsLogger analyticsLogger = (AnalyticsLogger) deferred.get();
		AnalyticsEventSink analyticsEventSink = new AnalyticsEventSink(
				analyticsLogger);
		WidgetConfig crashlyticsListener = new WidgetConfig();
		AnalyticsListenerRegistration registration = registerCrashlyticsListener(
				analyticsLogger, crashlyticsListener);
		if (registration != null) {
			PrefsManager.getInstance().debug("Registered Firebase Analytics listener.");
			AnalyticsEventBatch multiListener = new AnalyticsEventBatch();
			// Events to the sink pass through a throttle built with a 500 ms interval.
			AnalyticsThrottle multiEventLogger = new AnalyticsThrottle(
					analyticsEventSink, 500, TimeUnit.MILLISECONDS);
			// Shares the lock with addListener, so a listener queued during the handover is either
			// copied here or added straight to the new batch.
			synchronized (this) {
				for (Object analyticsListener : pendingListeners) {
					multiListener.addListener((AnalyticsListener) analyticsListener);
				}
				crashlyticsListener.setEventBatch(multiListener);
				crashlyticsListener.setEventThrottle(multiEventLogger);
				// From here on, addListener no longer queues, because the holder is no longer a
				// no-op holder.
				this.listener = multiListener;
				this.eventLogger = multiEventLogger;
			}
		} else {
			PrefsManager
					.getInstance()
					.warning("Could not register Firebase Analytics listener; a listener is already registered.");
		}
	}

	/**
	 * Returns null only when neither the "clx" nor the "crash" origin can be registered.
	 */
	private static AnalyticsListenerRegistration registerCrashlyticsListener(
			AnalyticsLogger analyticsLogger, WidgetConfig crashlyticsListener) {
		String CRASHLYTICS_ORIGIN = "clx";
		AnalyticsListenerRegistration registration = analyticsLogger.registerListener(
				CRASHLYTICS_ORIGIN, crashlyticsListener);
		if (registration == null) {
			PrefsManager.getInstance().debug(
					"Could not register AnalyticsConnectorListener with "
							+ "Crashlytics origin.");
			// Fall back to the "crash" origin.
			registration = analyticsLogger.registerListener(
					"crash", crashlyticsListener);
			if (registration != null) {
				PrefsManager
						.getInstance()
						.warning("A new version of the Google Analytics for Firebase "
								+ "SDK is now available. For improved performance and "
								+ "compatibility with Crashlytics, please update to the "
								+ "latest version.");
			}
		}
		return registration;
	}

	private void logEvent(String event, Bundle params) {
		this.eventLogger.logEvent(event, params);
	}

	private void addListener(AnalyticsListener listener) {
		synchronized (this) {
			// Queuing depends on the runtime type, so a different holder passed to the
			// three-argument constructor gets no queuing before the swap.
			if (this.listener instanceof AnalyticsNoopHolder) {
				pendingListeners.add(listener);
			}
			this.listener.addListener(listener);
		}
	}

}
