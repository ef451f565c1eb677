/*
 * Routes the app's error and usage reports to a pluggable AnalyticsTracker, gated by a user-chosen
 * reporting level kept in UserPreferences. setTracker resolves that level once and configures the
 * tracker. After that, errorBuilder gives builders the tracker unless the level is NOTHING, and
 * eventBuilder gives it only at USAGE. Each ReportBuilder registers itself for its thread in
 * pendingReports when created and should end with one report(), which removes that entry, sends
 * the report when a tracker is present and otherwise may log it locally through FileLog. The
 * preference, dialog and snackbar paths record when the user was asked and store a new level,
 * reapplying it to the live tracker.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.preference.ListPreference;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.common.GoogleApiAvailability;
import app.lookup.LookupItem;
import app.dict.words.HeadwordBuilder;
import app.dict.words.Word;

import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.BuildConfigReader;
import app.core.ChinesePrefs;
import com.lannora.dictroid.util.ContextPrefsSource;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.UserPreferences;
import com.lannora.lib.common.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class AnalyticsFacade {

    /**
     * Builders that have been created but not yet reported, keyed by the thread that created them.
     */
    private static final Map pendingReports = new WeakHashMap();
    private static final String TAG = "g";
    /**
     * Tracker set by setTracker; stays null when none is supplied or debug builds are blocked, and
     * then every builder gets a null tracker.
     */
    private static AnalyticsTracker provider;
    /**
     * Checked with BuildConfigReader.isDebugBuild in setTracker; while true, a debug build never
     * gets a provider.
     */
    private static boolean blockOnDebugBuild = true;
    /**
     * Current level shared by every builder factory and the forceReport restore step; NOTHING
     * until setTracker or storeReportingLevel changes it.
     */
    private static ReportingLevel reportingLevel = ReportingLevel.NOTHING;

    /**
     * Writes one key=value line per environment entry, then the optional extra text, into a cache
     * file and returns it, or null when there is no cache dir or writing fails.
     */
    public static File writeSetupInfoFile(final Boolean includeChineseDetails, final String out,
                                          final Context context) {
        try {
            // getCacheDir can return null, and without a directory there is nowhere to write, so
            // the method gives up early.
            final File cacheDir = context.getCacheDir();
            if (cacheDir == null) {
                return null;
            }
            cacheDir.mkdirs();
            // The name is fixed, so each call replaces the previous file rather than adding a new
            // one.
            final File outFile = new File(cacheDir, "Information-about-your-setup.txt");
            // LinkedHashMap order from collectEnvironmentInfo decides the order of lines in the
            // file.
            final Map m = collectEnvironmentInfo(includeChineseDetails, context);
            // The PrintStream(File) constructor truncates an existing file and throws
            // FileNotFoundException, an IOException, if it cannot be opened.
            final PrintStream ps = new PrintStream(outFile);
            for (Map.Entry e : (Set<Map.Entry>) m.entrySet()) {
                ps.print((String) e.getKey() + "=" + (String) e.getValue());
                ps.println();
            }
            // The extra text is set off by two blank lines and skipped when null or empty.
            if (!TextHelper.isEmpty(out)) {
                ps.println();
                ps.println();
                ps.print(out);
            }
            ps.close();
            return outFile;
        } catch (IOException ex) {
            // A failure is reported as a fatal error under this category before the method falls
            // through to return null.
            errorBuilder("getEnvAsExternalFile", ex).markFatal().report();
        }
        return null;
    }

    /**
     * Used only for the miuiVersion entry in collectEnvironmentInfo.
     */
    private static String getBuildId() {
        String buildId = Build.VERSION.INCREMENTAL;
        // Fall back to the fingerprint when the incremental version is empty
        if (TextHelper.isEmpty(buildId)) buildId = Build.FINGERPRINT;
        return buildId;
    }

    /**
     * Labels are built in enum order, so index i here matches index i of getReportingLevelNames
     * and of ReportingLevel.values().
     */
    private static CharSequence[] getReportingLevelLabels(final Context context) {
        final ReportingLevel[] values = ReportingLevel.values();
        final CharSequence[] entries = new CharSequence[values.length];
        for (int i = 0; i < values.length; i++) {
            entries[i] = context.getString(values[i].labelRes);
        }
        return entries;
    }

    /**
     * Enum names are the stored preference values, so these are the entry values the
     * ListPreference persists.
     */
    private static CharSequence[] getReportingLevelNames() {
        final ReportingLevel[] values = ReportingLevel.values();
        final CharSequence[] entries = new CharSequence[values.length];
        for (int i = 0; i < values.length; i++) {
            entries[i] = values[i].name();
        }
        return entries;
    }

    /**
     * True as soon as the key exists, even if its value later fails to parse in
     * getStoredReportingLevel.
     */
    public static boolean hasStoredReportingLevel(final Context context) {
        return UserPreferences.get(context).contains("reportingLevel");
    }

    /**
     * Called when the user updates the setting in the reporting level preference
     */
    private static boolean onReportingLevelChanged(final ListPreference preference,
                                                   final Activity activity,
                                                   final Preference pref, final Object newValue) {
        try {
            // valueOf throws for any string that is not an enum name, such as null turned into
            // "null", and that lands in the catch below.
            final ReportingLevel newLevel = ReportingLevel.valueOf(String.valueOf(newValue));
            preference.setDefaultValue(newLevel.name());
            preference.setSummary(newLevel.labelRes);
            storeReportingLevel(newLevel, activity);
            // Returning true lets the ListPreference accept and persist the new value.
            return true;
        } catch (Exception e) {
            FileLog.error(TAG, "Unable to process new reporting level: " + newValue);
            // Returning false makes the preference reject the change, so the old value stays
            // shown.
            return false;
        }
    }

    /**
     * Called when the user taps on the reporting level preference
     */
    private static boolean onReportingLevelPreferenceClicked(final Activity activity,
                                                             final Preference ignoredPref) {
        markReportingLevelRequested(activity);
        // Returning false leaves the click unhandled so the ListPreference still opens its own
        // choice dialog; the request time is recorded first.
        return false;
    }

    /**
     * Called when the user selects one of the reporting level popup dialog choices
     */
    private static void onReportingLevelSelected(final Activity activity,
                                                 final int currentSelectionIdx,
                                                 final Runnable onLevelChangeCallback,
                                                 final DialogInterface dialogInterface,
                                                 final int selectionIdx) {
        // The dialog lists levels in values() order, so the tapped index maps straight to a level.
        final ReportingLevel level = ReportingLevel.values()[selectionIdx];
        storeReportingLevel(level, activity);
        // The callback runs only when the user picked a different row than the one checked on
        // open; picking the same row still calls storeReportingLevel, which then does nothing.
        if (currentSelectionIdx != selectionIdx && onLevelChangeCallback != null) {
            onLevelChangeCallback.run();
        }
        dialogInterface.dismiss();
    }

    /**
     * Called when the user clicks on the "opt-in" SnackBar prompt.
     */
    private static void onOptInSnackbarClicked(final Activity activity,
                                               final Runnable onLevelChangeCallback,
                                               final View ignoredView) {
        promptOptIn(activity, onLevelChangeCallback);
    }

    /**
     * Mark the fact that the reporting level has been requested. This allows us to tell the
     * difference between an uninitialized reporting level (which signals that the user has not
     * been prompted) vs. a reporting level that has been requested but not approved.
     */
    private static void markReportingLevelRequested(final Context context) {
        // Only the request time is written, not a level; resolveReportingLevel reads the key's
        // presence to switch from ERROR to the fallback.
        final SharedPreferences.Editor prefs = UserPreferences.get(context).edit();
        prefs.putLong("reportingLevelRequestedTimeMillis", System.currentTimeMillis());
        prefs.apply();
    }

    /**
     * Get the stored analytics level or null if there is none stored
     */
    private static ReportingLevel getStoredReportingLevel(final Context context) {
        final UserPreferences prefs = UserPreferences.get(context);
        ReportingLevel level = null;
        final String levelValue = prefs.getString("reportingLevel", null);
        // A missing or empty value means no level was ever stored, so null is returned without
        // parsing.
        if (!TextHelper.isEmpty(levelValue)) {
            try {
                level = ReportingLevel.valueOf(levelValue);
            } catch (Exception e) {
                // A stored value that no longer names an enum constant is logged and treated as if
                // nothing were stored.
                FileLog.error(TAG, "Unable to get reporting level: " + levelValue);
            }
        }
        return level;
    }

    /**
     * Picks the level used at startup: a stored level wins; otherwise the answer depends on
     * whether the user was ever asked.
     */
    private static ReportingLevel resolveReportingLevel(final Context context) {
        ReportingLevel level = getStoredReportingLevel(context);
        if (level == null) {
            /* No level has been stored. If the user has already been asked, use the fallback
             * level (or nothing); otherwise only errors are reported.
             */
            if (UserPreferences.get(context).contains("reportingLevelRequestedTimeMillis")) {
                // For example, an edition whose isConsentRequired is true yields null here, so an
                // asked-but-undecided user gets NOTHING; any other edition gets USAGE.
                level = getFallbackReportingLevel(context);
                if (level == null) {
                    return ReportingLevel.NOTHING;
                }
            } else {
                level = ReportingLevel.ERROR;
            }
        }
        return level;
    }

    /**
     * Set up the tracker implementation according to the selected reporting level
     */
    private static void applyReportingLevel(final AnalyticsTracker tracker, final ReportingLevel level) {
        // NOTHING turns both channels off, ERROR keeps only crash reporting, USAGE turns both on.
        switch (level) {
            case NOTHING: {
                FileLog.info(TAG, "Analytics & Crashlytics disabled");
                tracker.setAnalyticsEnabled(false);
                tracker.setCrashlyticsEnabled(false);
                break;
            }
            case ERROR: {
                tracker.setAnalyticsEnabled(false);
                tracker.setCrashlyticsEnabled(true);
                break;
            }
            case USAGE: {
                tracker.setAnalyticsEnabled(true);
                tracker.setCrashlyticsEnabled(true);
                break;
            }
        }
    }

    /**
     * Log the fact that a particular error occurred, along with the given description of what
     * information is included within the error.
     *
     * @param category    the logical category for the error
     * @param description the text info to include (or null)
     */
    public static void logErrorDetails(final String category, final String description) {
        // Sent with no throwable and not marked fatal; the description becomes a detail value.
        errorReporter(category).putString("details", description).report();
    }

    public static void logException(final String category, final Throwable throwable) {
        // Not marked fatal, unlike the legacy error helpers that go through reportLegacyError.
        errorBuilder(category, throwable).report();
    }

    public static void logExceptionWithDetails(final String category, final Throwable throwable,
                                               final CharSequence label) {
        // A null label passes a null detail rather than the text "null".
        errorBuilder(category, throwable).putString("details",
                label == null ? null : label.toString()).report();
    }

    public static void logEventWithLabel(final String category, final String actionLabel) {
        final ReportBuilder reporter = eventBuilder(category);
        // With no label the event keeps only its name.
        if (actionLabel != null) reporter.setValue(actionLabel);
        reporter.report();
    }

    public static void logIntentFailureSummary(final Intent intent, final String intentSummary) {
        logIntentFailure(intent, intentSummary, null, null);
    }

    /**
     * Logs an intent that could not be started.
     */
    public static void logIntentUnavailableError(final Intent intent,
                                                 final Throwable throwable,
                                                 final String params) {
        logIntentFailure(intent, null, throwable, params);
    }

    /**
     * Both public intent helpers end here; a null intent is recorded as the text "null" through
     * String.valueOf.
     */
    private static void logIntentFailure(Intent intent, String intentSummary, Throwable throwable,
                                         String params) {
        errorBuilder("intentUnavailable", throwable)
                .putString("intentSummary", intentSummary)
                .putString("intent", String.valueOf(intent))
                .putString("params", params)
                .report();
    }

    /**
     * Goes through reportLegacyError, so the report is marked fatal and named like
     * "legacy_nocategory_" plus the type.
     */
    public static void logLegacyError(final String category) {
        reportLegacyError(null, category, null, null);
    }

    public static void logLegacyErrorWithParams(final String type, final String params) {
        reportLegacyError(null, type, null, params);
    }

    public static void logLegacyException(final String category, final Throwable t) {
        logCategoryThrowable(null, category, t);
    }

    public static void logLegacyExceptionWithFile(final String category, final Throwable t,
                                                  final File file) {
        logCategoryFileError(null, category, t, file);
    }

    public static void logLegacyExceptionWithParams(final String type, final Throwable t,
                                                    final CharSequence params) {
        logCategoryParamsError(null, type, t, params);
    }

    /**
     * Uses the legacy name but, unlike reportLegacyError, leaves the report non-fatal and adds no
     * legacy_param.
     */
    public static void logCategoryException(final LogCategory category, final String type,
                                            final Throwable t) {
        errorBuilder(buildLegacyName(category, type), t).report();
    }

    public static void logLegacyEvent(LogCategory category, String type) {
        legacyEventBuilder(category, type).report();
    }

    /**
     * The number goes into params under "value" and the legacy name becomes the label of a
     * "legacy" event.
     */
    public static void logLegacyEventWithValue(LogCategory category, String type, long value) {
        legacyEventBuilder(category, type).setNumericValue(value).report();
    }

    public static void logLegacyEventWithFile(LogCategory category, String type, File file) {
        legacyEventBuilder(category, type).putFile("file", file).report();
    }

    public static void logLegacyEventWithParams(LogCategory category, String type, CharSequence params) {
        // A null params stays null so reportLegacyEvent skips the legacy_params entry.
        reportLegacyEvent(category, type, params == null ? null : params.toString());
    }

    public static void logLegacyEventWithFlag(LogCategory category, String type, boolean flag) {
        // true is sent as value 1 and false as 0.
        legacyEventBuilder(category, type).setNumericValue(flag ? 1L : 0L).report();
    }

    public static void logUncategorizedEvent(String type) {
        uncategorizedEventBuilder(type).report();
    }

    public static void logUncategorizedEventWithFile(String type, File file) {
        uncategorizedEventBuilder(type).putFile("file", file).report();
    }

    public static void logUncategorizedEventWithParams(String type, CharSequence params) {
        // A null category makes the label start with "legacy_nocategory".
        reportLegacyEvent(null, type, params);
    }

    /**
     * Shared body of the params helpers: a "legacy" event labelled by buildLegacyName, with
     * legacy_params added only when params is non-null.
     */
    private static void reportLegacyEvent(LogCategory category, String type, CharSequence params) {
        ReportBuilder builder = legacyEventBuilder(category, type);
        if (params != null) {
            builder.putString("legacy_params", params.toString());
        }
        builder.report();
    }

    /**
     * Returns null when the user has to choose a level explicitly.
     */
    private static ReportingLevel getFallbackReportingLevel(final Context context) {
        // Editions that require consent give null so the user must choose; all others, and a null
        // edition, default to USAGE.
        AppEdition edition = AppEdition.get(context);
        if (edition != null && edition.isConsentRequired()) {
            return null;
        }
        return ReportingLevel.USAGE;
    }

    public static void logCategoryError(LogCategory category, String type) {
        reportLegacyError(category, type, null, null);
    }

    /**
     * Unlike resolveReportingLevel, this ignores whether the user was asked, so it can return
     * null; the preference and dialog use it to show what is selected.
     */
    private static ReportingLevel getStoredOrFallbackReportingLevel(Context context) {
        ReportingLevel level = getStoredReportingLevel(context);
        if (level != null) {
            return level;
        }
        return getFallbackReportingLevel(context);
    }

    public static void logCategoryErrorWithParams(LogCategory category, String type, CharSequence params) {
        reportLegacyError(category, type, null, params);
    }

    /**
     * Gives "class: message", plus the thread name in brackets off the main thread, e.g.
     * "java.io.IOException: disk full [worker-1]"; null input gives null.
     */
    public static String describeThrowable(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        String description = throwable.getClass().getName() + ": " + throwable.getMessage();
        return !AppUtils.isMainThread() ? description + " [" + Thread.currentThread().getName() + "]" : description;
    }

    public static void logCategoryThrowable(LogCategory category, String type, Throwable t) {
        reportLegacyError(category, type, t, null);
    }

    public static ErrorReportBuilder errorReporter(String category) {
        return errorBuilder(category, null);
    }

    public static void logCategoryFileError(LogCategory category, String type, Throwable t, File file) {
        reportLegacyError(category, type, t, file == null ? null : file.getAbsolutePath());
    }

    /**
     * Errors get the provider at ERROR and USAGE; at NOTHING the builder has no tracker and its
     * report is only logged locally.
     */
    public static ErrorReportBuilder errorBuilder(String category, Throwable throwable) {
        AnalyticsTracker tracker = reportingLevel != ReportingLevel.NOTHING ? provider : null;
        return new ErrorReportBuilder(tracker, category, throwable);
    }

    public static void logCategoryParamsError(LogCategory category, String type, Throwable t, CharSequence params) {
        reportLegacyError(category, type, t, params);
    }

    public static ReportBuilder eventBuilder(String name) {
        // Events get the provider only at USAGE, so at ERROR an event is built but only logged; a
        // null name becomes "unknown".
        AnalyticsTracker tracker = reportingLevel == ReportingLevel.USAGE ? provider : null;
        return new EventReportBuilder(tracker, name == null ? "unknown" : name);
    }

    /**
     * Common body of the legacy error helpers: always fatal, with params turned to text under
     * legacy_param, null staying null.
     */
    private static void reportLegacyError(LogCategory category, String type, Throwable t, Object params) {
        errorBuilder(buildLegacyName(category, type), t).markFatal()
                .putString("legacy_param", params == null ? null : params.toString()).report();
    }

    public static ErrorReportBuilder legacyErrorBuilder(LogCategory category, String type, Throwable t) {
        return errorBuilder(buildLegacyName(category, type), t);
    }

    /**
     * An action starting with "product_action_" is used as the event name with no label; any other
     * action, e.g. "view", becomes the label of a "product" event. A null action gives a "product"
     * event with no label.
     */
    public static void logProductEvent(String action, String itemId) {
        String label;
        if (action != null && action.startsWith("product_action_")) {
            label = null;
        } else {
            label = action;
            action = "product";
        }
        ReportBuilder builder = eventBuilder(action);
        if (label != null) {
            builder.setValue(label);
        }
        builder.putString("item_id", itemId);
        builder.report();
    }

    public static ReportBuilder legacyEventBuilder(LogCategory category, String type) {
        // For example category IO and type "read" give a "legacy" event labelled "legacy_io_read".
        return eventBuilder("legacy").setValue(buildLegacyName(category, type));
    }

    public static void logPerformance(String name, long value) {
        performanceEventBuilder(name, value).report();
    }

    public static ReportBuilder uncategorizedEventBuilder(String type) {
        return legacyEventBuilder(null, type);
    }

    public static void logStat(String type, long value) {
        // Stats are legacy events under the STATS category, so type "count" gives the label
        // "legacy_stats_count".
        legacyEventBuilder(LogCategory.STATS, type).setNumericValue(value).report();
    }

    /**
     * Builds a settings entry whose choices come from ReportingLevel in enum order; change and
     * click both go through the helpers above.
     */
    public static Preference createReportingLevelPreference(Activity activity) {
        ReportingLevel level = getStoredOrFallbackReportingLevel(activity);
        ListPreference preference = new ListPreference(activity);
        preference.setEntries(getReportingLevelLabels(activity));
        preference.setEntryValues(getReportingLevelNames());
        preference.setTitle(R.string.analytics_reporting_title);
        // With no stored level and a consent-required edition there is no default, so the summary
        // stays unset.
        if (level != null) {
            preference.setDefaultValue(level.name());
            preference.setSummary(level.labelRes);
        }
        preference.setDialogTitle(R.string.analytics_reporting_dialog_title);
        // The lambdas capture this preference and activity so the handlers can update its summary
        // and store through the activity's context.
        preference.setOnPreferenceChangeListener((changedPreference, newValue) ->
                onReportingLevelChanged(preference, activity, changedPreference, newValue));
        preference.setOnPreferenceClickListener(clickedPreference ->
                onReportingLevelPreferenceClicked(activity, clickedPreference));
        return preference;
    }

    public static void logUnregisterObserverError(DataSetObserver observer, Object observable, Exception e) {
        // Only the simple class names of observer and observable are sent; either one may be null.
        errorBuilder("unregisterObserver", e)
                .putString("observableCls", observable == null ? null : observable.getClass().getSimpleName())
                .putString("observerCls", observer != null ? observer.getClass().getSimpleName() : null).report();
    }

    public static ReportBuilder performanceEventBuilder(String name, long value) {
        // Performance reports are "performance" events with the metric name as label and the
        // number under "value".
        return eventBuilder("performance").setValue(name).setNumericValue(value);
    }

    /**
     * Labels a "word" event with the prefix, the item text and either the Chinese script or the
     * item language code; a null item sends nothing.
     */
    public static void logWordEvent(String prefix, LookupItem item, String suffix, Context context) {
        if (item == null) {
            return;
        }
        String label;
        if (item instanceof Word) {
            ChinesePrefs.HanziType script;
            // Without a context the script falls back to simplified characters instead of reading
            // ChinesePrefs.
            if (context == null) {
                script = ChinesePrefs.HanziType.SIMP;
            } else {
                script = ChinesePrefs.getInstance(context).getHanziType();
            }
            String wordText = prefix + HeadwordBuilder.format((Word) item, script);
            label = wordText + " (" + script.name() + ")";
        } else {
            String itemText = prefix + item.toString();
            // For non-Word items the language code is added, e.g. "lookup:hello (en)" when the
            // code is "en".
            label = itemText + " (" + item.getLanguage().getCode() + ")";
        }
        // With a suffix the label grows one more part, e.g. "lookup:X (SIMP)" with suffix "widget"
        // becomes "lookup:X (SIMP) (widget)".
        String fullLabel = suffix != null ? label + " (" + suffix + ")" : label;
        eventBuilder("word").setValue(fullLabel).report();
    }

    public static void promptOptIn(Activity activity, Runnable onLevelChangeCallback) {
        showReportingLevelDialog(activity, onLevelChangeCallback);
    }

    /**
     * Like logWordEvent but for plain text; ChinesePrefs settings add the script name, other
     * non-null sources add their language, null text sends nothing.
     */
    public static void logWordTextEvent(String prefix, String text, ContextPrefsSource dictionary) {
        if (text == null) {
            return;
        }
        String label = prefix + text;
        if (dictionary instanceof ChinesePrefs) {
            label = label + " (" + ((ChinesePrefs) dictionary).getHanziType().name() + ")";
        } else if (dictionary != null) {
            label = label + " (" + dictionary.getLanguage() + ")";
        }
        eventBuilder("word").setValue(label).report();
    }

    private static void showReportingLevelDialog(Activity activity, Runnable onLevelChangeCallback) {
        // The level may be null here when no level is stored and the edition requires consent.
        ReportingLevel level = getStoredOrFallbackReportingLevel(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.analytics_reporting_dialog_title);
        // The index feeds the single-choice list, which is ordered like ReportingLevel.values(),
        // so the current level appears checked.
        int currentIndex = AppUtils.indexOf(level, ReportingLevel.values());
        builder.setSingleChoiceItems(getReportingLevelLabels(activity), currentIndex,
                (dialog, which) -> onReportingLevelSelected(activity, currentIndex, onLevelChangeCallback, dialog, which));
        // Without a level the dialog cannot be dismissed by back or an outside tap; the user must
        // pick a level or press the neutral button.
        builder.setCancelable(level != null);
        // The neutral button has no listener, so it only closes the dialog, labelled "not now"
        // when no level exists yet and OK otherwise.
        builder.setNeutralButton(level == null ? R.string.analytics_reporting_not_now : android.R.string.ok, null);
        builder.show();
        // Recorded after show, so even a "not now" close counts as having asked, and later
        // startups use the fallback instead of ERROR.
        markReportingLevelRequested(activity);
    }

    /**
     * Installs the tracker and sets reportingLevel; synchronized so two concurrent calls cannot
     * mix provider and level.
     */
    public static synchronized void setTracker(AnalyticsTracker tracker, Context context) {
        if (tracker == null) {
            FileLog.debug(TAG, "analytics provider null");
            provider = null;
            reportingLevel = ReportingLevel.USAGE;
            return;
        }
        // Debug builds drop the tracker while blockOnDebugBuild is set, leaving every report to
        // local logging.
        if (BuildConfigReader.isDebugBuild(context) && blockOnDebugBuild) {
            FileLog.debug(TAG, "analytics provider not allowed for this build");
            provider = null;
            reportingLevel = ReportingLevel.USAGE;
            return;
        }
        // The resolved level is stored before the provider is published, then pushed into the
        // tracker.
        ReportingLevel level = reportingLevel = resolveReportingLevel(context);
        provider = tracker;
        applyReportingLevel(tracker, level);
    }

    /**
     * Shows an indefinite opt-in snackbar and returns true, or returns false without showing when
     * there is no coordinator layout, a level is already stored, or the install is too new.
     */
    public static boolean maybeShowOptInSnackbar(Activity activity, Runnable onLevelChangeCallback) {
        CoordinatorLayout layout = (CoordinatorLayout) activity.findViewById(R.id.coordinator);
        if (layout == null) {
            return false;
        }
        if (hasStoredReportingLevel(activity)) {
            return false;
        }
        // 86,400,000 ms is one day; the prompt waits until AppPreferences reports being older than
        // that.
        if (!AppPreferences.get(activity).isOlderThan(86400000L)) {
            return false;
        }
        // -2 is Snackbar.LENGTH_INDEFINITE, so the prompt stays until dismissed or tapped; the
        // action opens the level dialog.
        Snackbar.make(layout, R.string.analytics_reporting_title, -2)
                .setAction(R.string.analytics_reporting_action, view -> onOptInSnackbarClicked(activity, onLevelChangeCallback, view))
                .show();
        // Marked as asked as soon as the snackbar is shown, whether or not the user taps it.
        markReportingLevelRequested(activity);
        return true;
    }

    /**
     * Sets a crash key only when a provider exists and the level is not NOTHING; each skip is
     * logged locally.
     */
    public static void setCrashlyticsKey(String key, String value) {
        if (provider == null) {
            FileLog.warn(TAG, "not setting key property because analytics null");
            return;
        }
        if (reportingLevel == ReportingLevel.NOTHING) {
            FileLog.debug(TAG, "not setting key because reporting level set to " + reportingLevel + ": " + key + "=" + value);
            return;
        }
        try {
            provider.setCrashKey(key, value);
        } catch (IllegalStateException e) {
            logEventWithLabel("setCrashlyticsKey", e.getMessage());
        }
    }

    /**
     * Names look like "legacy_" plus the lowercased category key plus "_" and the type, e.g.
     * "legacy_dict_missing"; a null category uses "nocategory" and a null type adds no suffix.
     */
    private static String buildLegacyName(LogCategory category, String type) {
        String name;
        if (category == null) {
            name = "legacy_" + "nocategory";
        } else {
            name = "legacy_" + category.getKey();
        }
        if (type != null) {
            name += '_' + type;
        }
        return name;
    }

    /**
     * Same gating as setCrashlyticsKey, but exceptions from the tracker are not caught here.
     */
    public static void setUserProperty(String key, String value) {
        if (provider == null) {
            FileLog.warn(TAG, "not setting user property because analytics null");
            return;
        }
        if (reportingLevel == ReportingLevel.NOTHING) {
            FileLog.debug(TAG, "not setting user property because reporting level set to " + reportingLevel + ": " + key + "=" + value);
            return;
        }
        provider.setUserProperty(key, value);
    }

    /**
     * Lowercases with Locale.US so locale-specific case rules, such as the Turkish dotted i, do
     * not change the result; a null model gives "UNKNOWN".
     */
    public static String getDeviceModel() {
        String model = Build.MODEL;
        return model == null ? "UNKNOWN" : model.toLowerCase(Locale.US);
    }

    /**
     * Persists a changed level and its time, updates the shared level and reconfigures the
     * tracker, then reports the change.
     */
    private static void storeReportingLevel(ReportingLevel newLevel, Context context) {
        ReportingLevel oldLevel = getStoredReportingLevel(context);
        // Choosing the stored level again writes nothing, leaves the time unchanged and sends no
        // event.
        if (oldLevel == newLevel) {
            FileLog.info(TAG, "not updating reporting level because not changed: " + newLevel);
            return;
        }
        SharedPreferences.Editor editor = UserPreferences.get(context).edit();
        editor.putString("reportingLevel", newLevel.name());
        editor.putLong("reportingLevelTimeMillis", System.currentTimeMillis());
        editor.apply();
        // The shared level changes before the tracker check, so builders follow the new level even
        // without a provider.
        reportingLevel = newLevel;
        AnalyticsTracker tracker = provider;
        if (tracker == null) {
            FileLog.info(TAG, "no analytics provider to inform about reportingLevel change: " + newLevel);
            return;
        }
        applyReportingLevel(tracker, newLevel);
        // A session starts only on the first choice of a level other than NOTHING, i.e. when
        // nothing was stored before.
        if (oldLevel == null && newLevel != ReportingLevel.NOTHING) {
            AnalyticsSession session = AnalyticsSession.getInstance();
            if (session != null) {
                session.start();
            }
        }
        // Goes through eventBuilder, so the change is sent only when the new level is USAGE; e.g.
        // null to ERROR is only logged locally.
        eventBuilder("reporting_level").putString("oldReportingLevel", String.valueOf(oldLevel))
                .putString("newReportingLevel", String.valueOf(newLevel)).report();
    }

    /**
     * Gathers setup facts as strings in insertion order; context-dependent entries are skipped
     * when context is null.
     */
    public static Map collectEnvironmentInfo(Boolean includeChineseDetails, Context context) {
        Map map = new LinkedHashMap<>();
        // A null flag leaves out the "pro" entry rather than writing "null".
        if (includeChineseDetails != null) {
            map.put("pro", String.valueOf(includeChineseDetails));
        }
        if (context != null) {
            map.put("versionCode", String.valueOf(AppUtils.getVersionCode(context)));
            map.put("gpsDeviceVersionCode", String.valueOf(AppUtils.getPlayServicesVersionCode(context)));
            // The raw status code from GoogleApiAvailability is written as a number.
            map.put("gpsAvailability", String.valueOf(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)));
            map.put("cnStatus", AppUtils.getChinaStatus(context).toString());
            map.put("installer", String.valueOf(AppUtils.getInstallerPackageName(context)));
            TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
            if (telephonyManager != null) {
                map.put("envNetwork", telephonyManager.getNetworkCountryIso() + " (" + AppUtils.getNetworkOperatorInfo(context) + ")");
            }
        }
        map.put("gpsApkVersionCode", String.valueOf(AppUtils.getPlayServicesApkVersionCode()));
        // Build fields joined by "|" in a fixed order: SDK level, model, display, brand,
        // manufacturer, device, host.
        map.put("envBuild",
                Build.VERSION.SDK_INT + "|" + Build.MODEL + "|" + Build.DISPLAY + "|" + Build.BRAND + "|"
                + Build.MANUFACTURER + "|" + Build.DEVICE + "|" + Build.HOST);
        map.put("envCpuAbi", AppUtils.getCpuAbi());
        map.put("envLocale", String.valueOf(Locale.getDefault()));
        if (AppUtils.isChromeOs() && context != null) {
            map.put("hasChromiumFeature",
                    String.valueOf(context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management")));
        }
        if (AppUtils.isMiui(context)) {
            map.put("miuiVersion", getBuildId());
            map.put("miuiPackageCount", String.valueOf(AppUtils.getMiuiPackageCount(context)));
            if (context != null) {
                try {
                    // 0 is PackageManager.PERMISSION_GRANTED, so each entry says whether the
                    // overlay permission is granted.
                    map.put("alertWindowCallingOrSelfPermission",
                            Boolean.toString(context.checkCallingOrSelfPermission("android.permission.SYSTEM_ALERT_WINDOW")
                            == 0));
                    map.put("alertWindowCheckPermission",
                            Boolean.toString(context.getPackageManager()
                            .checkPermission("android.permission.SYSTEM_ALERT_WINDOW", context.getPackageName()) == 0));
                } catch (Throwable e) {
                    // Any failure of these checks drops only the two permission entries; the map
                    // built so far is still returned.
                    FileLog.warnException(TAG, "", e);
                }
            }
        }
        return map;
    }

    // The names below are the ones other callers use for the reports above.

    public static void setAnalyticsProvider(AnalyticsTracker tracker, Context context) {
        setTracker(tracker, context);
    }

    public static Preference createReportingPreference(Activity activity) {
        return createReportingLevelPreference(activity);
    }

    public static boolean showOptInSnackbar(Activity activity, Runnable onLevelChangeCallback) {
        return maybeShowOptInSnackbar(activity, onLevelChangeCallback);
    }

    /**
     * Forwards to AnalyticsSession's static counter; the context argument is not passed on.
     */
    public static void activityStarted(Context context) {
        AnalyticsSession.activityStarted();
    }

    public static void activityStopped(Context context) {
        AnalyticsSession.activityStopped();
    }

    public static void trackServiceStart(String serviceName, String intent) {
        // Records the service's intent as a crash key named after the service, under the same
        // gating as setCrashlyticsKey.
        setCrashlyticsKey(serviceName, intent);
    }

    public static void trackEvent(String name) {
        eventBuilder(name).report();
    }

    public static ReportBuilder event(String name) {
        return eventBuilder(name);
    }

    public static ReportBuilder event(String name, String label) {
        ReportBuilder builder = eventBuilder(name);
        return label == null ? builder : builder.setValue(label);
    }

    public static ReportBuilder createEvent(LogCategory category, String type) {
        return legacyEventBuilder(category, type);
    }

    public static void logCategoryEvent(LogCategory category, String type) {
        logLegacyEvent(category, type);
    }

    public static void logCategoryValue(LogCategory category, String type, long value) {
        logLegacyEventWithValue(category, type, value);
    }

    public static void logCategoryFile(LogCategory category, String type, File file) {
        logLegacyEventWithFile(category, type, file);
    }

    public static void logFileAction(LogCategory category, String type, File file) {
        logLegacyEventWithFile(category, type, file);
    }

    public static void logCategoryParams(LogCategory category, String type, CharSequence params) {
        logLegacyEventWithParams(category, type, params);
    }

    public static void logSimpleEvent(LogCategory category, String type, CharSequence params) {
        logLegacyEventWithParams(category, type, params);
    }

    public static void reportEvent(LogCategory category, String type, CharSequence params, Context context) {
        logLegacyEventWithParams(category, type, params);
    }

    public static void logLegacyEvent(String type) {
        logUncategorizedEvent(type);
    }

    public static void logLegacyFile(String type, File file) {
        logUncategorizedEventWithFile(type, file);
    }

    public static void logLegacyParams(String type, CharSequence params) {
        logUncategorizedEventWithParams(type, params);
    }

    public static void logEventParams(String type, CharSequence params) {
        logUncategorizedEventWithParams(type, params);
    }

    public static void logStatsValue(String type, long value) {
        logStat(type, value);
    }

    public static void logDuration(String name, long millis) {
        logPerformance(name, millis);
    }

    public static ReportBuilder performanceBuilder(String name, long value) {
        return performanceEventBuilder(name, value);
    }

    public static ReportBuilder performanceBuilder(LogCategory category, String type, String details) {
        // Labels a "performance" event with the legacy name and adds the details text, with no
        // numeric value.
        return eventBuilder("performance").setValue(buildLegacyName(category, type)).putString("details", details);
    }

    public static void logProductAction(String action, String itemId) {
        logProductEvent(action, itemId);
    }

    public static void logObserverUnregisterFailure(DataSetObserver observer, Object observable, Exception e) {
        logUnregisterObserverError(observer, observable, e);
    }

    public static void logWordLookup(String prefix, LookupItem item, String suffix, Context context) {
        logWordEvent(prefix, item, suffix, context);
    }

    public static void logWordLookupResult(String prefix, String text, ContextPrefsSource settings) {
        logWordTextEvent(prefix, text, settings);
    }

    public static ErrorReportBuilder errorBuilderForCategory(LogCategory category, String type, Throwable t) {
        return legacyErrorBuilder(category, type, t);
    }

    public static ErrorReportBuilder createErrorEvent(LogCategory category, String type, Throwable t) {
        return legacyErrorBuilder(category, type, t);
    }

    public static void logCategoryErrorParams(LogCategory category, String type, CharSequence params) {
        logCategoryErrorWithParams(category, type, params);
    }

    public static void logUnexpectedThrowable(LogCategory category, String type, Throwable t) {
        logCategoryThrowable(category, type, t);
    }

    public static void logError(LogCategory category, String type, Throwable t, Context context) {
        logCategoryThrowable(category, type, t);
    }

    public static void logIssue(LogCategory category, String type, File file) {
        // Reported as a fatal legacy error with no throwable; the file's absolute path becomes
        // legacy_param.
        logCategoryFileError(category, type, null, file);
    }

    public static void logUnexpectedThrowableLegacy(String type, Throwable t) {
        logLegacyException(type, t);
    }

    public static void logStartupError(String category, Throwable throwable) {
        logException(category, throwable);
    }

    public static void reportWarning(String category, Throwable throwable) {
        logException(category, throwable);
    }

    public static void logException(String category, Throwable throwable, CharSequence details) {
        logExceptionWithDetails(category, throwable, details);
    }

    public static void reportError(String category, Throwable throwable, CharSequence details) {
        logExceptionWithDetails(category, throwable, details);
    }

    /**
     * The problem is either the throwable that was caught or a text describing what was found.
     */
    public static void reportProblem(LogCategory category, String type, Object problem, Context context) {
        // A Throwable is sent as the report's throwable; anything else is sent as text in
        // legacy_param. Both paths are fatal.
        if (problem instanceof Throwable) {
            logCategoryThrowable(category, type, (Throwable) problem);
        } else {
            logCategoryErrorWithParams(category, type, problem == null ? null : problem.toString());
        }
    }

    public static void reportException(LogCategory category, String type, Throwable t, Map extraData, Context context) {
        // extraData must not be null, since putAll reads its entry set; each value is added
        // through putString.
        legacyErrorBuilder(category, type, t).putAll(extraData).report();
    }

    public static void logErrorDetails(LogCategory category, String type, Throwable t, Map details, Context context) {
        legacyErrorBuilder(category, type, t).putAll(details).report();
    }

    /**
     * The order of constants matters: dialog rows, ListPreference entries and forceReport's
     * AppUtils.isBefore check all follow values() order USAGE, ERROR, NOTHING.
     */
    private enum ReportingLevel {
        /*
         * WARNING: Do not rename these fields, otherwise you WILL lose their prior state because
         * the value is stored with the same key.
         */

        /**
         * Report problems + usage
         */
        USAGE(R.string.analytics_level_usage),

        /**
         * Report problems, but nothing else
         */
        ERROR(R.string.analytics_level_error),

        /**
         * Don't report anything
         */
        NOTHING(R.string.analytics_level_nothing);

        /**
         * String resource id for the label shown in the dialog, list entries and preference
         * summary.
         */
        public final int labelRes;

        ReportingLevel(final int labelResId) {
            labelRes = labelResId;
        }
    }

    /**
     * A one-shot report under construction; subclasses decide how it is sent and how it is logged
     * when not sent.
     */
    public abstract static class ReportBuilder {
        /**
         * Named params copied into the final bundle as separate entries.
         */
        protected final Bundle params = new Bundle();
        /**
         * Values joined into one "details" string by buildParams; in details mode only values are
         * kept, not keys.
         */
        protected final List details = new ArrayList<>();
        protected String name = null;
        protected String label = null;
        private boolean suppressed = false;
        /**
         * Once params() is called, later detail values go into params under their keys.
         */
        private boolean asParams = false;
        private final AnalyticsTracker tracker;
        /**
         * Minimum level this kind of report needs; only forceReport reads it.
         */
        private final ReportingLevel requiredLevel;
        /**
         * Thread that created the builder, the key of its pendingReports entry.
         */
        private final Thread thread;

        /**
         * Reports whose name or label starts with an underscore are not logged locally.
         */
        private boolean isSuppressed() {
            // Lets underscore-prefixed names or labels skip the local log when a report is not
            // sent.
            if (suppressed) {
                return true;
            }
            String currentName = name;
            if (currentName != null && currentName.startsWith("_")) {
                return true;
            }
            String currentLabel = label;
            return currentLabel != null && currentLabel.startsWith("_");
        }

        /**
         * In details mode the key is dropped and the value, null included, is appended to details;
         * in params mode it goes through putParam.
         */
        private ReportBuilder addDetail(String key, String value) {
            if (asParams) {
                return putParam(key, value);
            }
            details.add(value);
            return this;
        }

        /**
         * Sends this report even if the current reporting level would block it, then restores
         * the tracker to the current level.
         */
        public final void forceReport() {
            // When AppUtils.isBefore over USAGE, ERROR, NOTHING does not place requiredLevel
            // before the current level, the report goes the normal way with the builder's own
            // tracker.
            if (!AppUtils.isBefore(requiredLevel, reportingLevel, ReportingLevel.values())) {
                dispatch(tracker);
                return;
            }
            // A builder made while its level was blocked has no tracker, so the provider is taken
            // directly.
            AnalyticsTracker forcedTracker = tracker;
            if (forcedTracker == null) {
                forcedTracker = provider;
                if (forcedTracker == null) {
                    FileLog.warn(TAG, "Unable to force report because no analytics supported for this build: " + this);
                    // Still dispatched with null so the pendingReports entry is cleared.
                    dispatch(null);
                    return;
                }
            }
            FileLog.info(TAG, "temporarily allowing analytics for this report: " + this);
            // Both channels are opened for this one send, whatever the current level.
            forcedTracker.setAnalyticsEnabled(true);
            forcedTracker.setCrashlyticsEnabled(true);
            dispatch(forcedTracker);
            // Puts the tracker back to the shared level; skipping this would leave analytics on
            // for later reports.
            applyReportingLevel(forcedTracker, reportingLevel);
        }

        /**
         * Builds a fresh bundle on each call: first the joined details, then the explicit params.
         */
        protected Bundle buildParams() {
            Bundle bundle = new Bundle();
            if (!details.isEmpty()) {
                // List.toString joins values, e.g. values "a" and null give "[a, null]", sanitized
                // by the tracker when one exists.
                String detailsText = details.toString();
                AnalyticsTracker currentTracker = tracker;
                bundle.putString("details", currentTracker != null ? currentTracker.sanitizeParamValue(detailsText) : detailsText);
            }
            // Bundle.putAll overwrites, so a param named "details" replaces the joined details
            // text.
            if (!params.isEmpty()) {
                bundle.putAll(params);
            }
            return bundle;
        }

        public ReportBuilder putHeadword(String key, LookupItem headword) {
            addDetail(key, headword == null ? null : String.valueOf(headword));
            return this;
        }

        public ReportBuilder putUri(String key, Uri uri) {
            addDetail(key, uri == null ? null : String.valueOf(uri));
            return this;
        }

        /**
         * A null file adds nothing; otherwise the absolute path is appended to details even after
         * params() was called.
         */
        public ReportBuilder putFile(String key, File file) {
            if (file != null) {
                details.add(file.getAbsolutePath());
            }
            return this;
        }

        public ReportBuilder putBoolean(String key, Boolean value) {
            addDetail(key, value == null ? null : String.valueOf(value));
            return this;
        }

        public ReportBuilder putNumber(String key, Number number) {
            addDetail(key, number == null ? null : String.valueOf(number));
            return this;
        }

        public ReportBuilder putString(String key, String value) {
            return addDetail(key, value);
        }

        /**
         * Every value is turned to text with toString, null staying null; the map itself must not
         * be null.
         */
        public ReportBuilder putAll(Map map) {
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                Object value = entry.getValue();
                putString((String) entry.getKey(), value == null ? null : value.toString());
            }
            return this;
        }

        /**
         * With a tracker the key and value are sanitized first; without one they are stored as
         * given.
         */
        public ReportBuilder putParam(String key, String value) {
            AnalyticsTracker currentTracker = tracker;
            if (currentTracker != null) {
                key = currentTracker.sanitizeEventName(key);
                if (value != null) {
                    value = tracker.sanitizeParamValue(value);
                }
            }
            params.putString(key, value);
            return this;
        }

        public ReportBuilder putObject(String key, Object value) {
            return addDetail(key, value == null ? null : String.valueOf(value));
        }

        // Other names under which callers add a detail, a number, a flag or the label.

        public ReportBuilder put(String key, Object value) { return putObject(key, value); }

        public ReportBuilder add(String key, Object value) { return putObject(key, value); }

        public ReportBuilder param(String key, Object value) { return putObject(key, value); }

        public ReportBuilder addParam(String key, Object value) { return putObject(key, value); }

        public ReportBuilder withParam(String key, Object value) { return putObject(key, value); }

        public ReportBuilder withStringParam(String key, Object value) { return putObject(key, value); }

        public ReportBuilder withValue(String key, Object value) { return putObject(key, value); }

        public ReportBuilder withWordParam(String key, Object value) { return putObject(key, value); }

        public ReportBuilder objectParam(String key, Object value) { return putObject(key, value); }

        public ReportBuilder property(String key, Object value) { return putObject(key, value); }

        public ReportBuilder putEntry(String key, Object value) { return putObject(key, value); }

        public ReportBuilder putInt(String key, Number value) { return putNumber(key, value); }

        public ReportBuilder putLong(String key, Number value) { return putNumber(key, value); }

        public ReportBuilder addInt(String key, Number value) { return putNumber(key, value); }

        public ReportBuilder addIntParam(String key, Number value) { return putNumber(key, value); }

        public ReportBuilder addLongParam(String key, Number value) { return putNumber(key, value); }

        public ReportBuilder withLongParam(String key, Number value) { return putNumber(key, value); }

        public ReportBuilder withNumber(String key, Number value) { return putNumber(key, value); }

        /**
         * Adds the timeout through putNumber, so it is keyed "timeout" only in params mode.
         */
        public ReportBuilder withTimeout(long timeout) { return putNumber("timeout", timeout); }

        public ReportBuilder flag(String key, Boolean value) { return putBoolean(key, value); }

        public ReportBuilder withFlag(String key, Boolean value) { return putBoolean(key, value); }

        public ReportBuilder addFlag(String key, Boolean value) { return putBoolean(key, value); }

        public ReportBuilder addBoolean(String key, Boolean value) { return putBoolean(key, value); }

        public ReportBuilder withBoolParam(String key, Boolean value) { return putBoolean(key, value); }

        public ReportBuilder addParams(Map map) { return putAll(map); }

        public ReportBuilder setValue(long value) { return setNumericValue(value); }

        public ReportBuilder withValue(long value) { return setNumericValue(value); }

        public ReportBuilder withCount(long count) { return setNumericValue(count); }

        public ReportBuilder setDuration(long millis) { return setNumericValue(millis); }

        public ReportBuilder setAction(String action) { return setValue(action); }

        public ReportBuilder action(String action) { return setValue(action); }

        public ReportBuilder setName(String name) { return setValue(name); }

        public ReportBuilder withName(String name) { return setValue(name); }

        /**
         * The values put after this call go to the report as named params of their own instead of
         * being joined into the details.
         */
        public ReportBuilder params() {
            // Only values added after this call are affected; earlier details stay in the joined
            // text.
            asParams = true;
            return this;
        }

        /**
         * Drops this report unsent and starts an event labelled like it.
         */
        public ReportBuilder newEvent() {
            // The entry is removed so the report() call on the old builder finds it gone and does
            // not send it; the new event then takes the thread's slot.
            synchronized (pendingReports) {
                pendingReports.remove(thread);
            }
            return eventBuilder(label);
        }

        /**
         * The builder is itself the report, so building hands back this builder.
         */
        public ReportBuilder build() {
            return this;
        }

        public final void send() {
            report();
        }

        public final void log() {
            report();
        }

        /**
         * Sends through dispatch; if that fails or there is no tracker, the report is logged
         * locally unless suppressed.
         */
        public final void report() {
            if (!dispatch(tracker) && !isSuppressed()) {
                logNotSent();
            }
        }

        /**
         * Clears the thread's pending entry first; a second report from the same builder finds
         * none and stops with a warning.
         */
        protected boolean dispatch(AnalyticsTracker target) {
            synchronized (pendingReports) {
                if (pendingReports.remove(thread) == null) {
                    FileLog.warn(TAG, "already reported this reporter: " + this);
                    return false;
                }
            }
            // With no target the report counts as not sent, which makes report() log it locally.
            if (target != null) {
                return send(target);
            }
            return false;
        }

        public ReportBuilder setValue(String label) {
            this.label = label;
            return this;
        }

        /**
         * Stored under "value" in params, so a later call replaces the earlier number.
         */
        public ReportBuilder setNumericValue(long value) {
            params.putLong("value", value);
            return this;
        }

        /**
         * Registers the new builder as its thread's pending report and reports any builder left
         * pending by that thread.
         */
        private ReportBuilder(AnalyticsTracker tracker, ReportingLevel requiredLevel) {
            this.tracker = tracker;
            this.requiredLevel = requiredLevel;
            thread = Thread.currentThread();
            synchronized (pendingReports) {
                // Values are WeakReferences, so a builder that was dropped unreported and
                // collected reads as null and is skipped.
                Object previousRef = pendingReports.remove(thread);
                ReportBuilder previous = previousRef == null ? null
                        : (ReportBuilder) ((WeakReference) previousRef).get();
                if (previous != null) {
                    FileLog.warn(TAG, "looks like we forgot to report builder: " + previous);
                    // The earlier builder from this thread is reported before this one takes its
                    // place, since each thread holds one entry.
                    previous.report();
                }
                // A weak reference keeps the map from holding an unreported builder alive.
                pendingReports.put(thread, new WeakReference<>(this));
            }
        }

        /**
         * Called by report() when the report was not sent and not suppressed.
         */
        protected abstract void logNotSent();

        /**
         * Called by dispatch only with a non-null target; returns whether the tracker accepted the
         * report.
         */
        protected abstract boolean send(AnalyticsTracker target);
    }

    /**
     * Each constant's lowercased name is part of the legacy report names, so renaming a constant
     * changes the names sent.
     */
    public enum LogCategory {
        ANKI,
        APP,
        AUDIO,
        BACKUP_RESTORE,
        CAMERA,
        COMPAT,
        DETAILS,
        DICT,
        EXAMPLES,
        FIRST_TIME_INSTALL,
        FONT,
        GPEN,
        HIDDEN,
        IO,
        NOTIFICATION,
        OCR,
        PERMISSION,
        PLUGIN,
        PREFS,
        PROMO,
        PROVIDER,
        QUERY,
        RADICALS,
        RESOURCES,
        SOUNDBOARD,
        SQLITE,
        TAGS,
        STATS,
        STROKE,
        SYSTEM,
        USER,
        VOICE,
        WIDGETS;

        public String getKey() {
            // Locale.US keeps keys the same on every device, e.g. BACKUP_RESTORE gives
            // "backup_restore".
            return name().toLowerCase(Locale.US);
        }
    }

    /**
     * An error report whose label is the category and whose throwable goes to the tracker's
     * logMessage; non-fatal unless marked.
     */
    public static class ErrorReportBuilder extends ReportBuilder {
        private boolean fatal = false;
        private final Throwable throwable;

        @Override
        protected void logNotSent() {
            // The local fallback logs label, params, details and the throwable at error level.
            FileLog.errorException(TAG, String.format("Logging error (not sent): %s, %s, %s", label, params, details), this.throwable);
        }

        @Override
        protected boolean dispatch(AnalyticsTracker target) {
            // A DeadObjectException is never sent; dispatching with null still clears the pending
            // entry, and report() then logs it locally.
            if (throwable instanceof DeadObjectException) {
                return super.dispatch(null);
            }
            return super.dispatch(target);
        }

        @Override
        protected boolean send(AnalyticsTracker target) {
            if (target == null) {
                FileLog.debug(TAG, "not sending error report because provider null: " + this);
                return false;
            }
            String currentName = name;
            // Without setErrorName a default error name is used.
            String errorName = currentName == null ? "hanping_error" : currentName;
            try {
                // The first argument is the inverse of fatal, and the params are rebuilt here, so
                // anything added before this call is included.
                return target.logMessage(!fatal, errorName, label, this.throwable, buildParams());
            } catch (Throwable t) {
                FileLog.errorException(TAG, "Unable to log error: " + this, t);
                return false;
            }
        }

        public ErrorReportBuilder setErrorName(String errorName) {
            name = errorName;
            return this;
        }

        public ErrorReportBuilder markFatal() {
            fatal = true;
            return this;
        }

        public ErrorReportBuilder nonFatal() {
            fatal = false;
            return this;
        }

        public ErrorReportBuilder markNonFatal() { return nonFatal(); }

        public ErrorReportBuilder flag() { return markFatal(); }

        public ErrorReportBuilder unexpected() { return markFatal(); }

        public ErrorReportBuilder category(String errorName) { return setErrorName(errorName); }

        public ErrorReportBuilder tag(String errorName) { return setErrorName(errorName); }

        /**
         * Adds the stack trace of the throwable to the details.
         */
        public ErrorReportBuilder withStackTrace() {
            // Puts the full stack trace text in as a "stackTrace" value; with no throwable the
            // value is null.
            putString("stackTrace", throwable == null ? null : Log.getStackTraceString(throwable));
            return this;
        }

        public ErrorReportBuilder withTrace() { return withStackTrace(); }

        /**
         * Adds the throwable's class, message and (off the main thread) thread name to the details.
         */
        public ErrorReportBuilder withDetails() {
            // Adds describeThrowable's text, e.g. "java.lang.IllegalStateException: closed", null
            // when there is no throwable.
            putString("throwable", describeThrowable(throwable));
            return this;
        }

        public ErrorReportBuilder details() { return withDetails(); }

        public ErrorReportBuilder detailed() { return withDetails(); }

        public ErrorReportBuilder withDefaults() { return withDetails(); }

        public ErrorReportBuilder withContext() { return withDetails(); }

        public ErrorReportBuilder prepare() { return withDetails(); }

        @Override
        public String toString() {
            return String.format("error: %s, %s, %s", label, params, details);
        }

        /**
         * Requires ERROR, and the category is stored as the label rather than the name.
         */
        private ErrorReportBuilder(AnalyticsTracker tracker, String label, Throwable throwable) {
            super(tracker, ReportingLevel.ERROR);
            this.label = label;
            this.throwable = throwable;
        }
    }

    /**
     * A usage event sent through the tracker's logEvent with name, label and bundled params.
     */
    public static class EventReportBuilder extends ReportBuilder {
        @Override
        protected void logNotSent() {
            // The reason reads the shared provider, so with a provider present it says analytics
            // were disabled.
            String reason = provider == null ? "no provider" : "fa disabled";
            // Strips Android's "Bundle[...]" wrapper, e.g. "Bundle[{value=5}]" becomes
            // "{value=5}"; empty params print as "{}".
            String paramsText = params.isEmpty() ? "{}" : params.toString().replaceAll("^Bundle\\[(.*)\\]$", "$1");
            FileLog.debug(TAG, String.format("Logging event (%s): %s, %s, %s", reason, name, paramsText, details));
        }

        @Override
        protected boolean send(AnalyticsTracker target) {
            try {
                // Any exception thrown by the tracker is caught and counted as not sent, so
                // report() logs the event locally.
                return target.logEvent(name, label, buildParams());
            } catch (Throwable t) {
                FileLog.errorException(TAG, "Unable to log event: " + this, t);
                return false;
            }
        }

        @Override
        public String toString() {
            return String.format("event: %s, %s, %s", name, params, details);
        }

        /**
         * Requires USAGE; the name is the event name and setValue supplies the label.
         */
        private EventReportBuilder(AnalyticsTracker tracker, String name) {
            super(tracker, ReportingLevel.USAGE);
            this.name = name;
        }
    }
}
