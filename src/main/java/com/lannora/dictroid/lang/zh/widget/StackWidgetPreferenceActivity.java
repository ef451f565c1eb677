/*
 * Hosts the setup screen for a stack widget. The activity checks the configure intent and, for a
 * valid widget id, installs a preference fragment that is built in code. The fragment reads each
 * widget option through WidgetConfig, keyed by the widget id, and writes a default back when none
 * is stored. Each toggle change is saved at once. The chosen tag is resolved on creation and
 * replaced through a TagClickListener dialog. Whenever the fragment pauses, the stored widget
 * state is loaded and pushed to the widget through StackWidgetProvider.
 */
package com.lannora.dictroid.lang.zh.widget;

import com.lannora.dictroid.R;
import app.core.AppBase;
import app.core.ChinesePrefs;
import app.phonetic.PhoneticType;
import app.tags.BaseTag;

import search.Tag;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lannora.dictroid.ui.LayoutCheckBoxPreference;
import com.lannora.dictroid.ui.TagManagerView;
import com.lannora.dictroid.ui.UiViewUtils;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DictionaryUris;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UserPreferences;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Configuration screen for a stack widget.
 */
public class StackWidgetPreferenceActivity extends AppCompatActivity {

    private static final String TAG = "StackWidgetPreferenceActivity";

