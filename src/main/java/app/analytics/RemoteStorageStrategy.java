/*
 * Chooses the remote server that plugin files are downloaded from; each constant builds a full URL
 * from a file path. A choice stored in app preferences fixes the server to start with. Without
 * one, the static fallbackIndex picks the starting server, and markUrlFailed moves it on in turn
 * after a failure while online. resolveRemoteUrl tries the servers from that starting point and
 * returns the first well-formed URL. createServerPreference shows the choice as a list preference
 * with an extra AUTO entry that clears the stored value.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;

import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.TextHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public enum RemoteStorageStrategy {
	AWS {
		@Override public String buildUrl(String filePath) {
			return "https://s3-ap-southeast-1.amazonaws.com/sample-plugins/" + filePath;
		}
	},
	HANPING {
		@Override public String buildUrl(String filePath) {
			return "https://plugins.example/appdata/files/" + filePath;
		}
	};

	private final static String TAG = RemoteStorageStrategy.class.getSimpleName();

	/**
	 * Process-wide and never saved, so it resets to the first constant whenever the process
	 * restarts. It is used only when no strategy is stored.
	 */
	private static int fallbackIndex = 0;

	public abstract String buildUrl(String filePath);

	/** Builds a list preference for choosing the remote server for plugins. */
	public static ListPreference createServerPreference(final Activity activity) {
		final AppPreferences sharedPrefs = AppPreferences.getInstance(activity);
		final RemoteStorageStrategy[] startStrategies = RemoteStorageStrategy.values();
		// Index 0 is AUTO and index i+1 is constant i. The same strings serve as entry values, so
		// onServerChanged receives either "AUTO" or a constant name.
		final CharSequence[] entries = new CharSequence[startStrategies.length + 1];
		entries[0] = "AUTO";
		for (int i = 0; i < startStrategies.length; ++i) {
			entries[i + 1] = startStrategies[i].name();
		}
		final ListPreference listPreference = new ListPreference(activity);
		listPreference.setEntries(entries);
		listPreference.setEntryValues(entries);
		listPreference.setTitle("Remote Server for Plugins");
		listPreference.setDialogTitle("Remote Server for Plugins");
		listPreference.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener() {
				@Override public boolean onPreferenceChange(
					final Preference preference, final Object newValue) {
					// Returning true lets the preference accept and show the new value after it is
					// saved.
					return onServerChanged(sharedPrefs, preference, newValue);
				}
			});
		final RemoteStorageStrategy storedStrategy = loadStoredStrategy(sharedPrefs);
		
		// Example: a stored HANPING (position 1 among the constants) selects entry 2; with nothing
		// stored, entry 0 (AUTO) is selected.
		final int initIndex = storedStrategy != null 
				? Arrays.asList(startStrategies).indexOf(storedStrategy) + 1 : 0;
		listPreference.setValueIndex(initIndex);
		return listPreference;
	}

	private static RemoteStorageStrategy loadStoredStrategy(final AppPreferences sharedPrefs) {
		final String storedStrategyName = sharedPrefs.getString("remoteStorageStrategy", null);
		// A missing or blank name means automatic selection.
		if (TextHelper.isBlank(storedStrategyName)) {
			return null;
		}
		try {
			return valueOf(storedStrategyName);
		} catch (final IllegalArgumentException e) {
			// A stored name that matches no constant is removed, so later reads return null
			// without another warning.
			AppLog.warning(TAG, "unknown storage strategy: " + storedStrategyName);
			sharedPrefs.edit().remove("remoteStorageStrategy").apply();
			return null;
		}
	}

	public static URL resolveRemoteUrl(final Context context, final String filePath) {
		final RemoteStorageStrategy[] strategies = RemoteStorageStrategy.values();
		final AppPreferences prefs = AppPreferences.getInstance(context);
		final RemoteStorageStrategy storedStrategy = loadStoredStrategy(prefs);
		
		// Example: with two constants, no stored choice and fallbackIndex 1, i runs from 1 to 2
		// and the modulo tries HANPING and then AWS.
		final int startIndex = storedStrategy == null ? fallbackIndex 
				: Arrays.asList(strategies).indexOf(storedStrategy);
		for (int i = startIndex; i < (strategies.length + startIndex); ++i) {
			final RemoteStorageStrategy strategy = strategies[i % strategies.length];
			AppLog.info(TAG, "Attempting remote storage: " + strategy);
			final String url = strategy.buildUrl(filePath);
			// A null from buildUrl, or a malformed URL, moves on to the next strategy; null is
			// returned once every strategy has been tried.
			if (url != null) {
				try {
					return new URL(url);
				} catch (MalformedURLException e) {
					AnalyticsFacade.logLegacyExceptionWithParams("remoteUrlError", e, url);
					continue;
				}
			}
			AppLog.warning(TAG, strategy + " does not support: " + filePath);
		}
		return null;
	}

	private static boolean onServerChanged(final AppPreferences sharedPreferences, final Preference preference,
			final Object newValue) {
		// "AUTO" maps to null, which saveStrategy turns into removing the key. Any other value has
		// to be an exact constant name.
		final RemoteStorageStrategy storageStrategy = "AUTO".equals(newValue) ? null : 
			RemoteStorageStrategy.valueOf(newValue.toString());
		saveStrategy(sharedPreferences, storageStrategy);

		return true;
	}

	public static void markUrlFailed(final String urlString, final Context context) {
		// Failures while offline do not advance the fallback.
		if (!AppUtils.isInternetAvailable(context)) {
			AppLog.info(TAG, "url failed probably because no internet: " + urlString);
			return;
		}
		// Cycles through the constants, for example 0 to 1 and back to 0 with two of them. The
		// stored choice is untouched, so this only affects automatic mode.
		fallbackIndex = (fallbackIndex + 1) % values().length;
		RemoteStorageStrategy newStrategy = values()[fallbackIndex];
		AppLog.info(TAG, "notified that url failed: " + urlString + " so next time using: " + newStrategy);
	}
	
	private static void saveStrategy(final AppPreferences preferences, 
		final RemoteStorageStrategy storageStrategy) {
		final SharedPreferences.Editor editor = preferences.edit();
		// Removing the key rather than storing a value is what makes loadStoredStrategy return
		// null.
		if (storageStrategy == null) {
			editor.remove("remoteStorageStrategy");
		} else {
			editor.putString("remoteStorageStrategy",
					 storageStrategy.name());
		}
		editor.apply();
	}
}
