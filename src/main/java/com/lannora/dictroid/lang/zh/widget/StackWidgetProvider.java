/*
 * Drives a home-screen widget that shows a stack of dictionary words, building its views and
 * handling taps on its items. buildRemoteViews picks one of two layouts from the widget's config
 * and binds the list to StackWidgetService. It also routes item taps back to this receiver through
 * one broadcast template. onReceive handles the item actions (details, star, unstar, copy, play),
 * a resize broadcast and the standard update and delete broadcasts. After a star or unstar, or
 * when refresh is requested, it tells the list adapter to reload. The layout choice in
 * buildRemoteViews and getListViewId must stay in step, because data-changed notices target that
 * list view id.
 */
package com.lannora.dictroid.lang.zh.widget;

import app.dict.words.Word;

import app.analytics.AnalyticsFacade;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadSystemException;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AudioService;
import com.lannora.dictroid.ui.SearchActivity;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.DictionaryUris;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UriBuilder;
import com.lannora.dictroid.util.UserPreferences;

import app.starred.DictHelper;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.core.ChinesePrefs;
import app.core.Dictionary;

import search.TagType;

import com.lannora.dictroid.util.BitmapFiles;

public class StackWidgetProvider extends AppWidgetProvider {

    private static final String TAG = StackWidgetProvider.class
            .getSimpleName();

    /**
     * Id of the widget whose item was last starred or unstarred, with the uptime of that tap in
     * lastActionTime; both stay -1 until the first such action. They are static, so they are
     * shared by every receiver instance in the process and are lost when the process ends.
     */
    static int lastActionWidgetId = -1;
    static long lastActionTime = -1;

    /**
     * Rebuilds and pushes the full view tree for one widget. A NullPointerException from the push
     * is logged with the config and shown as a toast instead of propagating. Other exceptions that
     * updateWidgetSafely rethrows still reach the caller.
     */
    static void updateWidget(final int appWidgetId, WidgetConfig ws, AppWidgetManager widgetManager, Context context) {

        RemoteViews rv = buildRemoteViews(appWidgetId, ws, context);

        // Tell the widget manager
        try {
            updateWidgetSafely(appWidgetId, rv, widgetManager);
        } catch (NullPointerException e) {
            AnalyticsFacade.logCategoryErrorParams(AnalyticsFacade.LogCategory.WIDGETS, "updateAppWidgetNPE", String.valueOf(ws));
            Toaster.showResToast(context, R.string.message_widget_update_err, "homescreen widget could not be updated");
        }
    }

    static RemoteViews buildRemoteViews(int appWidgetId, WidgetConfig ws, Context context) {

        // A null config is treated like auto advance, so a widget without saved settings gets the
        // auto layout and list id.
        final int listViewId;
        final int viewId;
        if (ws == null || ws.autoAdvance) {
            viewId = R.layout.wordstack_widget_layout_auto;
            listViewId = R.id.widget_list_auto_advance;
        } else {
            viewId = R.layout.wordstack_widget_layout;
            listViewId = R.id.widget_list_manual_advance;
        }

        // Specify the layout to use when instantiating the RemoteViews object
        RemoteViews rv = new RemoteViews(context.getPackageName(), viewId);

        // Set up the collection
        Intent serviceIntent = new Intent(context, StackWidgetService.class);
        // The adapter intent is keyed per widget id, so each widget gets its own factory and data.
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // When intents are compared, the extras are ignored, so we need to embed the extras
        // into the data so that the extras will not be ignored.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // This list view id is the one notifyViewDataChanged later targets via getListViewId, so
        // both must pick the same id for the same config.
        rv.setRemoteAdapter(listViewId, serviceIntent);

        // Set empty view
        rv.setEmptyView(listViewId, R.id.widget_empty_view);

        // The app icon shows unless a config exists with showAppIcon off. When shown, tapping it
        // opens the search activity for this widget.
        if (ws == null || ws.showAppIcon) {
            PendingIntent clickPendingIntent = createSearchPendingIntent(appWidgetId, context);

            rv.setImageViewResource(R.id.imageview_icon, Toaster.getAppIcon(context));
            rv.setOnClickPendingIntent(R.id.imageview_icon, clickPendingIntent);
        } else {
            rv.setViewVisibility(R.id.imageview_icon, View.GONE);
        }

        // Bind a click listener template for the contents of the stack view
        Intent clickIntent = new Intent(context, StackWidgetProvider.class);
        // Item rows in the list fill in this template, so every item tap arrives as a broadcast to
        // this provider and is handled in onReceive.
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Request code appWidgetId + 413 keeps each widget's template PendingIntent separate. It
        // also keeps it apart from the configure codes at appWidgetId + 1000, unless two ids
        // differ by exactly 587.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, appWidgetId + 413, clickIntent, AppUtils.getPendingIntentFlags());
        rv.setPendingIntentTemplate(listViewId, clickPendingIntent);
        return rv;
    }