    /**
     * Exposes the log tag to TagClickListener and the nested fragment, so their log lines share
     * one tag.
     */
    static String getLogTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts as true, so every path that does not reach the settings screen falls through to
        // the cancel branch below.
        boolean shouldFinish = true;
        // Only a host configuration launch with a valid widget id gets the settings screen. Any
        // other launch, missing extras or an invalid id ends with RESULT_CANCELED, which tells the
        // host not to add the widget; the settings screen answers RESULT_OK with the id.
        if (AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(getIntent().getAction())) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Defaulting to INVALID_APPWIDGET_ID sends a missing id down the same cancel path
                // as an explicitly invalid one.
                int appWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    setContentView(R.layout.stack_widget_prefs_activity);
                    // The fragment replaces android.R.id.content, the activity's root content
                    // view, rather than a view inside the inflated layout.
                    getFragmentManager().beginTransaction().replace(android.R.id.content,
                            WidgetConfigFragment.newInstance(appWidgetId)).commit();
                    shouldFinish = false;
                    // The result is set here, before the user changes anything, so leaving the
                    // screen by any route reports success for this widget id.
                    setResult(RESULT_OK, new Intent().putExtra(
                            AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
                }
            }
        }
        if (shouldFinish) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Builds its preference screen in code. It keeps the widget id and the selected tag in
     * package-visible fields that TagClickListener updates directly.
     */
    public static class WidgetConfigFragment extends PreferenceFragment {

        private TwoStatePreference applyColoringPref;
        private TwoStatePreference showPhoneticPref;
        private TwoStatePreference showAppIconPref;
        private TwoStatePreference showToolbarPref;
        private TwoStatePreference nightModePref;
        private TwoStatePreference forceHighResPref;
        private TwoStatePreference compatibilityModePref;
        private TwoStatePreference randomizeWordOrderPref;
        private TwoStatePreference autoAdvancePref;

        private Preference tagPreference;

        /**
         * Stays INVALID_APPWIDGET_ID until onCreate reads the argument; onPause checks it and
         * skips the widget update while it is invalid.
         */
        int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        UserPreferences widgetSettings;
        Tag selectedTag;
        String selectedTagName;
        Context context;
        Language dataStore;

        /**
         * Creates a checkbox whose state lives in this widget's settings through WidgetConfig. If
         * no value is stored yet for the widget, the default is written at once, so the widget
         * reads the same value the screen shows. For example, a fresh widget whose app-wide
         * Chinese coloring is NONE gets applyColoring=false saved before the user touches
         * anything.
         */
        private LayoutCheckBoxPreference
                        createTogglePreference(final String key, int nameId,
                                        boolean defaultValue) {
            LayoutCheckBoxPreference pref = new LayoutCheckBoxPreference(getActivity());
            pref.setTitle(nameId);
            boolean value = WidgetConfig.getBooleanPref(key, defaultValue, widgetId,
                            widgetSettings);
            pref.setKey(key);
            // Not persisted by the preference framework; onToggleChanged stores the value under
            // this widget id through WidgetConfig instead.
            pref.setPersistent(false);
            pref.setChecked(value);
            if (!WidgetConfig.hasPref(key, widgetId, widgetSettings)) {
                WidgetConfig.putBooleanPref(key, value, widgetId, widgetSettings);
            }
            pref.setOnPreferenceChangeListener(
                            (prefnow, object) -> onToggleChanged(key, prefnow, object));
            return pref;
        }

        private boolean onToggleChanged(String key, Preference pref, Object object) {
            // Compares by identity with Boolean.TRUE, so any value other than that instance,
            // including null, is stored as false. Returning true lets the checkbox take the new
            // state.
            WidgetConfig.putBooleanPref(key, object == Boolean.TRUE, widgetId, widgetSettings);
            return true;
        }

        /**
         * Wraps the listener set by createTogglePreference, so turning the toolbar on shows a
         * hint. It then delegates, so the value is still saved and the delegate's result decides
         * whether the change is applied.
         */
        private boolean onToolbarToggled(Preference.OnPreferenceChangeListener defaultListener, Preference pref, Object object) {
            if (object == Boolean.TRUE) {
                Toaster.showToastWithDuration(context, "Toolbar will only appear on larger" +
                        " widgets. Long-press widget to resize", Toast.LENGTH_LONG);
            }
            return defaultListener.onPreferenceChange(pref, object);
        }

        /**
         * Also delegates to the saving listener but ignores its result and always accepts the
         * change. The device warning appears only when the option is turned on.
         */
        private boolean onAutoAdvanceToggled(Preference.OnPreferenceChangeListener defaultListener, Preference pref, Object object) {
            defaultListener.onPreferenceChange(pref, object);

            if (object == Boolean.TRUE) {
                Toaster.showToast(getActivity(), "Please note: Auto Advance may not work properly on some devices");
            }
            return true;
        }


        /**
         * Passes the widget id through the fragment arguments, so onCreate can read it even when
         * the framework recreates the fragment.
         */
        public static WidgetConfigFragment newInstance(int widgetId) {
            WidgetConfigFragment fragment = new WidgetConfigFragment();
            Bundle args = new Bundle();
            args.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Shows the resolved display name when one is known, otherwise the tag's raw name; with no
         * tag the summary is cleared. Returns early when called before onCreate has created the
         * tag preference.
         */
        final void updateTagSummary() {
            if (tagPreference == null) {
                return;
            }
            String summary;
            if (selectedTag == null) {
                summary = null;
            } else {
                summary = selectedTagName != null ? selectedTagName : selectedTag.getName();
            }
            tagPreference.setSummary(summary);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            context = AppUtils.getApplicationContextSafe(getActivity());
            widgetSettings = UserPreferences.getInstance(context);
            dataStore = Language.forPackage(context);
            // getInt without a default yields 0 if the argument is missing; newInstance always
            // sets it.
            widgetId = getArguments().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

            ChinesePrefs zhPrefs = ChinesePrefs.getInstance(context);
            AppLog.info(getLogTag(), "configuring widget: " + widgetId);
            // Lookup order is the tag saved for this widget, then the tag under shared key 0. A
            // tag found under key 0 is copied to this widget's key, so later loads find it
            // directly.
            Tag tag = WidgetConfig.loadTagQuery(widgetId, widgetSettings);
            if (tag == null) {
                // fall back to the tag stored under the default key (0)
                String tagUriStr = widgetSettings.getString(WidgetConfig.tagQueryUriKey(0), null);
                if (!TextHelper.isBlank(tagUriStr)) {
                    Uri tagUri = Uri.parse(tagUriStr);
                    tag = DictionaryUris.parseTagUri(tagUri);
                    if (tag != null) {
                        WidgetConfig.putTagQueryUri(tag.toUri(), widgetId, widgetSettings);
                    }
                }
            }
            if (tag == null) {
                selectedTag = null;
                selectedTagName = null;
            } else {
                selectedTag = tag;

                // update selectedTagName
                AppBase app = AppBase.getInstance();
                // The vocab loader's sort name is preferred for display; the raw tag name is used
                // when the loader does not know the tag.
                BaseTag baseTag = app.getVocabLoader().findTag(tag.getLangCode(), tag.getTagType(),
                                tag.getName());
                if (baseTag == null) {
                    selectedTagName = tag.getName();
                } else {
                    selectedTagName = baseTag.getSortName();
                }
            }
            PreferenceScreen screen = this.getPreferenceManager().createPreferenceScreen(
                    getActivity());
            setPreferenceScreen(screen);

            // Holds the picker view that TagClickListener builds on each click of the tag
            // preference.
            final AtomicReference<TagManagerView> pickerRef = new AtomicReference<>();
            tagPreference = new Preference(getActivity());
            // Called only after tagPreference exists, so the summary shows the tag resolved above.
            updateTagSummary();
            tagPreference.setTitle(R.string.choose_tag);
            tagPreference
                            .setOnPreferenceClickListener(new TagClickListener(this, pickerRef));
            screen.addPreference(tagPreference);

            applyColoringPref = createTogglePreference(
                            "applyColoring",
                            R.string.opt_chinese_coloring,
                            zhPrefs.getColoringType() != ChinesePrefs.ColoringStrategy.NONE);
            screen.addPreference(applyColoringPref);

            showPhoneticPref = createTogglePreference(
                            "showPhonetic",
                            R.string.opt_show_phonetic,
                            zhPrefs.getPhoneticType() != PhoneticType.NONE);
            screen.addPreference(showPhoneticPref);

            showAppIconPref = createTogglePreference(
                            "showAppIcon",
                            R.string.opt_show_app_icon, true);
            screen.addPreference(showAppIconPref);

            showToolbarPref = createTogglePreference(
                    "showToolbar",
                    R.string.opt_show_toolbar, true);
            // Captures the saving listener installed by createTogglePreference before replacing
            // it, so the wrapper can still store the value.
            Preference.OnPreferenceChangeListener defaultListener = showToolbarPref.getOnPreferenceChangeListener();
            showToolbarPref.setOnPreferenceChangeListener((pref, object) ->
                    onToolbarToggled(defaultListener, pref, object));
            screen.addPreference(showToolbarPref);

            nightModePref = createTogglePreference(
                    "nightMode",
                    R.string.night_mode, UiViewUtils.isNightMode(context));
            screen.addPreference(nightModePref);

            // These options are added only when debug settings are on. Otherwise their fields stay
            // null and no defaults are written for their keys.
            if (widgetSettings.isDebugSettingsEnabled()) {
                forceHighResPref = createTogglePreference("forceHighRes",
                        R.string.opt_force_high_res_image, true);
                screen.addPreference(forceHighResPref);

                compatibilityModePref = createTogglePreference("compatibilityMode",
                        R.string.opt_widget_compatibility, false);
                screen.addPreference(compatibilityModePref);
            }

            randomizeWordOrderPref = createTogglePreference("randomizeWordOrder",
                    R.string.opt_randomize_word_order, true);
            screen.addPreference(randomizeWordOrderPref);

            autoAdvancePref = createTogglePreference("autoAdvance",
                    R.string.opt_auto_advance, false);

            Preference.OnPreferenceChangeListener autoAdvanceDefaultListener = autoAdvancePref.getOnPreferenceChangeListener();
            autoAdvancePref.setOnPreferenceChangeListener((pref, object) ->
                    onAutoAdvanceToggled(autoAdvanceDefaultListener, pref, object));
            screen.addPreference(autoAdvancePref);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Every pause, not only closing the screen, pushes the stored state to the widget, so
            // changes reach the home screen as soon as the user leaves.
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                return;
            }
            // A missing tag only produces a toast; the widget update below still runs.
            if (selectedTag == null) {
                Toaster.showToastWithDuration(context, "No tag selected",
                                Toast.LENGTH_SHORT);
            }

            WidgetConfig state = WidgetConfig.load(widgetId, widgetSettings);
            // When no state is stored for the widget it is only logged, and the widget is left as
            // it is.
            if (state == null) {
                AppLog.debug(StackWidgetPreferenceActivity.getLogTag(), "no widget state for: " + widgetId);
            } else {
                StackWidgetProvider.updateAndNotifyWidget(this.widgetId, state, context);
            }
        }
    }

}
