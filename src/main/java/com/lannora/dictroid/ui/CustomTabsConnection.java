/*
 * Binds to the Custom Tabs service of the browser that DefaultBrowserLookup picks, keeps the
 * connected client, and lazily creates one session from it. bindCustomTabsService starts the
 * connection, the callback stores the client, warms it up, notifies the listener and creates the
 * session, and unbindCustomTabsService clears both client and session.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

public class CustomTabsConnection {
	private CustomTabsClient customTabsClient;
	private CustomTabsSession customTabsSession;
	private CustomTabsServiceConnection serviceConnection;

	private ConnectionListener connectionListener;

	public interface ConnectionListener {
		void onConnected();
		void onDisconnected();
	}

	/**
	 * Does nothing once a client is connected, or when no browser package is found, so in that
	 * case no connection is attempted.
	 */
	public void bindCustomTabsService(Activity activity) {
		if (customTabsClient != null) {
			return;
		}

		final String packageName = DefaultBrowserLookup.getPackageNameToUse(activity);
		if (packageName == null) {
			return;
		}

		serviceConnection = new CustomTabsServiceConnection() {
			@Override
			public void onCustomTabsServiceConnected(final ComponentName name, final CustomTabsClient client) {
				customTabsClient = client;
				// Warms up the browser and then pre-creates the session through getSession, so the
				// first later call returns it right away.
				customTabsClient.warmup(0);
				if (connectionListener != null) {
					connectionListener.onConnected();
				}
				getSession(); // Warm up
			}

			@Override
			public void onServiceDisconnected(final ComponentName name) {
				customTabsClient = null;

				if (connectionListener != null) {
					connectionListener.onDisconnected();
				}
			}
		};

		CustomTabsClient.bindCustomTabsService(activity, packageName, serviceConnection);
	}

	/**
	 * Returns null while disconnected, and also clears any stale session; while connected it
	 * creates one session and reuses it for later calls.
	 */
	public CustomTabsSession getSession() {
		if (customTabsClient == null) {
			customTabsSession = null;
		} else if (customTabsSession == null) {
			customTabsSession = customTabsClient.newSession(null);
		}
		return customTabsSession;
	}

	public void setConnectionListener(ConnectionListener listener) {
		connectionListener = listener;
	}

	/**
	 * Does nothing if binding was never started; afterwards getSession returns null until the
	 * service connects again.
	 */
	public void unbindCustomTabsService(Activity activity) {
		if (serviceConnection == null) return;
		activity.unbindService(serviceConnection);
		customTabsClient = null;
		customTabsSession = null;
	}
}