    /**
     * Builds the intent for the widget settings activity. It uses the standard configure action
     * and widget id extra, with NEW_TASK plus CLEAR_TASK so the activity starts in a fresh task.
     */
    public static Intent createConfigureIntent(int appWidgetId, Context context) {
        Intent launchAppIntent = new Intent(context, StackWidgetPreferenceActivity.class);
        launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchAppIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        // Make the intent unique per widget id
        launchAppIntent.setData(Uri.withAppendedPath(Uri.parse("hanping_widget://widget/configure/id/"), String.valueOf(appWidgetId)));
        launchAppIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return launchAppIntent;
    }

    /**
     * Create a PendingIntent for opening the widget preference activity
     */
    static PendingIntent createConfigurePendingIntent(int appWidgetId, Context context) {
        // Request code appWidgetId + 1000 combined with the per-widget data gives each widget its
        // own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
        return PendingIntent.getActivity(context, appWidgetId + 1000, createConfigureIntent(appWidgetId, context),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the PendingIntent behind the app icon. The request code is fixed at 999, but the
     * per-widget data URI makes the intents unequal, so widgets do not overwrite each other's
     * PendingIntent.
     */
    public static PendingIntent createSearchPendingIntent(int appWidgetId, Context context) {
        Intent launchAppIntent = new Intent(context, SearchActivity.class);
        launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Make the intent unique per widget id
        launchAppIntent.setData(Uri.withAppendedPath(Uri.parse("hanping_widget://widget/configure/id/"), String.valueOf(appWidgetId)));
        launchAppIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return PendingIntent.getActivity(context, 999, launchAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Mirrors the layout choice in buildRemoteViews; a null config maps to the auto-advance list.
     */
    private static int getListViewId(WidgetConfig ws) {
        return ws == null || ws.autoAdvance ? R.id.widget_list_auto_advance : R.id.widget_list_manual_advance;
    }

    /**
     * Turns the resize broadcast matched in onReceive into a standard options bundle, then reuses
     * onAppWidgetOptionsChanged. The id and the cell spans come from extras; if any of them is
     * missing or not positive, only a warning is logged.
     */
    private void handleTouchWizResize(AppWidgetManager manager, Context context, Intent aIntent) {
        AppLog.d(TAG, "handleTouchWiz resizing");
        int id = aIntent.getIntExtra("widgetId", 0);
        int x = aIntent.getIntExtra("widgetspanx", 0); //Width
        int y = aIntent.getIntExtra("widgetspany", 0); //Height

        if (id > 0 && x > 0 && y > 0) {
            Bundle optionsBundle = new Bundle();
            // Convert cell spans to approximate sizes
            int minWidth = 74 * x;
            int minHeight = 74 * y;

            optionsBundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
            optionsBundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minWidth);
            optionsBundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
            optionsBundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, minHeight);
            onAppWidgetOptionsChanged(context, manager, id, optionsBundle);

            final AppPreferences prefs = AppPreferences.getInstance(context);
            final String WIDGET_TOUCH_WIZ_REPORT_KEY = "#alreadyReportedWidgetTouchWiz";
            // The first resize is sent to analytics once, after which a preference flag makes
            // later resizes only write a debug log.
            if (prefs.getBoolean(WIDGET_TOUCH_WIZ_REPORT_KEY, false)) {
                AppLog.d(TAG, "widgetTouchWiz: " + minWidth + "x" + minHeight);
            } else {
                AnalyticsFacade.legacyEventBuilder(AnalyticsFacade.LogCategory.WIDGETS, "touchWiz").
                        putParam("width", String.valueOf(minWidth)).
                        putParam("height", String.valueOf(minHeight)).send();
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(WIDGET_TOUCH_WIZ_REPORT_KEY, true);
                editor.apply();
            }
        } else {
            AppLog.w(TAG, "Bundle does not contain widget dimens data");
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.appwidget.AppWidgetProvider#onAppWidgetOptionsChanged(android
     * .content.Context, android.appwidget.AppWidgetManager, int,
     * android.os.Bundle)
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Missing keys read as 0, so a bundle without sizes yields an area of 0 in the estimate
        // below.
        final int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        final int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);

        final int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        final int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        AppLog.d(TAG, "minWidth: " + minWidth + ", maxWidth: " + maxWidth + ", minHeight: " + minHeight + ", maxHeight: " + maxHeight);

        // Notify the adapter that the data has changed
        WidgetConfig state = WidgetConfig.load(appWidgetId, UserPreferences.getInstance(context));
        // Any size change reloads the list so its items can be redrawn for the new bounds.
        notifyViewDataChanged(appWidgetId, state, appWidgetManager);

        // The estimate is for the area minWidth * minHeight, and anything above 131072 triggers a
        // warning toast. For example, with sizes from the resize path of 296 by 148, the area is
        // 43808 before the estimate is applied. When the estimate is within the limit, any pending
        // toast is cancelled so an earlier warning does not linger.
        final int widgetBytes = BitmapFiles.estimateImageBytes(minWidth * minHeight, context);
        if (widgetBytes > 131072) {// TODO: make this a const
            Toaster.showToast(context, "Android has trouble rendering larger widgets");
        } else {
            Toaster.cancelPending();
        }
    }

    /**
     * Loads the saved config only to choose the right list id, then asks that list to reload.
     */
    private void notifyWidgetDataChanged(int appWidgetId, Context context) {
        WidgetConfig state = WidgetConfig.load(appWidgetId, UserPreferences.getInstance(context));
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        notifyViewDataChanged(appWidgetId, state, manager);
    }

    /**
     * Asks the host to reload the collection bound to this widget's list view. It does not rebuild
     * the other views.
     */
    static void notifyViewDataChanged(int appWidgetId, WidgetConfig ws, AppWidgetManager appWidgetManager) {
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, getListViewId(ws));
    }

