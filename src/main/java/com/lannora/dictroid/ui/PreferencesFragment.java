/*
 * Settings screen built entirely in code. onCreate creates an empty PreferenceScreen and appends
 * preferences in a fixed order. Each preference's listener writes the change straight to its store
 * (UserPreferences, AppPreferences, TtsManager, DictContentProvider) and returns true so the
 * widget keeps the new state. Some entries depend on trial status, Android O or later, the debug
 * flag, or an already enabled force picker. The Chinese settings entry starts a separate activity
 * whose result triggers a summary refresh.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.R;
import app.analytics.AnalyticsFacade;
import app.analytics.RemoteStorageStrategy;
import app.core.AppBase;
import app.core.ChinesePrefs;
import app.settings.FontSettingsFragment;
import tts.TtsManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.view.View;

import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppStoreLauncher;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.BackupSource;
import com.lannora.dictroid.util.MiuiNotifications;
import com.lannora.dictroid.util.UserPreferences;
import com.lannora.dictroid.util.UserPreferences.Theme;
import com.google.android.material.snackbar.Snackbar;
import com.brisavik.dict.DictContentProvider;

public class PreferencesFragment extends LongClickPreferenceFragment {

	static final String TAG = "C2";

	/**
	 * Fetched from the application in onCreate; the toggle listeners read and write through it.
	 */
	protected UserPreferences prefs;

	/**
	 * Supplies the font summary and launches the Chinese settings activity.
	 */
	private ChinesePrefs wordHelper;

	/**
	 * Null until onCreate; updateChinesePrefSummary guards against that.
	 */
	private Preference chinesePref;

	/**
	 * Assigned first in onCreate; the TTS and backup-marking listeners depend on it.
	 */
	private AppBase app;

	private void addAdvancedPreferences(PreferenceScreen screen) {

		final Activity activity = getActivity();

		// The category holds the entries from RemoteStorageStrategy, AppLog and
		// FontSettingsFragment; the MIUI entry and the three toggles are added to the screen
		// itself.
		final PreferenceCategory category = new PreferenceCategory(activity);
		category.setTitle(R.string.pref_cat_advanced);
		screen.addPreference(category);

		category.addPreference(RemoteStorageStrategy
				.createServerPreference(activity));
		category.addPreference(AppLog.createPreference(activity));

		category.addPreference(FontSettingsFragment
				.createBundledFontsPreference(activity));
		Preference miuiPref = MiuiNotifications.createMiuiPreference(activity);
		// When createMiuiPreference returns null, no MIUI entry is added.
		if (null != miuiPref)
			screen.addPreference(miuiPref);

		final TwoStatePreference pref_text_sel = new LayoutCheckBoxPreference(
				activity);
		pref_text_sel.setTitle("Allow text selection within meanings");
		// The stored setting is passed as the default so the checkbox, which has no key, starts in
		// its current state.
		pref_text_sel.setDefaultValue(AppPreferences.isTextSelectable(activity));
		pref_text_sel
				.setOnPreferenceChangeListener((pref, newValue) -> handleTextSelectionChange(
						activity, pref, newValue));
		screen.addPreference(pref_text_sel);

		final TwoStatePreference pref_backup_temp = new LayoutCheckBoxPreference(
				activity);
		pref_backup_temp.setTitle("Backing-up uses temporary file");
		pref_backup_temp.setDefaultValue(AppPreferences
				.isBackupUsingTempFile(activity));
		pref_backup_temp
				.setOnPreferenceChangeListener((pref, newValue) -> handleBackupTempFileChange(
						activity, pref, newValue));
		screen.addPreference(pref_backup_temp);

		final TwoStatePreference pref_unbind = new LayoutCheckBoxPreference(
				activity);
		pref_unbind.setTitle("Prevent Provider auto-unbinding");
		pref_unbind.setDefaultValue(DictContentProvider
				.isUnbindingPrevented(activity));
		pref_unbind
				.setOnPreferenceChangeListener((pref, newValue) -> handleProviderUnbindChange(
						activity, pref, newValue));
		screen.addPreference(pref_unbind);

	}

	private ListPreference createDictionaryPreference() {
		final Activity activity = getActivity();

		final ListPreference pref = new ListPreference(activity);
		// This list edits the theme. Entries are localized labels, and entry values are the enum
		// names that onDictionaryChanged parses back with valueOf.
		pref.setTitle(R.string.menu_theme);

		final Theme current = UserPreferences.getInstance(activity).getTheme();
		pref.setSummary(current.getLabel(activity));

		Theme[] values = UserPreferences.Theme.values();
		CharSequence[] labels = new CharSequence[values.length];
		CharSequence[] vals = new CharSequence[values.length];
		for (int i = 0; i < values.length; i++) {
			Theme val = values[i];
			labels[i] = val.getLabel(activity);
			vals[i] = val.name();
		}
		pref.setEntries(labels);
		pref.setEntryValues(vals);
		// Preselects the stored theme so the dialog opens on it.
		pref.setValue(current.name());

		pref.setDialogTitle(R.string.menu_theme);
		pref.setOnPreferenceChangeListener((pref1, newValue) -> onDictionaryChanged(
				activity, pref, pref1, newValue));
		return pref;
	}

	private static boolean handleTextSelectionChange(Activity activity,
			Preference pref, Object newValue) {
		// Anything other than Boolean.TRUE, including null, is stored as off.
		AppPreferences.setTextSelectable(activity, newValue == Boolean.TRUE);
		return true;
	}

	private static boolean handleBackupTempFileChange(Activity activity,
			Preference pref, Object newValue) {
		AppPreferences.setBackupUsesTempFile(activity, newValue == Boolean.TRUE);
		return true;
	}

	private static boolean handleProviderUnbindChange(Activity activity,
			Preference pref, Object newValue) {
		DictContentProvider
				.setUnbindingPrevented(newValue == Boolean.TRUE, activity);
		return true;
	}

	private static boolean onDictionaryChanged(Activity activity,
			ListPreference dictPref, Preference pref, Object newValue) {
		// newValue is one of the enum names set as entry values, so valueOf resolves it.
		final Theme newVal = UserPreferences.Theme.valueOf(newValue.toString());
		final Theme old = UserPreferences.getInstance(activity).getTheme();
		// Picking the theme already stored writes nothing and leaves the summary as it is.
		if (newVal != old) {
			UserPreferences.getInstance(activity).setTheme(newVal);
			dictPref.setSummary(newVal.getLabel(activity));
		}
		return true;
	}

	private boolean onChinesePrefClicked(Preference pref) {
		// RESULT_FIRST_USER is used as the request code; onActivityResult matches it to refresh
		// the summary.
		wordHelper.startPreferenceActivity(Activity.RESULT_FIRST_USER, this);
		return true;
	}

	private void launchIntent(final Intent appStoreIntent, View view) {
		// The clicked view is ignored; the intent is started through the fragment's activity.
		AppUtils.startActivitySafely(appStoreIntent, getActivity());
	}

	private boolean onTtsChange(TwoStatePreference ttsPref, Preference pref,
			Object newValue) {

		TtsManager.VoiceStrategy strategy;

		// Turning the switch on selects ALTERNATE and shows one snackbar. It is an indefinite
		// install prompt when the Google TTS package is missing, the launcher targets the Google
		// store and a store intent exists. Otherwise it is a long note about network use.
		if (Boolean.TRUE == newValue) {

			strategy = TtsManager.VoiceStrategy.ALTERNATE;

			Snackbar snackbar = null;
			if (!AppUtils.isPackageInstalled("com.google.android.tts", app
					.getPackageManager())) {
				AppStoreLauncher storeLauncher = AppStoreLauncher
						.getInstance(app);
				if (null != storeLauncher
						&& storeLauncher.store == AppStoreLauncher.AppStore.GOOGLE) {
					final Intent appStoreIntent = storeLauncher
							.getStoreIntentFor(
									"com.google.android.tts", false);
					if (null != appStoreIntent) {
						snackbar = Snackbar
								.make(
										getView(),
										R.string.install_google_tts,
										Snackbar.LENGTH_INDEFINITE
								);
						snackbar.setAction(
								R.string.install,
								view -> launchIntent(appStoreIntent, view)
						);
					}
				}
			}

			if (null == snackbar) {
				snackbar = Snackbar
						.make(
								getView(),
								"Note: Some System TTS engines use your internet connection to play audio",
								Snackbar.LENGTH_LONG
						);
			}

			snackbar.show();

		} else {
			// Turning it off selects SYSTEM_AS_LAST_RESORT and shows no snackbar.
			strategy = TtsManager.VoiceStrategy.SYSTEM_AS_LAST_RESORT;
		}

		// In both cases the strategy is saved, the summary set to its label, and a user-data
		// change time recorded through BackupSource.
		TtsManager.saveStrategy(strategy, app);

		ttsPref.setSummary(strategy.getLabelResId());
		BackupSource.markUserDataTime(app);
		return true;
	}

	private boolean onSwitchChanged(Preference pref, Object newValue) {
		// Stores the block-list state and, like the TTS switch, records a user-data change time.
		prefs.setBlockOffensiveWordsEnabled(Boolean.TRUE == newValue);
		BackupSource.markUserDataTime(app);
		return true;
	}

	private static boolean openNotificationSettings(Activity activity,
			Preference pref) {
		final Intent intent;
		// This settings action exists only from Android O on, which is why onCreate adds this
		// entry only there.
		intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
		AppUtils.startActivitySafely(intent, activity);
		return true;
	}

	private boolean onEnableChange(Preference pref, Object newValue) {
		prefs.setForcePickerEnabled(Boolean.TRUE == newValue);
		return true;
	}

	public static PreferencesFragment newInstance() {
		return new PreferencesFragment();
	}

	private void updateChinesePrefSummary() {
		if (null == chinesePref) {
			AppLog.warning(TAG, "chinese settings pref null");
			return;
		}

		CharSequence fontSummary = FontSettingsFragment
				.describeFontSummary(wordHelper);
		// Rebuilt on each call: the fixed settings text, a space, then the current font summary.
		final SpannableStringBuilder sb = new SpannableStringBuilder(
				getString(R.string.pref_chinese_settings_summary));
		sb.append(' ').append(fontSummary);
		chinesePref.setSummary(sb);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the Chinese settings request is handled, and the summary is refreshed whatever
		// resultCode comes back.
		switch (requestCode) {
		case Activity.RESULT_FIRST_USER:
			updateChinesePrefSummary();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle icicle) {

		// app is assigned before super.onCreate, ahead of every use below.
		app = AppBase.getInstance();
		super.onCreate(icicle);
		final Activity activity = getActivity();
		final PreferenceScreen screen = getPreferenceManager()
				.createPreferenceScreen(activity);
		// The screen is attached before any preference is added to it.
		setPreferenceScreen(screen);

		prefs = UserPreferences.getInstance(app);
		wordHelper = ChinesePrefs.getInstance(app);
		chinesePref = new Preference(activity);
		chinesePref.setTitle(R.string.pref_chinese_settings);
		chinesePref
				.setOnPreferenceClickListener(pref -> onChinesePrefClicked(pref));
		updateChinesePrefSummary();
		screen.addPreference(chinesePref);

		TtsManager.VoiceStrategy strategy = TtsManager.getStrategy(app);
		TwoStatePreference tts = new LayoutCheckBoxPreference(activity);
		tts.setTitle(R.string.pref_use_google_tts);
		// The switch is on exactly when the saved strategy is ALTERNATE, and its summary names the
		// saved strategy.
		tts.setDefaultValue(strategy == TtsManager.VoiceStrategy.ALTERNATE);
		tts.setSummary(strategy.getLabelResId());
		tts.setOnPreferenceChangeListener((pref, newValue) -> onTtsChange(tts,
				pref, newValue));
		screen.addPreference(tts);

		// The block-list toggle appears only while the trial is active.
		if (app.isTrialActive()) {
			TwoStatePreference blockOffensiveWords = new LayoutCheckBoxPreference(
					activity);
			blockOffensiveWords
					.setTitle(R.string.pref_enable_beta_block_list);
			blockOffensiveWords.setDefaultValue(prefs
					.isBlockOffensiveWordsEnabled());
			blockOffensiveWords
					.setOnPreferenceChangeListener((pref, newValue) -> onSwitchChanged(pref, newValue));

			screen.addPreference(blockOffensiveWords);
		}

		// The application object adds its own entries between the TTS and trial items and the
		// theme list.
		AppBase.getInstance().addPreferences(screen);
		screen.addPreference(createDictionaryPreference());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Preference app_notification_settings_pref = new Preference(activity);
			app_notification_settings_pref
					.setTitle(R.string.pref_app_notification_settings);
			app_notification_settings_pref
					.setOnPreferenceClickListener(pref -> openNotificationSettings(
							activity, pref));
			screen.addPreference(app_notification_settings_pref);
		}

		// Shown in debug mode, or whenever the force picker is already on, so an enabled picker
		// can still be switched off.
		if (UserPreferences.getInstance(activity).isDebugSettingsEnabled()
				|| prefs.isForcePickerEnabled()) {
			final TwoStatePreference pref = new LayoutCheckBoxPreference(
					activity);
			pref.setTitle(R.string.pref_force_picker);
			pref.setSummary(R.string.pref_force_picker_desc);
			pref.setDefaultValue(prefs.isForcePickerEnabled());
			pref.setOnPreferenceChangeListener((pref1, newValue) -> onEnableChange(pref1,
					newValue));
			screen.addPreference(pref);
		}

		screen.addPreference(AnalyticsFacade.createReportingPreference(activity));

		// The advanced section and its toggles come last, and only in debug mode.
		if (UserPreferences.getInstance(activity).isDebugSettingsEnabled()) {
			addAdvancedPreferences(screen);
		}
	}

}
