/*
 * Opens SettingsActivity, takes the PreferenceScreen out of the PreferenceFragment in the given
 * container after idling the main looper, and drives entries by position. choose taps an entry,
 * finds the dialog choice with a matching label and clicks it, idling the looper after each step.
 * The tests check the entry titles, the theme, how the reporting level filters what Firebase
 * analytics and crashlytics record, and the Chinese settings, including a colour-picker result
 * passed back by hand with receiveResult. Entry positions are hard-coded, so reordering entries
 * changes which ones these tests tap.
 */
package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;

import app.analytics.AnalyticsFacade;
import app.core.ChinesePrefs;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lannora.dictroid.R;
import com.lannora.dictroid.lang.zh.ui.ColorPickerActivity;
import com.lannora.dictroid.lang.zh.ui.ZhPreferenceActivity;
import com.lannora.dictroid.util.UserPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen: its entries, the theme modes and the reporting level. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Application context; the preference singletons are read through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void themeChosenInSettingsIsApplied() {
        final PreferenceScreen screen = openSettings();
        assertEquals("[Chinese settings, Use another voice when no recording exists, Theme, Notifications,"
                + " Usage and problem reports]", titles(screen).toString());

        // Index 2 of the title list is Theme.
        final Preference theme = screen.getPreference(2);
        assertEquals("Follow system", theme.getSummary().toString());
        choose(screen, 2, "Dark");

        // The choice is stored and also applied as the AppCompat default night mode.
        assertEquals(UserPreferences.Theme.DARK, UserPreferences.getInstance(context).getTheme());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Dark", theme.getSummary().toString());
    }

    @Test
    public void reportingLevelGovernsWhatIsSent() {
        final PreferenceScreen screen = openSettings();
        // Both are read back after the three reports below.
        final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        // Each level is set and then one event and one error are reported under a matching name.
        choose(screen, 4, "Report nothing");
        report("nothing");
        choose(screen, 4, "Report problems only");
        report("problems");
        choose(screen, 4, "Report problems and usage");
        report("usage");

        // Only the event reported at the usage level was recorded; the nothing and problems levels
        // dropped theirs.
        assertEquals("[settings_test_usage Bundle[{}]]", sent(analytics.getRecordedEvents(), "settings_test_"));
        // Errors were recorded at the problems and usage levels, but not at the nothing level.
        assertEquals("[java.lang.IllegalStateException: settings test problems,"
                + " java.lang.IllegalStateException: settings test usage]", sent(crashlytics.getRecordedErrors(), "settings test"));
        assertEquals("Report problems and usage", screen.getPreference(4).getSummary().toString());
    }

    /**
     * Keeps only recorded items whose string form contains part, in recorded order, so items sent
     * from elsewhere don't affect the comparison.
     */
    private static String sent(List<?> recorded, String part) {
        final List<String> sent = new ArrayList<>();
        for (Object item : recorded) {
            if (String.valueOf(item).contains(part)) {
                sent.add(String.valueOf(item));
            }
        }
        return sent.toString();
    }

    @Test
    public void chineseSettingsAndToneColours() {
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(context, SettingsActivity.class)).setup().get();
        // Item 0 opens the Chinese settings for a result; that intent is used to build
        // ZhPreferenceActivity.
        fragmentScreen(settings, R.id.optionsFrame).onItemClick(null, null, 0, 0);
        final ZhPreferenceActivity chinese = Robolectric.buildActivity(ZhPreferenceActivity.class,
                shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
        // The Chinese screen lives in the common library's fragment_container.
        final PreferenceScreen zh = fragmentScreen(chinese, com.lannora.lib.common.R.id.fragment_container);
        assertEquals("[Characters, Font, Text style, Custom font, Character font, Stroke order]", titles(zh).toString());

        choose(zh, 0, "traditional");
        // Choosing traditional stores TRAD.
        assertEquals(ChinesePrefs.HanziType.TRAD, ChinesePrefs.getInstance(context).getHanziType());
        assertEquals("traditional", zh.getPreference(0).getSummary().toString());

        // the tone colours: a preset chosen in the colour picker is kept
        zh.onItemClick(null, null, 3, 3);
        // The colour picker is started for a result, and its intent is used to build the picker.
        final ShadowActivity.IntentForResult colors = shadowOf(chinese).getNextStartedActivityForResult();
        final ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, colors.intent)
                .setup().get();
        picker.findViewById(com.lannora.lib.common.R.id.presets_button).performClick();
        // Idled so the presets dialog is showing before it is read.
        ShadowLooper.idleMainLooper();
        final ListView presets = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("12345 dummitt", String.valueOf(presets.getItemAtPosition(2)));
        // getView builds the row for position 2 so the click has a view to pass.
        presets.performItemClick(presets.getAdapter().getView(2, null, presets), 2, 2);
        picker.findViewById(com.lannora.lib.common.R.id.done_button).performClick();
        // Done sets RESULT_FIRST_USER; the next line delivers that result to the Chinese settings
        // by hand.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(picker).getResultCode());
        shadowOf(chinese).receiveResult(colors.intent, Activity.RESULT_FIRST_USER, null);
        // The entry's summary ends with the part of the chosen preset's label after the space.
        assertTrue(zh.getPreference(3).getSummary().toString().endsWith(" dummitt"));
    }

    private static void report(String name) {
        // The event name prefix settings_test_ and the error message "settings test" are the
        // substrings the assertions filter on.
        AnalyticsFacade.eventBuilder("settings_test_" + name).report();
        AnalyticsFacade.errorBuilder("settingsTest_" + name, new IllegalStateException("settings test " + name)).report();
    }

    private PreferenceScreen openSettings() {
        return fragmentScreen(Robolectric.buildActivity(SettingsActivity.class,
                new Intent(context, SettingsActivity.class)).setup().get(), R.id.optionsFrame);
    }

    private static PreferenceScreen fragmentScreen(Activity activity, int containerId) {
        // Runs pending fragment work so the fragment is attached before the lookup.
        ShadowLooper.idleMainLooper();
        return ((PreferenceFragment) activity.getFragmentManager().findFragmentById(containerId))
                .getPreferenceScreen();
    }

    private static List<String> titles(PreferenceScreen screen) {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            // String.valueOf turns a null title into "null" instead of failing.
            titles.add(String.valueOf(screen.getPreference(i).getTitle()));
        }
        return titles;
    }

    /** Taps the entry and picks the choice with the given label in its dialog. */
    private static void choose(PreferenceScreen screen, int position, String label) {
        // The position is passed as both position and id; the parent and view are unused.
        screen.onItemClick(null, null, position, position);
        ShadowLooper.idleMainLooper();
        // Cast to the platform AlertDialog imported here, not the AppCompat one.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListView choices = dialog.getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            // Choices are matched on the string form of each adapter item.
            if (label.equals(String.valueOf(choices.getItemAtPosition(i)))) {
                choices.performItemClick(choices.getAdapter().getView(i, null, choices), i, i);
                // Lets work posted by the click run before the caller asserts.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A label that matches no choice fails the test and names the label.
        throw new AssertionError("no choice " + label);
    }
}