    /**
     * Clears the widget's cached images, rebuilds its views, and then notifies the list 100 ms
     * later on the main handler. This way the reload request follows the view replacement rather
     * than racing it.
     */
    public static void updateAndNotifyWidget(final int appWidgetId, final WidgetConfig ws, Context context) {
        AppLog.d(TAG, "createUpdateNotifyAppWidget() id: " + appWidgetId + ", state: " + ws);
        StackWidgetImageProvider.clearWidget(appWidgetId);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        updateWidget(appWidgetId, ws, appWidgetManager, context);

        AppUtils.getMainHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                notifyViewDataChanged(appWidgetId, ws, appWidgetManager);

            }
        }, 100);
    }

    /*
     * (non-Javadoc)
     * @see android.appwidget.AppWidgetProvider#onReceive(android.content.
     * Context , android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents that carry both an action and data are treated as item actions from the list
        // template. Each of the four known action strings returns early, while unknown ones are
        // logged and fall through to the standard handling below.
        if (intent == null) return;

        final Context appContext = AppUtils.getApplicationContextSafe(context);
        final String action = intent.getAction();

        if (action != null) {
            final Uri data = intent.getData();

            if (data != null) {
                // Defaults to -1 when the item intent lacks a widget id. That value is then stored
                // as the last action id and passed to the reload.
                final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

                if (action.equals("ACTION_DETAILS")) {
                    final Intent detailsIntent = UriBuilder.createDetailsIntent(data, appContext);
                    AppUtils.startActivitySafely(detailsIntent, appContext);
                    return;
                } else if (action.equals("ACTION_STAR")) {
                    final DictHelper dictHelper = DictHelper.create(appContext);
                    // The word is read from the data URI before the toast, and the toast is shown
                    // before the database write, so feedback appears before starring finishes.
                    final Word w = (Word) DictionaryUris.extractWord(data);

                    // Update last action data
                    lastActionWidgetId = appWidgetId;
                    lastActionTime = SystemClock.uptimeMillis();
                    final String wordText = Dictionary.extractUriText(data, ChinesePrefs.getInstance(appContext));
                    // If we have the word text show an immediate toast
                    if (wordText != null) {
                        Toaster.showToast(appContext, appContext.getString(R.string.message_card_starred_c, wordText));
                    }

                    // A negative row id from starWord means the star failed; the success toast has
                    // already been shown, so an error toast follows it.
                    long rowid = dictHelper.starWord(w);
                    if (rowid < 0)
                        Toaster.showToast(appContext, appContext.getString(R.string.message_err_starring_word));
                    // Notify the updater that the word has been starred
                    notifyWidgetDataChanged(appWidgetId, appContext);
                    return;
                } else if (action.equals("ACTION_UNSTAR")) {
                    final DictHelper dictHelper = DictHelper.create(appContext);
                    Word w = (Word) DictionaryUris.extractWord(data);
                    // Update last action data
                    lastActionWidgetId = appWidgetId;
                    lastActionTime = SystemClock.uptimeMillis();
                    final String wordText = Dictionary.extractUriText(data, ChinesePrefs.getInstance(appContext));
                    // If we have the word text show an immediate toast
                    if (wordText != null) {
                        Toaster.showToast(appContext, appContext.getString(R.string.message_card_unstarred_c, wordText));
                    }
                    // unstarWord reports failure with false; as with starring, the error toast
                    // follows the optimistic one.
                    if (!dictHelper.unstarWord(w)) {
                        Toaster.showToast(appContext, appContext.getString(R.string.message_err_unstarring_word));
                    }

                    // Notify the updater that the word has been unstarred
                    notifyWidgetDataChanged(appWidgetId, appContext);
                    return;
                }else if (action.equals("ACTION_COPY")) {
                    final String wordText = Dictionary.extractUriText(data, ChinesePrefs.getInstance(appContext));
                    // The copied toast appears only when the URI yields text and the clipboard
                    // write reports success.
                    if (wordText != null && AppUtils.copyToClipboardWithLabel(wordText, "hanping word", appContext))
                        Toaster.showToast(appContext, appContext.getString(R.string.message_toast_copied_to_clipboard_c, wordText));
                    return;
                } else if (action.equals("ACTION_PLAY")) {
                    // ContextCompat starts the audio service as a foreground service where the
                    // platform requires it and as a normal service on older versions.
                    ContextCompat.startForegroundService(appContext, AudioService.createDataIntent(data, appContext));
                    return;
                }

                AppLog.i(TAG, "unrecognized intent uri: " + data);
            }
        }

        // The resize broadcast is handled here. Everything else, including item intents with
        // unknown actions, goes to dispatchIntent.
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
        if ("com.sec.android.widgetapp.APPWIDGET_RESIZE".equals(action))
            handleTouchWizResize(appWidgetManager, appContext, intent);
        else
            dispatchIntent(appContext, intent, appWidgetManager);
    }

    /**
     * Handles deletion and update itself and leaves all other actions to the base class. Because
     * update is intercepted here, the base class never receives update broadcasts and onUpdate is
     * not called through it.
     */
    private void dispatchIntent(Context context, Intent intent, AppWidgetManager manager) {

        String action = intent.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // Goes through onDeleted so prefs and cached images are cleaned up the same way as
                // for a system-dispatched delete.
                this.onDeleted(context, new int[]{appWidgetId});
            }
        }
        // Update widget intent
        else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            handleUpdate(context, intent, manager);
        }
        // Other, get by super
        else {
            super.onReceive(context, intent);
        }
    }

    /**
     * Works out which widgets to refresh. It tries, in order, a numeric last path segment of the
     * intent data, then the standard id-array extra, and then every id registered for the intent's
     * component. For example, data ending in "/42" refreshes only widget 42. A non-numeric or
     * missing segment is logged and the extras are tried next.
     */
    private void handleUpdate(Context context, Intent intent,
                              AppWidgetManager manager) {
        int[] appWidgetIds = null;

        if (intent.getScheme() != null) {
            // Update by updateUri?
            Uri data = intent.getData();

            try {
                // Get widget id from data
                int appWidgetId = Integer
                        .valueOf(data.getLastPathSegment());
                appWidgetIds = new int[1];
                appWidgetIds[0] = appWidgetId;

                AppLog.d(TAG, "Not system-triggered update: " + data
                        + " for id: " + appWidgetId);
            } catch (Exception e) {
                AppLog.e(TAG, "Could not read appWidgetId from uri: " + data);
            }
        }

        // Try by extras appWidgetIds
        if (appWidgetIds == null) {

            if (intent.getExtras() != null) {
                appWidgetIds = intent.getExtras().getIntArray(
                        AppWidgetManager.EXTRA_APPWIDGET_IDS);
            }

            if (appWidgetIds == null) {
                appWidgetIds = manager.getAppWidgetIds(intent.getComponent());
            }

            // With no ids from any source there is nothing to rebuild, so the method stops.
            if (appWidgetIds == null || appWidgetIds.length < 1) {
                AppLog.e(TAG, "Passed an empty appWidgetIds array");
                return;
            }

            AppLog.i(TAG, "Detected " + appWidgetIds.length + " appwidget(s) including lockscreen widget(s). If you know you have no appwidgets, then this could be slowing down the app a little, in which case uninstall/reinstall Hanping");
        }

        if (appWidgetIds.length == 0) {
            return;
        }

        Set<Integer> widgetIds = new TreeSet<Integer>();

        // Notify all IDs
        final UserPreferences prefs = UserPreferences.getInstance(context);
        // Each widget is rebuilt from its own saved config; a null config gets the default auto
        // layout with the icon shown.
        for (int i : appWidgetIds) {
            WidgetConfig state = WidgetConfig.load(i, prefs);
            StackWidgetProvider.updateWidget(i, state, manager, context);

            widgetIds.add(i);
        }
    }

    /**
     * Tell stack widgets to refresh their loaded words
     *
     * @param coreWordsOnly - ignore the contents of any specific user-defined tag
     */
    public static void refresh(boolean coreWordsOnly, Context c) {
        // Only notifies the lists to reload, leaving the current views in place.
        StackWidgetProvider.refreshAppWidgets(coreWordsOnly, false, c);
    }

    /**
     * Tell stack widgets to refresh their loaded words
     *
     * @param coreWordsOnly - ignore the contents of any specific user-defined tag
     */
    public static void refreshAppWidgets(boolean coreWordsOnly, final boolean replaceViews, Context c) {
        AppLog.d(TAG, "refreshAppWidgets");
        c = AppUtils.getApplicationContextSafe(c);

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(c);
        final ComponentName name = new ComponentName(c, StackWidgetProvider.class);
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(name);

        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }

        final UserPreferences prefs = UserPreferences.getInstance(c);
        final SparseArray<WidgetConfig> settingsById = new SparseArray<>();

        for (int appWidgetId : appWidgetIds) {
            final WidgetConfig ws = WidgetConfig.load(appWidgetId, prefs);

            // When only core words are requested, skip widgets not showing core words
            if (coreWordsOnly) {
                if (ws == null || ws.tagQueryUri == null) {
                    continue;
                }

                List<String> pathSegments = ws.tagQueryUri.getPathSegments();
                // Check for missing pathSegments
                if (pathSegments == null || pathSegments.size() < 3) {
                    continue;
                }

                // With path segments [a, b, c], c is the segment parsed, and any segments after it
                // are ignored.
                TagType tagType = TagType.parse(pathSegments.get(2));

                // Skip if these aren't core words
                if (tagType != TagType.CORE) {
                    continue;
                }
            }

            // Clear the widget's image cache
            StackWidgetImageProvider.clearWidget(appWidgetId);

            // With replaceViews the views are rebuilt now and the config is saved in settingsById
            // for the delayed notify below. Without it, the list is only notified immediately.
            if (replaceViews) {
                StackWidgetProvider.updateWidget(appWidgetId, ws, appWidgetManager, c);
                settingsById.put(appWidgetId, ws);
            } else
                // Notify the adapter that the data has changed
                notifyViewDataChanged(appWidgetId, ws, appWidgetManager);
        }

        if (settingsById.size() > 0) {
            // As in updateAndNotifyWidget, the reload notices for rebuilt widgets run 100 ms later
            // on the main handler, after all the view updates have been pushed.
            AppUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLog.d(TAG, "running delayed notifyDataChanged for ids: " + String.valueOf(settingsById));
                    // Notify the adapter that the data has changed
                    for (int i = 0; i < settingsById.size(); i++) {
                        notifyViewDataChanged(settingsById.keyAt(i), settingsById.valueAt(i), appWidgetManager);
                    }
                }
            }, 100);
        }
    }

    /**
     * Below Android N the update call is made with no handling. From N on, an exception whose
     * cause is DeadSystemException is logged and dropped, and any other exception is rethrown
     * unchanged.
     */
    private static void updateWidgetSafely(int appWidgetId, RemoteViews rv, AppWidgetManager widgetManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            widgetManager.updateAppWidget(appWidgetId, rv);
        } else try {
            widgetManager.updateAppWidget(appWidgetId, rv);
        } catch (Exception e) {
            if (e.getCause() instanceof DeadSystemException) {
                AnalyticsFacade.logLegacyException("updateAppWidget", e);
                return;
            }
            throw e;
        }
    }


    /**
     * Only logs before delegating; there is no cleanup when the last widget goes away.
     */
    @Override
    public void onDisabled(Context context) {
        AppLog.d(TAG, "onDisabled(): " + this.getClass().getSimpleName());

        super.onDisabled(context);
    }

    /**
     * For each id, the saved prefs are cleared first and then the cached images are deleted. An
     * image deletion failure is logged and the loop continues with the next id, so one widget
     * cannot block cleanup of the rest.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        final UserPreferences prefs = UserPreferences.getInstance(context);
        AppLog.d(TAG, "onDeleted(): " + this.getClass().getSimpleName());

        for (int appWidgetId : appWidgetIds) {
            AppLog.d(TAG, "Removing preference for id " + appWidgetId);
            WidgetConfig.clearPrefs(prefs, appWidgetId);
            // Delete cached images
            try {
                int cachedCount = StackWidgetImageProvider.deleteCachedImages(appWidgetId, context);
                if (cachedCount > 0) {
                    AppLog.d(TAG, "successfully deleted " + cachedCount + " images for deleted widget: " + appWidgetId);
                }
            } catch (Exception e) {
                AppLog.debugWithException(TAG, "problem deleting stackwidget images for widget: " + appWidgetId, e);
            }
        }
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Only logs before delegating to the base class.
     */
    @Override
    public void onEnabled(Context context) {
        AppLog.d(TAG, "onEnabled(): " + this.getClass().getSimpleName());
        super.onEnabled(context);
    }
}
