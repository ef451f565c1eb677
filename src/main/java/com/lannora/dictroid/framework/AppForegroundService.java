/*
 * Runs a foreground service that watches the clipboard, looks up Chinese text found there on a
 * worker thread, and posts a clipboard notification with readings, definitions, and audio, star
 * and tag actions, next to its own ongoing service notification. The action of each intent
 * delivered to onStartCommand picks the behaviour: a manual or system start enters the foreground
 * and registers the clipboard listener, while star, unstar, read and stop actions do one job.
 * Clipboard text goes through postClipboardText to a HandlerThread message, then to
 * buildClipboardNotification, which keeps a snapshot in pendingClip. The settings receiver and the
 * content observer use that snapshot to rebuild the notification without rereading the clipboard.
 * Static fields and static preference helpers let activities and the static notification builders
 * read or change the service's mode and settings without binding to it.
 */
package com.lannora.dictroid.framework;

import app.analytics.AnalyticsFacade;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.core.AppBase;
import app.core.ChinesePrefs;
import app.core.ChineseText;
import app.core.Dictionary;
import app.core.ToneColors;
import com.lannora.dictroid.util.BitmapFiles;
import app.phonetic.PhoneticType;
import app.phonetic.PhoneticUtils;
import search.TagUtils;
import app.starred.DictHelper;
import app.lookup.WordUris;
import app.dict.words.Word;
import app.dict.words.HeadwordBuilder;

import com.lannora.dictroid.R;
import com.lannora.dictroid.ui.AnnouncementHelper;
import com.lannora.dictroid.ui.AppForegroundSettingsActivity;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ContextPrefs;
import com.lannora.dictroid.util.DictionaryUris;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.NotificationHelper;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UriBuilder;
import com.lannora.dictroid.util.UserPreferences;
import com.lannora.dictroid.word.zh.view.SyllableRendererFactory;
import com.lannora.dictroid.word.zh.view.WordBitmapRenderer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * This class implements an Android Service which runs in the foreground,
 * and implements auto-lookup on the clipboard.
 */
public class AppForegroundService extends Service {
    /**
     * Log tag passed to every FileLog call in this class.
     */
    private static final String TAG = "AppForegroundService";

    /**
     * ID under which the lookup notification is posted and cancelled. It is distinct from
     * SERVICE_NOTIFICATION_ID, so both notifications can be shown at once and cancelling one
     * leaves the other in place.
     */
    public static final int CLIPBOARD_NOTIFICATION_ID =
            NotificationHelper.nextNotificationId();

    /**
     * The unique identifier for this service's own foreground notification.
     */
    public static final int SERVICE_NOTIFICATION_ID =
            NotificationHelper.nextNotificationId();

    /**
     * True while the clipboard listener is registered.
     */
    private static boolean clipListening = false;

    /**
     * Action of the most recent onStartCommand intent, or null for a null intent or an intent
     * without an action. It is static so the static service-notification builders can read it:
     * when it equals READ_CLIPBOARD and the clipboard holds no Hanzi, they switch the ticker to
     * the "noticing" text.
     */
    private static String lastAction = null;

    /**
     * Used to reference the running instance of the service.
     * @see #isRunningInstance()
     */
    private static WeakReference<AppForegroundService> instance = new WeakReference<>(null);

    /**
     * Star and unstar requests carry the word's URI as intent data, built by createStarIntent.
     * onStartCommand resolves the URI back to a dictionary entry and then stops the service again
     * if it is not in the foreground.
     */
    private static final String STAR_ACTION = "com.brisavik.intent.action.STAR";

    private static final String UNSTAR_ACTION = "com.brisavik.intent.action.UNSTAR";

    /**
     * Carries the text to look up in the extra read by onStartCommand, rather than reading the
     * clipboard itself. Because it is not silent, it can raise a heads-up notification.
     */
    private static final String READ_CLIPBOARD = "com.brisavik.intent.action.READ_CLIPBOARD";

    /**
     * Sent from the notification's read button. onStartCommand only honours it while in the
     * foreground and then reads the clipboard with forceSilent set.
     */
    private static final String READ_CLIPBOARD_SILENTLY = "com.brisavik.intent.action.READ_CLIPBOARD_SILENTLY";

    /**
     * Enters the foreground and also reads the clipboard at once, unlike an intent without an
     * action, which only enters the foreground.
     */
    private static final String START_SERVICE_MANUALLY = "com.brisavik.intent.action.START_SERVICE_MANUALLY";

    /**
     * Handled by stopSelf. onDestroy then tears down the listener, the worker and both
     * notifications.
     */
    private static final String STOP_SERVICE = "com.brisavik.intent.action.STOP_SERVICE";

    /**
     * Set once by initClipboardPrefs and never cleared in this class. After it is set, the enable
     * prompt in maybePromptEnable is never offered again.
     */
    private static final String PREF_NAME_CLIPBOARD_MONITORING_EVER_BEEN_ON = "clipboardMonitoringEverBeenSeenByUser";

    /** Time of the last analytics report about a clipboard notification. */
    private static final String PREF_NAME_LAST_CLIPBOARD_NOTIFICATION_TIME = "#lastReportedClipboardNotificationTimeMillis";

    /**
     * Holds a TriggerType name. A missing or unparseable value is read as MANUAL by
     * readTriggerType.
     */
    private static final String PREF_NAME_TRIGGER_TYPE = "foregroundServiceTriggerType";

    /**
     * Name passed to ContextPrefs.get. Every preference key declared above is stored in this one
     * file.
     */
    private static final String SHARED_PREF_NAME = "app_foreground_service_preferences";

    private static final String PREF_NAME_HEADS_UP = "headsUpEnabled";

    private static final String PREF_NAME_BUTTON_BAR_ENABLED = "appButtonBarEnabled";

    private static final String PREF_NAME_BOLD_PHONETIC = "boldPhoneticEnabled";

    private static final String PREF_NAME_FORCE_OLD_STYLE = "forceOldStyle";

    /**
     * Caps how many entries the stacked notification lists, both in the collapsed text and in the
     * expanded mini-button row. Beyond this count an overflow label is shown.
     */
    private static final int MAX_NOTIFICATION_ITEMS = 8;
    /**
     * Length in characters at which a single definition is cut by truncateAtWord, and at which the
     * collapsed bottom text stops taking further entries.
     */
    private static final int MAX_NOTIFICATION_DEF_LENGTH = 100;

    /**
     * The only message code the worker handler acts on. Any other code is logged and dropped.
     */
    private static final int MSG_PROCESS_TEXT = 1;

    /** For reading clipboard data */
    @Nullable
    private ClipboardManager clipboardManager;

    /**
     * Worker handler on a private HandlerThread. It is null before setupWorkerHandler and after
     * tearDownWorkerHandler, and handleMessage checks the field so late messages are dropped after
     * teardown.
     */
    @Nullable
    private Handler workerHandler;

    /**
     * Created in onCreate. It supplies the clipboard lookups, the star state of words, star and
     * unstar operations, and the content URIs watched by clipboardObserver.
     */
    private DictHelper starStore;

    /**
     * One query object shared by every notification build. buildExpandableBuilder first calls
     * fetchForWord and then reads its getters, so that pair of steps must not interleave between
     * threads.
     */
    private DictHelper.WordStateQuery clipLookup;

    /**
     * Listener for clipboard changes.
     */
    private final ClipboardManager.OnPrimaryClipChangedListener clipListener =
            new ClipboardManager.OnPrimaryClipChangedListener() {
        // A clipboard change is read with notificationUpdate set, so readClipboardText can inspect
        // the clip's source label and make the notification silent for text copied from this app.
        @Override
        public void onPrimaryClipChanged() {
            // Ignore callbacks that arrive too soon after the listener was registered
            if (System.currentTimeMillis() - foregroundSinceMillis < 1000L) {
                FileLog.debug(TAG,
                        "Ignoring onPrimaryClipChanged because too soon after registering listener");
                return;
            }
            // The return value is ignored here. A false result only means that the clip held no
            // Hanzi and the lookup notification was cancelled.
            readClipboardText(true, false);
        }
    };

    /**
     * The time when the service started running in the foreground.
     * Or -1 if not currently running in the foreground.
     */
    private long foregroundSinceMillis = -1L;

    /** Snapshot of what we last posted, so observer-only updates don't rebuild from the clipboard. */
    @Nullable
    private ClipboardSnapshot pendingClip = null;

    /** Used to update the notification when settings are changed via the GUI. */
    private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        // Triggered by broadcastSettingsChanged through LocalBroadcastManager. It rebuilds the
        // lookup notification from the stored snapshot and reposts the service notification, so
        // changed display settings take effect without a clipboard change.
        @Override
        public void onReceive(Context context, Intent intent) {
            FileLog.info(TAG, "lbm notified that notification settings changed");

            if (!isForeground()) {
                FileLog.debug(TAG, "ignoring settings change because monitoring not running");
                return;
            }

            // Passes silent as false, so the rebuilt notification may use heads-up priority if
            // isHeadsUpEnabled allows it.
            updateNotification(false);
            updateServiceNotification(context);
        }
    };

    /**
     * Registered only by registerClipObserver, on the URI of the word currently shown. It has no
     * Handler, so onChange is not posted to the main thread.
     */
    private final ContentObserver clipboardObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, @Nullable Uri uri) {
            FileLog.debug(TAG, "onChange(): " + uri);

            if (!isForeground()) {
                FileLog.debug(TAG, "ignoring content change because monitoring not running");
                return;
            }

            // Rebuilds silently, so a star, tag or note change on the shown word refreshes the
            // notification without raising a heads-up again.
            updateNotification(true);
        }
    };

    /**
     * Returned from onBind. It exposes no methods, so a bound client gets only a connection to the
     * service.
     */
    private final LocalBinder binder = new LocalBinder();

    /**
     * Last text sent to the worker, and its SystemClock.uptimeMillis time. postClipboardText uses
     * both to drop a repeat of the same text within 500 ms.
     */
    @Nullable
    private String lastText = null;
    private long lastReadTimeMillis = -1L;
    /**
     * Lets unregisterClipObserver run any number of times and register again after it, without
     * unregistering an observer that is not registered.
     */
    private boolean clipboardObserverRegistered = false;

    /**
     * Fits up to four cells in a grid, 1×1, 2×1 or 2×2, into width×height. It takes the widest
     * cells that fit, shrinks them if the rows would overflow, and centres the grid. For example,
     * count 3, width 64, height 32, margin 0 and a line ratio of 1.0 give a 2×2 grid with 32 px
     * cells. The expected height is then 64, which exceeds 32, so the cells shrink to
     * floor(32*32/64)=16. The leftover width is 64-32=32, split 16 left and 16 right; the leftover
     * height is 32-16*2=0.
     */
    private WordBitmapRenderer computeImageLayout(int count, int width, int height, int margin, SyllableRendererFactory rendererFactory) {
        int columns;
        // The grid never exceeds two columns by two rows, which is why every caller clamps the
        // count with Math.min(…, 4).
        if (count <= 1) {
            columns = 1;
        } else {
            columns = 2;
        }

        int rows;
        if (count <= 2) {
            rows = 1;
        } else {
            rows = 2;
        }

        float lineRatio = rendererFactory.getLineRatio();

        // First compute maximum cell size (before adding in empty space)
        int renderAreaWidth = width - 2 * margin;
        int cellWidth = (int) Math.floor(1.0 * renderAreaWidth / columns);

        // Then shrink if the cells would not fit the height
        int expectedHeight = (int) Math.floor(cellWidth * lineRatio * rows);
        int maxHeight = height - 2 * margin;
        if (expectedHeight > maxHeight) {
            // Scales the width by maxHeight/expectedHeight, so the grid height comes down to at
            // most maxHeight while the cells keep the factory's width-to-height ratio.
            cellWidth = (int) Math.floor(1.0 * cellWidth * maxHeight / expectedHeight);
        }

        // Now compute all the spaces
        int trueWidth = columns * cellWidth;
        int leftover = width - trueWidth;

        // When the leftover is odd, the floor puts the extra pixel on the right or bottom. For
        // example, a leftover of 5 gives 2 on the left and 3 on the right.
        int leftStartX = (int) Math.floor(leftover / 2.0);
        int leftoverHeight = height - (int) Math.floor(lineRatio * cellWidth) * rows;
        int leftStartY = (int) Math.floor(leftoverHeight / 2.0);

        return new WordBitmapRenderer(count, cellWidth,
                columns, rows, leftStartX, leftStartY,
                leftover - leftStartX, leftoverHeight - leftStartY, rendererFactory);
    }

    /**
     * A space is only added if the phonetic part is not null or empty.
     */
    private static SpannableStringBuilder buildWordText(Word word, ChinesePrefs prefs) {
        // Joins the hanzi header and the phonetic from buildWordPair into one line, separated by
        // one space.
        SpannableStringBuilder result = new SpannableStringBuilder();
        Pair<SpannableStringBuilder, CharSequence> wordPair = buildWordPair(word, prefs);
        result.append(wordPair.first);
        if (!TextHelper.isEmpty(wordPair.second)) {
            result.append(' ').append(wordPair.second);
        }

        return result;
    }

    public static Pair<SpannableStringBuilder, CharSequence> buildWordPair(Word word, ChinesePrefs prefs) {
        // The two null arguments and the final false are passed as fixed values, so only the Hanzi
        // type, phonetic type, colouring type and colour scheme come from prefs.
        Pair<SpannableStringBuilder, CharSequence> pair =
                WordSpans.buildPair(
                        word, prefs.getHanziType(),
                        null, prefs.getPhoneticType(), null,
                        prefs.getColoringType(), prefs.getColorScheme(), false
                );

        // Handle bolding
        CharSequence phonetic = pair.second;
        if (phonetic == null) {
            return pair;
        }

        // SpannableString.valueOf returns its argument unchanged when it is already a
        // SpannableString. In that case the bold span is set on the original phonetic text in
        // place.
        SpannableString phoneticBold = SpannableString.valueOf(phonetic);
        if (isBoldPhonetic(prefs.getContext())) {
            phoneticBold.setSpan(new StyleSpan(Typeface.BOLD), 0, phoneticBold.length(), 0);
        }

        // Identity check: the phonetic is the same object only when it was already a
        // SpannableString, so the original pair already carries any bold span and can be returned
        // as is.
        if (phoneticBold == phonetic) {
            return pair;
        }

        return Pair.create(pair.first, phoneticBold);
    }

    /**
     * Background colour passed to renderBitmapWithBackground for word bitmaps. It is transparent
     * from API 24 and the notification background colour below that.
     */
    private int getNotificationTextColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Color.TRANSPARENT;
        } else {
            return ContextCompat.getColor(this, R.color.notification_background);
        }
    }

    // region Api Level Checks
    public static boolean isBeforeAndroidO() {
        // Gates hasActionButtons, so the custom button bar is only considered below API 26.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /**
     * The notification button bar is offered only before Android O; see hasActionButtons.
     */
    public static boolean isSupported() {
        // Delegates to isBeforeAndroidO, so its answer is the same API-level test.
        return isBeforeAndroidO();
    }

    public static boolean isBeforeAndroidQ() {
        // P is the release before Q, so this is true exactly when the API level is below Q.
        // onCreate warns and onStartCommand skips a toast on that basis.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;
    }
    // endregion

    private PendingIntent createWordTapIntent(Word word, String clipString, ChinesePrefs.HanziType hanziType) {
        // Keeps the traditional or simplified form only if it occurs in the clipboard text, then
        // looks the word up again by the kept form, so the tap opens the entry matching what was
        // copied. For example, with traditional 學, simplified 学 and clipboard "学习", only the
        // simplified key survives and the lookup is by simplified form.
        String tradKey = word.getTraditional();
        if (tradKey != null && !clipString.contains(tradKey)) {
            tradKey = null;
        }
        String simpKey = word.getSimplified();
        if (simpKey != null && !clipString.contains(simpKey)) {
            simpKey = null;
        }

        // When neither form occurs in the clipboard text, it falls back to opening the word object
        // as passed, with no fresh lookup.
        if (tradKey == null && simpKey == null) {
            FileLog.warning(TAG, "Could not find either trad nor simp in clipStr: " + clipString);
            return createWordPendingIntent(word);
        }

        Dictionary dict = (Dictionary) word.getLanguage().getFileInfo();
        Word target;
        // Traditional is used when no simplified key survived, or when the user prefers
        // traditional and a traditional key exists. Otherwise the simplified key is used. At least
        // one key is non-null here because of the return above.
        if (simpKey == null || (hanziType.isTraditional() && tradKey != null)) {
            target = dict.lookupWord(tradKey, null, null);
        } else {
            target = dict.lookupWord(null, simpKey, null);
        }
        return createWordPendingIntent(target);
    }

    private PendingIntent createWordPendingIntent(Word word) {
        // Every word intent uses request code 1234 with FLAG_UPDATE_CURRENT, so whether two of
        // them stay separate depends on how their intents differ under Intent.filterEquals.
        return PendingIntent.getActivity(this, 1234, UriBuilder.detailsIntent(WordUris.toUri(word), this),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The skipSubText flag only reaches the pre-API-24 builder. The API 24 builder always sets a
     * ticker.
     */
    private static Notification buildServiceNotification(boolean skipSubText, Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return buildLegacyServiceNotification(skipSubText, context);
        } else {
            return buildNotificationApi24(context);
        }
    }

    private static Notification buildLegacyServiceNotification(boolean skipSubText, Context context) {
        // Minimum priority, secret visibility and the ongoing flag keep the service notification
        // unobtrusive and stop the user from swiping it away while the service runs.
        NotificationCompat.Builder notifyBuilder =
                NotificationBuilders.createServiceBuilder(context)
                        .setLocalOnly(true)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setOngoing(true)
                        .setShowWhen(false)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                        .setSmallIcon(R.drawable.ic_icon_notification_small);

        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.notification_service_starter);
        setBackgroundTint(true, customView, context);

        // Title shows the monitoring mode, or the app name
        String title;
        // Shows the automatic-monitoring description while the clipboard listener is registered,
        // and otherwise the app name.
        if (clipListening) {
            title = context.getString(R.string.notification_service_description_auto);
        } else {
            title = AppEdition.getAppName(context);
        }
        customView.setTextViewText(R.id.notification_title, title);

        // The read button appears when the listener is off, or when it is on and the clipboard
        // currently holds Hanzi. The settings button is always added in this layout.
        addQuickActions(isClipboardTextValid(context), true, customView, context);

        notifyBuilder.setCustomContentView(customView);

        if (!skipSubText) {
            CharSequence subtype;
            String clipboardText;
            // The ticker chooses between three texts. "Noticing" is used when the last action was
            // READ_CLIPBOARD and the clipboard has text without Hanzi; otherwise the text
            // describes auto mode or read-once mode, depending on clipListening.
            if (READ_CLIPBOARD.equals(lastAction)
                    && (clipboardText = AppUtils.getClipboardText(false, context)) != null
                    && !ChineseText.containsHanzi(clipboardText)) {
                subtype = context.getText(R.string.notification_service_description_noticing);
            } else if (clipListening) {
                subtype = context.getString(R.string.notification_service_description_auto);
            } else {
                subtype = context.getString(R.string.notification_service_description_readonce);
            }
            notifyBuilder.setTicker(subtype);
        }

        // Tapping the notification body opens the app's home screen.
        // FLAG_ACTIVITY_RESET_TASK_IF_NEEDED brings an existing task to the front instead of
        // adding another copy of it.
        Intent notifyIntent = UriBuilder.createHomeIntent(context);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(
                context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notifyBuilder.setContentIntent(notifyPendingIntent);

        return notifyBuilder.build();
    }

    /**
     * Decides whether a manual read action should be shown. When not listening it always returns
     * true; when listening it returns true only if the clipboard holds Hanzi.
     */
    private static boolean isClipboardTextValid(Context context) {
        if (!clipListening) {
            return true;
        }
        String clipboardText = AppUtils.getClipboardText(false, context);
        if (clipboardText != null && ChineseText.containsHanzi(clipboardText)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the service notification for API 24 and later. It has a custom button bar when
     * hasActionButtons allows it, and otherwise standard actions; settings, and close where
     * allowed, are added in both cases.
     */
    private static Notification buildNotificationApi24(Context context) {
        NotificationCompat.Builder notifyBuilder = NotificationBuilders.createServiceBuilder(context)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setLocalOnly(true)
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setSmallIcon(R.drawable.ic_icon_notification_small);

        // A missing accent colour resource is reported to analytics and the notification is built
        // without a colour instead of failing.
        try {
            notifyBuilder.setColor(ContextCompat.getColor(context, R.color.accent));
        } catch (Resources.NotFoundException e) {
            AnalyticsFacade.reportWarning("Unable to get/set accent color", e);
        }

        CharSequence subtitle;
        if (clipListening) {
            subtitle = context.getString(R.string.notification_service_description_auto);
        } else {
            subtitle = context.getString(R.string.notification_service_description_readonce);
        }

        // Overrides the auto or read-once subtitle only when the last action was READ_CLIPBOARD
        // and the clipboard has text that contains no Hanzi.
        if (READ_CLIPBOARD.equals(lastAction)) {
            String clipboardText = AppUtils.getClipboardText(false, context);
            if (clipboardText != null && !ChineseText.containsHanzi(clipboardText)) {
                subtitle = context.getText(R.string.notification_service_description_noticing);
            }
        }
        notifyBuilder.setTicker(subtitle);

        // With the button bar, the decorated custom view keeps the system header around the custom
        // row of companion-app buttons.
        if (hasActionButtons(context)) {
            notifyBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notifyBuilder.setContentTitle(context.getString(R.string.notification_service_description_auto));
            notifyBuilder.setSubText(context.getString(R.string.notification_service_description_auto));

            RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.notification_app_actions);
            // Both flags are false: the row carries only companion-app buttons, because settings
            // is added below as a standard action.
            addQuickActions(false, false, customView, context);

            notifyBuilder.setCustomContentView(customView);

            Bitmap appIcon = AppEdition.getLargeIcon(context);
            notifyBuilder.setLargeIcon(appIcon);
        } else {
            notifyBuilder.setSubText(context.getString(R.string.notification_service_description_auto));

            PackageManager pm = context.getPackageManager();
            // Adds a popup action only when that companion edition reports a launch intent,
            // meaning it is installed and launchable.
            Intent launchPopupIntent = AppEdition.HANPING_CHINESE_POPUP.getLaunchIntent(pm);
            if (launchPopupIntent != null) {
                PendingIntent pi = PendingIntent.getActivity(
                        context, 0, launchPopupIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notifyBuilder.addAction(R.drawable.ic_popup, "Popup", pi);
            }

            // The read action is only offered while the settings activity is active, and only when
            // isClipboardTextValid allows it.
            if (AppForegroundSettingsActivity.isActive() && isClipboardTextValid(context)) {
                String text;
                text = "Read";
                PendingIntent pi = createServiceIntent(READ_CLIPBOARD_SILENTLY, context);
                notifyBuilder.addAction(R.drawable.ic_content_paste, text, pi);
            }
        }

        // Request code 324 with FLAG_CANCEL_CURRENT is also used for the settings button in
        // addQuickActions, so each build replaces any earlier settings PendingIntent.
        PendingIntent settingsIntent = PendingIntent.getActivity(context, 324,
                new Intent(context, AppForegroundSettingsActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notifyBuilder.addAction(R.drawable.ic_settings_gray, context.getString(R.string.settings), settingsIntent);

        // The close action sends STOP_SERVICE through createServiceIntent, so onStartCommand calls
        // stopSelf.
        if (!AppForegroundSettingsActivity.isActive()) {
            // Only provide easy-stop if not already in settings activity
            PendingIntent stopPI = createServiceIntent(STOP_SERVICE, context);
            notifyBuilder.addAction(R.drawable.ic_close_gray, context.getString(R.string.close), stopPI);
        }

        Intent notifyIntent = UriBuilder.createHomeIntent(context);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(
                context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notifyBuilder.setContentIntent(notifyPendingIntent);

        return notifyBuilder.build();
    }

    /**
     * Rebuilds the row of quick action buttons: optional read button, companion apps, optional settings button.
     */
    private static void addQuickActions(
            boolean addReadManualButton, boolean addSettingsButton, RemoteViews customView, Context context) {
        // Clears the container first, so rebuilding the view does not duplicate buttons.
        customView.removeAllViews(R.id.notification_container);

        if (addReadManualButton) {
            PendingIntent clipboardPendingIntent = createServiceIntent(READ_CLIPBOARD_SILENTLY, context);
            RemoteViews mainButton = NotificationHelper.createActionButton(
                            R.drawable.ic_content_paste,
                            clipboardPendingIntent,
                            context);
            customView.addView(R.id.notification_container, mainButton);
        }
        PackageManager pm = context.getPackageManager();

        Intent launchAppIntent;
        // When the running app is the edition named in this comparison, the two other dictionary
        // editions are tried in order, the first one before the second. Otherwise that compared
        // edition is the one launched.
        if (AppEdition.HANPING_CANTODICT_PRO.packageName.equals(context.getPackageName())) {
            // Try the Pro dictionary first, then the Lite one
            launchAppIntent = AppEdition.HANPING_CHINESE_DICT_PRO.getLaunchIntent(pm);
            if (launchAppIntent == null) {
                launchAppIntent = AppEdition.HANPING_CHINESE_DICT_LITE.getLaunchIntent(pm);
            }
        } else {
            launchAppIntent = AppEdition.HANPING_CANTODICT_PRO.getLaunchIntent(pm);
        }

        // Every companion button is added only if its app resolves to a launch intent. A layout
        // without any companions has only the optional read and settings buttons.
        if (launchAppIntent != null) {
            PendingIntent openAppIntent = PendingIntent.getActivity(
                    context, 0, launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            RemoteViews viewDictButton = NotificationHelper.createActionButton(
                    R.drawable.ic_dictionary_notification,
                    openAppIntent,
                    context);
            customView.addView(R.id.notification_container, viewDictButton);
        }

        Intent launchCameraIntent = AppEdition.HANPING_CHINESE_CAMERA.getLaunchIntent(pm);
        if (launchCameraIntent != null) {
            PendingIntent openCameraIntent = PendingIntent.getActivity(
                    context, 0, launchCameraIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            RemoteViews cameraButton = NotificationHelper.createActionButton(
                    R.drawable.ic_image_notification,
                    openCameraIntent,
                    context);
            customView.addView(R.id.notification_container, cameraButton);
        }

        Intent launchPopupIntent = AppEdition.HANPING_CHINESE_POPUP.getLaunchIntent(pm);
        if (launchPopupIntent != null) {
            PendingIntent openPopupIntent = PendingIntent.getActivity(
                    context, 0, launchPopupIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            RemoteViews popupButton = NotificationHelper.createActionButton(
                    R.drawable.ic_popup,
                    openPopupIntent,
                    context);
            customView.addView(R.id.notification_container, popupButton);
        }

        if (addSettingsButton) {
            PendingIntent holderIntent = PendingIntent.getActivity(context, 324,
                    new Intent(context, AppForegroundSettingsActivity.class),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            RemoteViews settingsButton = NotificationHelper.createActionButton(
                    R.drawable.ic_settings_gray,
                    holderIntent,
                    context);
            customView.addView(R.id.notification_container, settingsButton);
        }
    }

    /**
     * All three checks must pass: API level below 26, the button-bar preference on (its default is
     * on only below API 24), and at least one companion app installed.
     */
    private static boolean hasActionButtons(Context context) {
        if (!isBeforeAndroidO()) {
            return false;
        }

        if (!readButtonBarEnabled(getPrefs(context))) {
            return false;
        }

        return hasCompanionApp(context.getPackageName(), context.getPackageManager());
    }

    /**
     * Mirrors the editions probed by addQuickActions, so a button bar is only requested when at
     * least one button would fill it. It also returns true when only the camera or popup edition
     * is installed.
     */
    private static boolean hasCompanionApp(String pkgName, PackageManager pm) {
        if (AppEdition.HANPING_CHINESE_CAMERA.isInstalled(pm)) {
            return true;
        }
        if (AppEdition.HANPING_CHINESE_POPUP.isInstalled(pm)) {
            return true;
        }
        if (AppEdition.HANPING_CANTODICT_PRO.packageName.equals(pkgName)) {
            if (AppEdition.HANPING_CHINESE_DICT_PRO.isInstalled(pm)) {
                return true;
            }
            if (AppEdition.HANPING_CHINESE_DICT_LITE.isInstalled(pm)) {
                return true;
            }
        } else {
            if (AppEdition.HANPING_CANTODICT_PRO.isInstalled(pm)) {
                return true;
            }
        }
        return false;
    }

    private Notification buildLegacySingleNotification(Word word, String def, PendingIntent wordTapIntent, boolean silent, ChinesePrefs prefs) {
        // The renderer factory uses PhoneticType.NONE, so the drawn glyphs have no reading. The
        // reading appears in the text header instead.
        final SyllableRendererFactory rendererFactory =
                new SyllableRendererFactory(prefs.getHanziType(),
                        prefs.getColorScheme(), null,
                        PhoneticType.NONE, prefs,
                        UserPreferences.Theme.AUTO, this);

        final SpannableStringBuilder header = buildWordText(word, prefs);
        // The definition is passed both as content text and as contentTitle. That makes it the
        // ticker, and it picks the plural apply-tags prompt when the word has no tags.
        final NotificationCompat.Builder notifyBuilder = buildExpandableBuilder(header, def, word, def, wordTapIntent, silent, this);
        notifyBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(def));

        // Add drawn word as large icon, if it is a single character
        if (word.length() == 1) {
            int iconHeight = BitmapFiles.dpToPx(64, this);
            int iconWidth = iconHeight;

            WordBitmapRenderer layout = computeImageLayout(Math.min(word.length(), 4), iconWidth, iconHeight, 0, rendererFactory);
            Bitmap iconBitmap = layout.renderBitmap(word);

            notifyBuilder.setLargeIcon(iconBitmap);
        }
        return notifyBuilder.build();
    }

    /**
     * Cuts at the last space at or before maxLength, and hard-cuts at maxLength when there is no
     * space. For example, "hello world foo" with maxLength 8 finds the space at 5 and returns
     * "hello"; "abcdefghij" with 8 returns "abcdefgh".
     */
    private static String truncateAtWord(String text, int maxLength) {
        if (text.length() <= maxLength) {
            return text;
        }
        int spaceIdx = text.lastIndexOf(' ', maxLength);
        return spaceIdx >= 0 ? text.substring(0, spaceIdx) : text.substring(0, maxLength);
    }

    /**
     * Expects a non-empty list, because it reads the first pair. One pair gives a single-word
     * notification that opens details; more pairs give a list notification that opens search.
     * buildLegacyBuilderPath then chooses between custom RemoteViews layouts and standard BigText
     * or Inbox styles.
     */
    private Notification buildClipNotification(String text, List<Pair<Word, String>> pairs, boolean silent) {
        ChinesePrefs prefs = ChinesePrefs.getInstance(this);

        boolean suppressAutoView = false;
        // The search URI is built from the whole trimmed text, with auto-view not suppressed.
        Uri shareUri = UriBuilder.buildSearchUriFor(text, suppressAutoView, AppBase.getInstance().getSearchContext(), this);
        int requestCode = 1234;

        if (pairs.size() == 1) {
            Pair<Word, String> pair = pairs.get(0);
            PendingIntent tapIntent = PendingIntent.getActivity(this, requestCode, UriBuilder.detailsIntent(shareUri, this), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            return buildLegacyBuilderPath(this)
                    ? buildRemoteViewNotification(pair.first, pair.second, !silent, tapIntent, prefs)
                    : buildLegacySingleNotification(pair.first, pair.second, tapIntent, silent, prefs);
        } else {
            Pair<Word, String> topPair = pairs.get(0);
            PendingIntent tapIntent = PendingIntent.getActivity(this, requestCode, UriBuilder.searchIntent(shareUri, this), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The rest is a subList view of the same list that the snapshot also holds, so neither
            // list may be changed while the notification is built.
            List<Pair<Word, String>> rest = pairs.subList(1, pairs.size());
            return buildLegacyBuilderPath(this)
                    ? buildStackedNotification(topPair.first, rest, text, !silent, tapIntent, prefs)
                    : buildInboxNotification(topPair.first, rest, tapIntent, silent, prefs);
        }
    }

    /**
     * @param text
     *      the text on the clipboard
     * @param silent
     *      if true, the notification is raised without heads-up
     * @return
     *      the new notification to show to user, or null if there is nothing to show
     */
    private Notification buildClipboardNotification(String text, boolean silent) {
        // Returns null without building anything for text without Hanzi. notifyClipboardText then
        // cancels any shown notification.
        if (!ChineseText.containsHanzi(text)) {
            return null;
        }

        // Long text is cut to start at its first Hanzi and then to 100 code points. For example,
        // 150 code points whose first Hanzi is at index 10 become 140 code points from there, and
        // then the first 100 of those.
        if (TextHelper.codePointCount(text) > 100) {
            int firstZh = ChineseText.indexOfHanzi(text, 0);
            if (firstZh < 0) {
                return null;
            } else {
                text = text.substring(firstZh);
                if (TextHelper.codePointCount(text) > 100) {
                    text = TextHelper.substringByCodePoints(text, 0, 100);
                }
            }
        }
        List<Pair<Word, String>> pairs = starStore.lookupClipText(text);

        // No matches cancels the notification, clears the snapshot and unregisters the observer,
        // so a stale lookup is not left on screen.
        if (pairs == null || pairs.isEmpty()) {
            cancelNotification();
            return null;
        }

        SharedPreferences prefs = getPrefs(this);
        // Reports at most once every four weeks, that is 2,419,200,000 ms. The stored default of
        // -1 makes the difference huge, so the first notification is always reported.
        long lastReportedClipboardNotificationTimeMillis = prefs.getLong(PREF_NAME_LAST_CLIPBOARD_NOTIFICATION_TIME, -1L);
        if (System.currentTimeMillis() - lastReportedClipboardNotificationTimeMillis > DateUtils.WEEK_IN_MILLIS * 4) {
            // Report again if four weeks have passed since the last report
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(PREF_NAME_LAST_CLIPBOARD_NOTIFICATION_TIME, System.currentTimeMillis());
            editor.apply();

            AnalyticsFacade.trackEvent("readClipboard");
        }

        Notification result = buildClipNotification(text, pairs, silent);

        // Remember what is shown, so it can be refreshed in place
        this.pendingClip = new ClipboardSnapshot(text, pairs);

        return result;
    }

    /**
     * Builds the custom multi-entry notification. The collapsed view shows the top word's bitmap,
     * a lead line and a numbered summary of the other entries; the expanded view lists
     * mini-buttons for each entry, each opening its own word.
     */
    private Notification buildStackedNotification(Word topWord, List<Pair<Word, String>> rest, String clipString, boolean headsUp, PendingIntent wordTapIntent, ChinesePrefs prefs) {
        final ChinesePrefs.HanziType hanziType = prefs.getHanziType();
        final ToneColors colors = prefs.getColorScheme();
        final PhoneticType phoneticType = prefs.getPhoneticType();
        UserPreferences.Theme theme = UserPreferences.Theme.getCurrent(this);

        SyllableRendererFactory rendererFactory =
                new SyllableRendererFactory(hanziType, colors, null,
                        PhoneticType.NONE, prefs, theme, this);

        // The top-word bitmap is 64 dp square, with at most four characters laid out by
        // computeImageLayout.
        int dimenPx = BitmapFiles.dpToPx(64, this);
        int iconWidth = dimenPx;
        int iconHeight = dimenPx;

        WordBitmapRenderer layout = computeImageLayout(Math.min(topWord.length(), 4), iconWidth, iconHeight, 0, rendererFactory);
        Bitmap topWordBitmap = layout.renderBitmapWithBackground(topWord, getNotificationTextColor());

        String overflowLine = null;

        // For example, 10 other entries give an overflow label with the count 10. Since 10 > 8,
        // the label is prefixed with "…" and only 8 entries are listed. With exactly one other
        // entry, no label is shown.
        int totalCount = rest.size();
        int entryCount = totalCount;
        if (totalCount > 1) {
            overflowLine = getString(R.string.notification_entry_count, totalCount);
            if (totalCount > MAX_NOTIFICATION_ITEMS) {
                overflowLine = "…" + overflowLine;
                entryCount = MAX_NOTIFICATION_ITEMS;
            }
        }

        // Up to 8 entries, the lead is the top word's reading. Beyond that, a single-character top
        // word shows the joined readings of the listed entries, skipping empty ones, and longer
        // words show no reading, only the overflow label.
        String lead;
        int maxLeadReadings = MAX_NOTIFICATION_ITEMS;
        if (rest.size() <= maxLeadReadings) {
            lead = PhoneticUtils.toText(topWord.getPhonetic(), phoneticType);
        } else if (topWord.length() == 1) {
            // Join the readings of the listed entries
            StringBuilder readings = new StringBuilder();
            for (int i = 0; i < entryCount; i++) {
                String next = PhoneticUtils.toText(rest.get(i).first.getPhonetic(), phoneticType);
                if (TextHelper.isEmpty(next)) {
                    continue;
                }
                if (readings.length() > 0) {
                    readings.append(' ');
                }
                readings.append(next);
            }
            lead = readings.toString();
        } else {
            lead = null;
        }
        if (overflowLine != null) {
            if (TextHelper.isEmpty(lead)) {
                lead = overflowLine;
            } else {
                lead = lead + " " + overflowLine;
            }
        }

        // Numbers follow the list index, so an entry skipped for an empty definition leaves a gap
        // in the numbering. For example, the entries can read "1. … | 3. …".
        StringBuilder bottomLines = new StringBuilder();
        int maxBottomLength = MAX_NOTIFICATION_DEF_LENGTH;
        int i = 0;
        for (; i < entryCount; i++) {
            Pair<Word, String> pair = rest.get(i);
            if (TextHelper.isEmpty(pair.second)) {
                continue;
            }
            // The limit is checked before each entry is added, so the text can grow past 100
            // characters by up to one entry plus its separators.
            if (bottomLines.length() >= maxBottomLength) {
                break;
            }
            if (bottomLines.length() > 0) {
                bottomLines.append(" | ");
            }
            bottomLines.append(i + 1);
            bottomLines.append(". ");

            bottomLines.append(HeadwordBuilder.format(pair.first, hanziType));

            // Definition
            String line = pair.second;
            if (!TextHelper.isEmpty(line)) {
                // Each definition is cut at a word boundary to at most 100 characters and marked
                // with "…".
                if (line.length() > maxBottomLength) {
                    line = truncateAtWord(line, maxBottomLength) + "…";
                }

                bottomLines.append(' ').append(line);
            }
        }

        // When not every entry made it into the text, an ellipsis is added unless the text already
        // ends with one, followed by the count of entries left out.
        if (i < totalCount) {
            if (bottomLines.charAt(bottomLines.length() - 1) != '…') {
                bottomLines.append('…');
            }
            bottomLines.append(getString(R.string.notification_more_entry_l, totalCount - i));
        }

        // Tapping the collapsed layout starts audio for the top word, while the notification's
        // content intent opens the search.
        PendingIntent clickPendingIntent = createAudioIntent(topWord);

        RemoteViews customView = new RemoteViews(getPackageName(), R.layout.notification_service);
        setBackgroundTint(false, customView, this);
        customView.setImageViewBitmap(R.id.notification_image, topWordBitmap);
        // A null star state means the lookup failed. The collapsed view then gets no star button,
        // but the expanded view below still gets one that treats the word as not starred.
        Boolean starred = starStore.isStarred(topWord);
        if (starred != null) {
            setStarButton(topWord, starred, customView);
        }
        customView.setTextViewText(R.id.notification_title, lead);
        customView.setTextViewText(R.id.notification_contenttext, bottomLines.toString());
        customView.setOnClickPendingIntent(R.id.notification_layout, clickPendingIntent);

        NotificationCompat.Builder notifyBuilder = buildRemoteBuilder(customView, wordTapIntent, headsUp, this);

        // More than four other entries switch to the two-line button layout, with 32 dp tall
        // bitmaps instead of 64 dp.
        boolean isTwoLines = rest.size() > 4;
        int buttonLayout = isTwoLines ? R.layout.notification_expandable_buttons : R.layout.notification_expandable_buttons_3rd;

        int width = BitmapFiles.dpToPx(64, this);
        int height = BitmapFiles.dpToPx(isTwoLines ? 32 : 64, this);

        RemoteViews listCustomView = new RemoteViews(getPackageName(), R.layout.notification_char_list);
        setBackgroundTint(false, listCustomView, this);
        listCustomView.removeAllViews(R.id.notification_list_container);
        setStarButton(topWord, starred == Boolean.TRUE, listCustomView);
        listCustomView.setOnClickPendingIntent(R.id.notification_layout, clickPendingIntent);
        RemoteViews lastMiniBtn = null;
        // When entries overflow, the last slot is used for the "more" label on the previous button
        // instead of another entry. For example, 10 entries with 8 slots show 7 buttons, and the
        // seventh is labelled with 10-8=2 more.
        for (int ii = 0; ii < entryCount; ii++) {
            if (ii == entryCount - 1 && totalCount > entryCount) {
                // The last slot shows how many more entries there are
                if (lastMiniBtn != null) {
                    lastMiniBtn.setViewVisibility(R.id.button_notification_more, View.VISIBLE);
                    lastMiniBtn.setTextViewText(R.id.button_notification_more, getString(R.string.notification_more_entry_l, totalCount - entryCount));
                }
                break;
            }
            Pair<Word, String> pair = rest.get(ii);
            Word word3 = pair.first;
            // Fewer readings fit when the list takes two lines
            int maxReadings = isTwoLines ? 2 : 4;
            int readingCount = Math.min(word3.length(), maxReadings);
            PendingIntent itemPendingIntent = createWordTapIntent(word3, clipString, hanziType);
            lastMiniBtn = buildListItemViews(word3, pair.second, width, height, readingCount, buttonLayout, rendererFactory, phoneticType, itemPendingIntent);
            listCustomView.addView(R.id.notification_list_container, lastMiniBtn);
        }

        notifyBuilder.setCustomBigContentView(listCustomView);
        return notifyBuilder.build();
    }

    /**
     * Builds one mini-button. The word bitmap is hidden when rendering returns null, and tapping
     * the image opens that word through the given intent.
     */
    private RemoteViews buildListItemViews(Word word, String def, int width, int height, int readingCount, int layoutId,
            SyllableRendererFactory rendererFactory, PhoneticType phoneticType, PendingIntent tapIntent) {
        Bitmap bitmap = computeImageLayout(readingCount, width, height, 0, rendererFactory)
                .renderBitmapWithBackground(word, getNotificationTextColor());
        RemoteViews itemView = new RemoteViews(getPackageName(), layoutId);
        if (bitmap == null) {
            itemView.setViewVisibility(R.id.notification_image, View.GONE);
        } else {
            itemView.setImageViewBitmap(R.id.notification_image, bitmap);
        }
        itemView.setOnClickPendingIntent(R.id.notification_image, tapIntent);
        itemView.setTextViewText(R.id.notification_reading, PhoneticUtils.toText(word.getPhonetic(), phoneticType));
        itemView.setTextViewText(R.id.notification_contenttext, def);
        return itemView;
    }

    // region Star-related
    private PendingIntent createAudioIntent(Word word) {
        // Tapping plays the word's audio through AudioService rather than opening any screen.
        return AudioService.createPendingIntent(word, this);
    }

    /**
     * The flag is the word's current starred state. It chooses the filled or outline icon, and
     * createStarIntent turns it into the opposite action, so a tap toggles the star.
     */
    private void setStarButton(Word word, boolean newStarredState, RemoteViews customView) {
        // Set button image
        int imageId;
        if (newStarredState) {
            imageId = R.drawable.ic_star;
        } else {
            imageId = R.drawable.ic_star_border;
        }
        customView.setImageViewResource(R.id.toggle, imageId);

        // Set launch intent
        PendingIntent starPendingIntent = createStarIntent(word, newStarredState, this);
        customView.setOnClickPendingIntent(R.id.toggle, starPendingIntent);
    }
    // endregion

    public static boolean buildLegacyBuilderPath(Context context) {
        // Above API level 25, users without the unlocked feature always get the standard-style
        // notifications. Otherwise the force-old-style preference decides, and it defaults to true
        // below API 24.
        if (Build.VERSION.SDK_INT > 25 && !UserPreferences.getInstance(context).isFeatureUnlocked()) {
            return false;
        }
        return isForceOldStyle(context);
    }

    public static boolean isForceOldStyle(Context context) {
        return readForceOldStyle(getPrefs(context));
    }

    /**
     * @return True if preference updated, false if already set.
     */
    public static boolean setButtonBarEnabled(boolean enabled, Context context) {
        // Returns false when the effective value, including the default, already equals the
        // request, and nothing is written in that case.
        return writeButtonBarEnabled(enabled, getPrefs(context));
    }

    public static boolean isButtonBarEnabled(Context context) {
        return readButtonBarEnabled(getPrefs(context));
    }

    public static boolean isBoldPhonetic(Context context) {
        // Defaults to bold unless AppUtils reports a small screen.
        return readBoldPhonetic(getPrefs(context), context);
    }

    /**
     * @return True if a service instance exists and is running in the foreground.
     */
    public static boolean isRunningInstance() {
        // The weak reference can outlive the service's foreground state, so the service must also
        // report being in the foreground.
        AppForegroundService service = instance.get();
        if (service == null) {
            return false;
        }
        return service.isForeground();
    }

    /**
     * Marks clipboard monitoring as seen by the user.
     *
     * @return True if it had been seen before, or if the trigger type is not manual.
     */
    public static boolean initClipboardPrefs(Context context) {
        // Marks the flag as a side effect. Only the first call with the flag unset and a MANUAL
        // trigger returns false, so the enable prompt can appear at most once. onCreate also calls
        // this, so running the service once suppresses the prompt.
        SharedPreferences prefs = getPrefs(context);
        boolean alreadyActivated = prefs.getBoolean(
                PREF_NAME_CLIPBOARD_MONITORING_EVER_BEEN_ON, false);
        if (alreadyActivated) {
            return true;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(
                PREF_NAME_CLIPBOARD_MONITORING_EVER_BEEN_ON, true);
        editor.apply();

        // A SYSTEM trigger counts as already enabled, so no prompt is offered.
        return readTriggerType(prefs) != TriggerType.MANUAL;
    }

    /**
     * Returns the new running state. A start uses START_SERVICE_MANUALLY, so the service enters
     * the foreground and reads the clipboard immediately, as startForegroundService requires.
     */
    public static boolean toggleService(Context context) {
        Intent intent = new Intent(context, AppForegroundService.class);

        boolean wasRunning = isRunningInstance();
        if (wasRunning) {
            context.stopService(intent);
        } else {
            intent.setAction(START_SERVICE_MANUALLY);
            ContextCompat.startForegroundService(context, intent);
        }
        return !wasRunning;
    }

    /**
     * SYSTEM lets startServiceIfTriggered start the service automatically. MANUAL, which is also
     * the default, leaves starting to the user.
     */
    public enum TriggerType {
        SYSTEM,
        MANUAL
    }

    /**
     * Shows a prompt offering clipboard monitoring, if there is Chinese text on the clipboard.
     *
     * @return True if the prompt was shown.
     */
    public static boolean maybePromptEnable(final Activity activity) {
        // Returns false without prompting when the lite edition is running and the pro edition is
        // installed, on restricted devices, when the clipboard has no Hanzi, or when
        // initClipboardPrefs says the prompt is no longer due.
        if (AppEdition.HANPING_CHINESE_DICT_LITE.isCurrentApp(activity)
                && AppEdition.HANPING_CHINESE_DICT_PRO.isInstalled(activity.getPackageManager())) {
            return false;
        }

        if (ChineseText.isRestrictedDevice()) {
            return false;
        }

        String clipboardText = AppUtils.getClipboardText(false, activity);
        if (!ChineseText.containsHanzi(clipboardText)) {
            return false;
        }

        // This call also sets the seen flag, so a prompt shown now is not shown again.
        if (initClipboardPrefs(activity)) {
            return false;
        }

        int textId = R.string.notification_service_startread_description;

        // The snackbar's action opens the enable dialog rather than starting the service directly.
        View.OnClickListener l = v -> showEnableDialog(activity, v);
        // -2: shown until dismissed
        AnnouncementHelper.showSnackbarWithAction(R.id.clipboard_reminder_layout,
                activity.getString(textId), -2, R.string.dismiss,
                l, activity);
        return true;
    }

    public static TriggerType getTriggerType(Context context) {
        return readTriggerType(getPrefs(context));
    }

    public static boolean setSystemTrigger(boolean newState, Context context) {
        // True maps to SYSTEM and false to MANUAL. The result tells whether the stored value
        // changed.
        return writeTriggerType(newState, getPrefs(context));
    }

    public static boolean isHeadsUpEnabled(Context context) {
        // Users without the unlocked feature always get heads-up. Only unlocked users can turn it
        // off, and their default is on except on restricted devices.
        if (UserPreferences.getInstance(context).isFeatureUnlocked()) {
            return readHeadsUpEnabled(getPrefs(context));
        }

        return true;
    }

    public static boolean setHeadsUpEnabled(boolean enabled, Context context) {
        return writeHeadsUpEnabled(enabled, getPrefs(context));
    }

    private static ContextPrefs getPrefs(Context context) {
        // Every preference read and write in this class goes through this single file.
        return ContextPrefs.get(
                SHARED_PREF_NAME, context);
    }

    /**
     * Explains the feature and offers to start it. The positive button starts the service manually
     * and the neutral button only closes the dialog.
     */
    private static void showEnableDialog(final Activity activity, View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setIcon(AppEdition.getDialogIcon(activity));
        builder.setTitle(R.string.notification_service_startread_description);
        builder.setMessage("Whenever you copy Hanzi into your clipboard, Hanping can show a notification giving the pronunciation and definition.");
        builder.setPositiveButton(R.string.notification_start, (dialog, which) -> onStartManuallyClicked(activity, dialog, which));
        builder.setNeutralButton(android.R.string.cancel, null);
        // The dismiss listener also runs after either button closes the dialog, so the
        // alternative-start hint is toasted in every case, including after starting.
        builder.setOnDismissListener(dialog -> onAlternativeHintDismissed(activity, dialog));
        builder.show();
    }

    private static void onStartManuallyClicked(Activity activity, DialogInterface dialog, int which) {
        // The same start path as toggleService, so the service enters the foreground and reads the
        // clipboard at once.
        Intent intent = new Intent(activity, AppForegroundService.class);
        intent.setAction(START_SERVICE_MANUALLY);
        ContextCompat.startForegroundService(activity, intent);
    }

    private static void onAlternativeHintDismissed(Activity activity, DialogInterface dialog) {
        String hint;
        // Below API 24 the hint points to the navigation drawer, and from API 24 to the Quick
        // Settings tile.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            hint = "Alternatively, start from Hanping navigation drawer";
        } else {
            hint = "Alternatively, start/stop using Quick Settings Tile";
        }
        Toaster.showToast(activity, hint);
    }

    /**
     * Parses the stored enum name. A value that TriggerType.valueOf rejects is reported, removed
     * from preferences and treated as MANUAL, and so is a missing value.
     */
    private static TriggerType readTriggerType(SharedPreferences prefs) {
        TriggerType triggerType = null;
        String triggerTypeName = prefs.getString(
                PREF_NAME_TRIGGER_TYPE, null);
        if (triggerTypeName != null) {
            try {
                triggerType = TriggerType.valueOf(triggerTypeName);
            } catch (Throwable t) {
                AnalyticsFacade.reportError("appForegroundServiceTriggerTypePrefError", t, triggerTypeName);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(PREF_NAME_TRIGGER_TYPE);
                editor.apply();
            }
        }
        if (triggerType == null) {
            triggerType = TriggerType.MANUAL;
        }
        return triggerType;
    }

    private static boolean readButtonBarEnabled(SharedPreferences prefs) {
        // On by default only below API level 24
        return prefs.getBoolean(PREF_NAME_BUTTON_BAR_ENABLED, Build.VERSION.SDK_INT < Build.VERSION_CODES.N);
    }

    private static boolean readBoldPhonetic(SharedPreferences prefs, Context context) {
        // The default depends on the current screen size, so an unset preference can read
        // differently on different devices.
        return prefs.getBoolean(
                PREF_NAME_BOLD_PHONETIC, !AppUtils.isSmallScreen(context));
    }

    private static boolean readForceOldStyle(SharedPreferences prefs) {
        // Defaults to true below API 24, which makes buildLegacyBuilderPath choose the custom
        // RemoteViews layouts there unless the user changes it.
        return prefs.getBoolean(
                PREF_NAME_FORCE_OLD_STYLE, Build.VERSION.SDK_INT < Build.VERSION_CODES.N);
    }

    private static boolean writeButtonBarEnabled(boolean newState, SharedPreferences prefs) {
        // Compares against the effective value, including the default, so requesting the current
        // default writes nothing and the value stays unset and default-driven.
        if (readButtonBarEnabled(prefs) == newState) {
            return false;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(
                PREF_NAME_BUTTON_BAR_ENABLED, newState);
        editor.apply();

        return true;
    }

    /**
     * @return True if preference updated, false if already set.
     */
    public static boolean setBoldPhonetic(boolean newState, Context context) {
        return writeBoldPhonetic(newState, getPrefs(context), context);
    }

    /**
     * @return True if preference updated, false if already set.
     */
    private static boolean writeBoldPhonetic(boolean newState, SharedPreferences prefs, Context context) {
        // Because the default depends on screen size, setting the current default leaves the key
        // unset, and a later screen-size change can still flip the effective value.
        if (readBoldPhonetic(prefs, context) == newState) {
            return false;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(
                PREF_NAME_BOLD_PHONETIC, newState);
        editor.apply();

        return true;
    }

    /**
     * @return True if preference updated, false if already set.
     */
    public static boolean setForceOldStyle(boolean newState, Context context) {
        return writeForceOldStyle(newState, getPrefs(context));
    }

    /**
     * @return True if preference updated, false if already set.
     */
    private static boolean writeForceOldStyle(boolean newState, SharedPreferences prefs) {
        // Same compare-then-write pattern, so the force-old-style key stays unset while requests
        // match the API-based default.
        if (readForceOldStyle(prefs) == newState) {
            return false;
        }

        FileLog.debug(TAG, "Setting force old style: " + newState);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(
                PREF_NAME_FORCE_OLD_STYLE, newState);
        editor.apply();

        return true;
    }

    private static boolean readHeadsUpEnabled(SharedPreferences prefs) {
        // Heads-up defaults to on except on restricted devices.
        return prefs.getBoolean(PREF_NAME_HEADS_UP, !ChineseText.isRestrictedDevice());
    }

    private static boolean writeHeadsUpEnabled(boolean newState, SharedPreferences prefs) {
        // Same compare-then-write pattern: false means nothing was written.
        if (readHeadsUpEnabled(prefs) == newState) {
            return false;
        }

        FileLog.debug(TAG, "Setting new heads-up: " + newState);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_NAME_HEADS_UP, newState);
        editor.apply();

        return true;
    }

    private static boolean writeTriggerType(boolean newState, SharedPreferences prefs) {
        TriggerType newTriggerType;
        if (newState) {
            newTriggerType = TriggerType.SYSTEM;
        } else {
            newTriggerType = TriggerType.MANUAL;
        }

        // Compares with readTriggerType, which maps a missing key to MANUAL, so disabling an unset
        // trigger writes nothing.
        if (newTriggerType == readTriggerType(prefs)) {
            return false;
        }

        FileLog.debug(TAG, "Setting new trigger type: " + newTriggerType);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(
                PREF_NAME_TRIGGER_TYPE, newTriggerType.name());
        editor.apply();

        return true;
    }

    private boolean isForeground() {
        // foregroundSinceMillis is -1 outside the foreground and a wall-clock time at or after
        // entry, so any value of 0 or more means the service is in the foreground.
        return foregroundSinceMillis >= 0L;
    }

    public static boolean startServiceIfTriggered(Context context) {
        // Only SYSTEM starts the service. The intent has no action, so onStartCommand enters the
        // foreground without reading the clipboard.
        TriggerType triggerType = getTriggerType(context);
        if (triggerType == TriggerType.MANUAL) {
            return false;
        }

        FileLog.info(TAG, "Starting foreground service");
        Intent serviceIntent = new Intent(context, AppForegroundService.class);
        ContextCompat.startForegroundService(context, serviceIntent);

        return true;
    }

    public static void broadcastSettingsChanged() {
        // Received only while a service instance exists, because settingsReceiver is registered in
        // onCreate and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(AppBase.getInstance()).sendBroadcast(
                new Intent("com.brisavik.intent.action.NOTIFICATION_SETTINGS_CHANGED"));
    }

    public static void updateServiceNotification(Context context) {
        // Reposts under SERVICE_NOTIFICATION_ID, replacing the foreground notification's content.
        // The ticker is left out on the pre-API-24 path.
        Notification notification = buildServiceNotification(true, context);
        context.getSystemService(NotificationManager.class).notify(SERVICE_NOTIFICATION_ID, notification);
    }

    private static PendingIntent createServiceIntent(String action, Context context) {
        // All service intents use request code 0. They stay distinct PendingIntents because
        // Intent.filterEquals compares their actions.
        Intent intent = new Intent(context, AppForegroundService.class);
        if (action != null) {
            intent.setAction(action);
        }
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the standard-style multi-entry notification: the top word forms the title and the
     * other entries fill an InboxStyle list limited to six lines.
     */
    private Notification buildInboxNotification(Word topWord, List<Pair<Word, String>> rest, PendingIntent wordTapIntent, boolean silent, ChinesePrefs prefs) {

        Pair<SpannableStringBuilder, CharSequence> wordPair = buildWordPair(topWord, prefs);
        SpannableStringBuilder clipHeader = wordPair.first;
        CharSequence clipReading = wordPair.second;

        NotificationCompat.Builder notifyBuilder = buildExpandableBuilder(clipHeader, clipReading, topWord, null, wordTapIntent, silent, this);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        notifyBuilder.setStyle(inboxStyle);

        int count = rest.size();
        // For example, 2 entries get a reading line, leaving 5 lines; at two lines each, both fit
        // and 1 line stays unused. With 3 entries there is no reading line, so 6 lines hold 3 × 2.
        // With 5 entries, the reading line plus 5 single lines fill 6. With 7 entries, only 6
        // single lines fit and the seventh is dropped.
        int sparePageLines = 6;

        // The reading gets its own line only for some list sizes
        if (count < 6 && count != 3 && !TextHelper.isEmpty(clipReading)) {
            inboxStyle.addLine(clipReading);
            sparePageLines = 5;
        }

        // Two lines for each, if only 3 or less in list
        int spaceAdjustment = count > 3 ? 1 : 2;

        // The loop stops as soon as the spare lines cannot fit another entry at the current lines
        // per entry.
        for (int i = 0; i < rest.size() && sparePageLines >= spaceAdjustment; i++) {
            Pair<Word, String> pair = rest.get(i);
            SpannableStringBuilder recStr = buildWordText(pair.first, prefs);
            recStr.insert(0, "• ");

            CharSequence def = pair.second;

            // With more than three entries, each takes one line with its definition appended after
            // the word.
            if (spaceAdjustment == 1) {
                if (!TextHelper.isEmpty(def)) {
                    recStr.append(' ').append(def);
                }
                inboxStyle.addLine(recStr);
                sparePageLines--;
                continue;
            }

            inboxStyle.addLine(recStr);
            sparePageLines--;

            if (!TextHelper.isEmpty(def)) {
                // The definition line starts with a transparent bullet, so it is indented to line
                // up under the word text of the line above.
                recStr = new SpannableStringBuilder("• ");
                recStr.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, recStr.length(), 0);
                recStr.append(def);
                inboxStyle.addLine(recStr);
                sparePageLines--;
            }
        }

        return notifyBuilder.build();
    }

    // region Build Methods
    private synchronized NotificationCompat.Builder buildExpandableBuilder(CharSequence reading, CharSequence def, Word word, String contentTitle, PendingIntent wordTapIntent, boolean silent, Context context) {
        // Shared by the single and inbox builders. It is synchronized because clipLookup is
        // fetched and then read here, and builds run both on the worker thread and from the
        // settings receiver and content observer.
        NotificationCompat.Builder notifyBuilder = NotificationBuilders.createMessageBuilder(!silent && isHeadsUpEnabled(context), this)
                .setSmallIcon(R.drawable.ic_content_paste)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setLocalOnly(false)
                .setAutoCancel(true)
                .setContentIntent(wordTapIntent)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET);

        // The ticker is set only when a content title is given. The inbox path passes null.
        if (!TextHelper.isEmpty(contentTitle)) {
            notifyBuilder.setTicker(contentTitle);
        }

        // Loads the star state, taggings and notes for this word into the shared query. The reads
        // below depend on this call.
        this.clipLookup.fetchForWord(word);

        // Define the collapsed content: core taggings (bold), custom taggings, notes (italic)
        SpannableStringBuilder bullets = new SpannableStringBuilder();
        // At most one core tagging is taken, and only it is made bold, because the span is set
        // before custom taggings are appended.
        appendJoined(1, bullets, this.clipLookup.getCoreTaggings());
        if (bullets.length() > 0) {
            bullets.setSpan(new StyleSpan(Typeface.BOLD), 0, bullets.length(), 0);
        }
        // A negative maximum adds every custom tagging, joined by bullets.
        appendJoined(-1, bullets, this.clipLookup.getCustomTaggings());

        // Now append notes
        String notes = this.clipLookup.getNotes();
        // Notes follow after a bullet and are set in italics from their start offset to the end.
        if (!TextHelper.isEmpty(notes)) {
            if (bullets.length() > 0) {
                bullets.append(" • ");
            }

            int noteStart = bullets.length();
            bullets.append(notes);
            bullets.setSpan(new StyleSpan(Typeface.ITALIC), noteStart, bullets.length(), 0);
        }

        // If still empty, show a prompt to apply tags
        notifyBuilder.setSubText(TextHelper.isEmpty(bullets)
                ? "<" + getString(contentTitle == null ? R.string.notification_apply_tag : R.string.notification_apply_tags_l) + ">"
                : bullets);

        // A null star state from the query adds only the pronounce action.
        addStarActions(word, this.clipLookup.getStarred(), notifyBuilder);

        // The same heads-up test is passed to createMessageBuilder above, so the priority and the
        // builder's heads-up setting agree.
        if (!silent && isHeadsUpEnabled(context)) {
            notifyBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notifyBuilder.setVibrate(NotificationHelper.NO_VIBRATE);
        } else {
            notifyBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        // Title and text come from the caller: header and definition in the single path, header
        // and reading in the inbox path.
        notifyBuilder.setContentTitle(reading);
        notifyBuilder.setContentText(def);
        return notifyBuilder;
    }

    /**
     * Wraps a custom layout in a message notification. A non-heads-up notification gets minimum
     * priority; otherwise priority is high with NO_VIBRATE when heads-up is enabled, and default
     * when it is not.
     */
    private static NotificationCompat.Builder buildRemoteBuilder(RemoteViews customView, PendingIntent wordTapIntent, boolean headsUp, Context context) {
        NotificationCompat.Builder notifyBuilder = NotificationBuilders.createMessageBuilder(headsUp && isHeadsUpEnabled(context), context)
                .setContent(customView)
                .setContentIntent(wordTapIntent)
                .setSmallIcon(R.drawable.ic_content_paste)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET);

        notifyBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        notifyBuilder.setLocalOnly(false);

        if (!headsUp) {
            notifyBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        } else if (isHeadsUpEnabled(context)) {
            notifyBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notifyBuilder.setVibrate(NotificationHelper.NO_VIBRATE);
        } else {
            notifyBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }
        notifyBuilder.setAutoCancel(true);
        return notifyBuilder;
    }

    /**
     * Builds the custom single-word notification: a bitmap of up to four characters, the reading
     * as title, the definition as text, an audio tap on the layout and a star toggle when the star
     * state is known.
     */
    private Notification buildRemoteViewNotification(Word word, String def, boolean headsUp, PendingIntent wordTapIntent, ChinesePrefs prefs) {
        final ChinesePrefs.HanziType hanziType = prefs.getHanziType();
        final ToneColors colors = prefs.getColorScheme();
        final PhoneticType phoneticType = prefs.getPhoneticType();

        SyllableRendererFactory rendererFactory =
                new SyllableRendererFactory(hanziType, colors, null,
                        PhoneticType.NONE, prefs, UserPreferences.Theme.AUTO, this);

        int dimenPx = BitmapFiles.dpToPx(64, this);
        int iconWidth = dimenPx;
        int iconHeight = dimenPx;

        WordBitmapRenderer layout = computeImageLayout(Math.min(word.length(), 4), iconWidth, iconHeight, 0, rendererFactory);
        Bitmap topWordBitmap = layout.renderBitmapWithBackground(word, getNotificationTextColor());

        String reading = PhoneticUtils.toText(word.getPhonetic(), phoneticType);
        // The definition fills the layout's content-text field.
        final String contentTitle = def;

        PendingIntent clickPendingIntent = createAudioIntent(word);
        RemoteViews customView = new RemoteViews(getPackageName(), R.layout.notification_service);
        setBackgroundTint(false, customView, this);
        customView.setImageViewBitmap(R.id.notification_image, topWordBitmap);
        customView.setTextViewText(R.id.notification_title, reading);
        customView.setTextViewText(R.id.notification_contenttext, contentTitle);
        customView.setOnClickPendingIntent(R.id.notification_layout, clickPendingIntent);

        // A null state means the star and tag data could not be read, so no star button is set and
        // the failure is logged.
        Boolean starred = this.starStore.isStarred(word);
        if (starred != null) {
            setStarButton(word, starred, customView);
        } else {
            FileLog.warning(TAG, "Unable to read starrings and taggings for: " + word);
        }

        return buildRemoteBuilder(customView, wordTapIntent, headsUp, this).build();
    }
    // endregion

    private static void setBackgroundTint(boolean isLowPriority, RemoteViews view, Context context) {
        // The low-priority service layout uses the lowest background colour, and the lookup
        // layouts use the normal notification background.
        int colorId;
        if (isLowPriority) {
            colorId = R.color.notification_background_lowest;
        } else {
            colorId = R.color.notification_background;
        }

        // RemoteViews can only call setter methods by name, so the colour is applied through
        // setBackgroundColor on the layout's root view.
        view.setInt(R.id.notification_view, "setBackgroundColor", ContextCompat.getColor(context, colorId));
    }

    /**
     * Starts a HandlerThread whose handler runs clipboard lookups off the main thread. A second
     * call keeps the existing thread.
     */
    private void setupWorkerHandler() {
        if (workerHandler != null) {
            FileLog.info(TAG, "Foreground handler already setup");
            return;
        }

        HandlerThread handlerThread = new HandlerThread("hanpingForegroundServiceHandler");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper()) {
            /**
             * Stops the service when it is not in the foreground and no work is queued.
             */
            private void stopSelfIfIdle() {
                // Runs on the main thread, after the worker has finished. Stopping only when not
                // in the foreground and with no queued text lets one-shot READ_CLIPBOARD requests
                // finish before the service ends.
                if (!isForeground() && !hasMessages(MSG_PROCESS_TEXT)) {
                    FileLog.debug(TAG, "Stopping self because no more messages");
                    stopSelf();
                }
            }

            @Override
            public void handleMessage(Message msg) {
                // Teardown sets the field to null, so messages still being delivered after
                // onDestroy are ignored instead of building notifications.
                if (workerHandler == null) {
                    // Worker has been torn down
                    return;
                }

                int n = msg.what;
                if (n != MSG_PROCESS_TEXT) {
                    FileLog.warning(TAG, "Unknown msg.what: " + n);
                    return;
                }
                String text = (String) msg.obj;
                // arg1 carries the silent flag set by postClipboardText, 1 for silent and 0
                // otherwise.
                boolean silent = msg.arg1 > 0;
                // Any failure while building is logged, so one bad clip does not end the worker
                // thread.
                try {
                    notifyClipboardText(text, silent);
                } catch (Exception e) {
                    FileLog.errorWithException(TAG, "Failed to handle clipboard text: " + text, e);
                }

                // The check is repeated on the main thread, because the foreground state can
                // change before the posted task runs.
                if (!isForeground() && !hasMessages(MSG_PROCESS_TEXT)) {
                    // Re-check on the main thread before stopping
                    AppUtils.getMainHandler().post(this::stopSelfIfIdle);
                }
            }
        };
    }

    private void tearDownWorkerHandler() {
        // Copies the field to a local first, so the null check and the quit act on the same
        // handler.
        Handler handler = this.workerHandler;
        if (handler == null) {
            FileLog.info(TAG, "Background handler already torn down");
            return;
        }
        // Quitting the looper ends the HandlerThread, and clearing the field makes any late
        // messages be ignored.
        AppUtils.quitLooper(handler.getLooper());
        workerHandler = null;
    }

    /**
     * Runs on the worker thread. It posts or cancels the lookup notification, and after posting it
     * watches the shown word for changes.
     */
    private void notifyClipboardText(String text, boolean silent) {
        Notification notif = buildClipboardNotification(text, silent);
        if (notif == null) {
            cancelNotification();
            return;
        }

        NotificationManager notifyMgr = getSystemService(NotificationManager.class);
        notifyMgr.notify(CLIPBOARD_NOTIFICATION_ID, notif);

        // The observer is re-registered on each post, because the shown word, and with it the
        // watched URI, may have changed.
        registerClipObserver();
    }

    // region Star/Lookup
    private static PendingIntent createStarIntent(Word word, boolean isStarred, Context context) {
        // The action is the opposite of the current state, so a starred word gets UNSTAR_ACTION.
        // Each word's URI is set as intent data, which makes PendingIntents for different words
        // distinct.
        Intent toggleIntent = new Intent(context, AppForegroundService.class);
        toggleIntent.setAction(isStarred ? UNSTAR_ACTION : STAR_ACTION);
        Uri uri = WordUris.toUri(word);
        toggleIntent.setData(uri);
        // One request code serves every star intent. The action and data keep intents for
        // different words and states apart.
        int requestCode = 2342;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getService(context, requestCode, toggleIntent, flags);
    }

    /**
     * Opens the custom-tag selection for the word in a new task, as needed when an activity is
     * started from a notification. FLAG_CANCEL_CURRENT replaces any earlier intent under code 513.
     */
    private static PendingIntent createOpenWordIntent(Word word, Context context) {
        Intent openIntent = TagUtils.selectCustomTagsIntent(word, true, context.getPackageName());
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, 513, openIntent, flags);
    }

    private void addStarActions(Word word, @Nullable Boolean starred, NotificationCompat.Builder notifyBuilder) {
        // The pronounce action is always added. The star toggle and tag actions follow only when
        // the star state could be read.
        notifyBuilder.addAction(R.drawable.ic_icon_speak, getString(R.string.pronounce), createAudioIntent(word));

        if (starred == null) {
            return;
        }

        PendingIntent createStarIntent = createStarIntent(word, starred, this);
        if (starred) {
            notifyBuilder.addAction(R.drawable.ic_star, getString(R.string.starred_word_prompt), createStarIntent);
        } else {
            notifyBuilder.addAction(R.drawable.ic_star_border, getString(R.string.not_starred_word_prompt), createStarIntent);
        }

        PendingIntent tagIntent = createOpenWordIntent(word, this);
        notifyBuilder.addAction(R.drawable.ic_share_white_24dp, getString(R.string.tag_word_prompt), tagIntent);
    }

    /**
     * Refresh the clipboard notification (tags/stars/notes) from the last snapshot.
     */
    private void updateNotification(boolean silent) {
        // Rebuilds from the stored snapshot rather than the clipboard. Without a snapshot it
        // cancels the notification and stops observing.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        ClipboardSnapshot snapshot = this.pendingClip;
        if (snapshot == null) {
            notificationManager.cancel(CLIPBOARD_NOTIFICATION_ID);
            unregisterClipObserver();
            return;
        }

        // Builds from the snapshot's own text and pairs and does not replace the snapshot.
        Notification notif = buildClipNotification(snapshot.text, snapshot.pairs, silent);

        notificationManager.notify(CLIPBOARD_NOTIFICATION_ID, notif);
        registerClipObserver();
    }

    /**
     * Unregisters first, so the observer never watches two words at once. It is synchronized with
     * unregisterClipObserver because calls come from the worker thread, observer callbacks and the
     * main thread.
     */
    private synchronized void registerClipObserver() {
        unregisterClipObserver();

        ContentResolver resolver = getContentResolver();
        ClipboardSnapshot snapshot = this.pendingClip;

        if (snapshot != null) {
            // Watch the shown word, so star and tag changes refresh the notification
            Uri event = this.starStore.wordUriFor(snapshot.getWord());
            // Descendant URIs are included, so changes under the word's URI also trigger a
            // refresh.
            resolver.registerContentObserver(event, true, clipboardObserver);
            clipboardObserverRegistered = true;
        }
    }

    private synchronized void unregisterClipObserver() {
        // The flag makes repeated unregister calls harmless, for example the ones from
        // cancelNotification and onDestroy.
        if (!clipboardObserverRegistered) {
            return;
        }
        getContentResolver().unregisterContentObserver(clipboardObserver);
        clipboardObserverRegistered = false;
    }

    /**
     * Appends the non-empty components, separated by bullets; a negative maximum means no limit.
     *
     * @return the number of entries added to output.
     */
    private static int appendJoined(int maxCount, SpannableStringBuilder output, @Nullable Iterable<String> components) {
        // For example, components ["a", "", "b", "c"] with max 2 append "a • b" to an empty output
        // and return 2. With a non-empty output, the first component is also preceded by " • ".
        int added = 0;
        if (components == null) {
            return 0;
        }
        for (String component : components) {
            if (TextHelper.isEmpty(component)) {
                continue;
            }
            if (output.length() > 0) {
                output.append(" • ");
            }
            output.append(component);
            added++;
            // A maximum of 0 still adds one component, because the check runs after each append.
            if (maxCount >= 0 && added >= maxCount) {
                break;
            }
        }
        return added;
    }

    private void stopClipListening() {
        // Clearing clipListening also switches the static service-notification text back to the
        // read-once description.
        if (!clipListening) {
            FileLog.info(TAG, "Clip listening already torn down");
            return;
        }
        clipListening = false;
        ClipboardManager manager = this.clipboardManager;
        if (manager != null) {
            manager.removePrimaryClipChangedListener(clipListener);
            // The manager is dropped, so a later registerClipListener fetches it again.
            this.clipboardManager = null;
        }
    }

    /**
     * Setup the listener, if we are first time in.
     * Do nothing if already set, for convenience.
     */
    private void registerClipListener() {
        // clipListening is static, so this check covers the whole process rather than only this
        // instance.
        if (clipListening) {
            FileLog.info(TAG, "Clip listening already setup");
            return;
        }

        clipListening = true;
        if (clipboardManager == null) {
            clipboardManager = getSystemService(ClipboardManager.class);
            if (clipboardManager == null) {
                throw new IllegalStateException("clip manager null");
            }
        }
        clipboardManager.addPrimaryClipChangedListener(clipListener);
    }
    // endregion

    private boolean postClipboardText(String text, boolean arg1) {
        // Non-Hanzi text cancels the current notification and returns false, so copying other text
        // clears the last lookup.
        if (!ChineseText.containsHanzi(text)) {
            cancelNotification();
            return false;
        }

        // Repeats of the same text within 500 ms of uptime are dropped but reported as handled.
        // This absorbs duplicate clipboard callbacks.
        if (AppUtils.equalsNullSafe(text, lastText)
                && SystemClock.uptimeMillis() - lastReadTimeMillis < 500L) {
            FileLog.debug(TAG, "ignoring readText request, because too soon since last one");
            return true;
        }

        lastText = text;
        lastReadTimeMillis = SystemClock.uptimeMillis();

        // The silent flag travels in arg1 and the text in obj. handleMessage reads them back in
        // the same form.
        Message msg = workerHandler.obtainMessage(MSG_PROCESS_TEXT, text);
        msg.arg1 = arg1 ? 1 : 0;
        workerHandler.sendMessage(msg);
        return true;
    }

    private void cancelNotification() {
        // Also clears the snapshot and the observer, so later settings or content changes do not
        // bring back a dismissed lookup.
        NotificationManager notifyMgr = getSystemService(NotificationManager.class);
        notifyMgr.cancel(CLIPBOARD_NOTIFICATION_ID);

        this.pendingClip = null;
        unregisterClipObserver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the empty binder, so a bound client gets only a connection and no methods.
        return binder;
    }

    @Override
    public void onCreate() {
        // Runs once per instance, before any onStartCommand. It sets up the state that every
        // action path uses.
        super.onCreate();

        // From Q on, the system limits clipboard access, so a warning toast is shown on every
        // creation.
        if (!isBeforeAndroidQ()) {
            Toaster.showToastWithDuration(this, "WARNING: Android Q does not allow Clipboard Monitoring, so this feature won't work properly", Toast.LENGTH_LONG);
        }

        // Published before setup finishes, so isRunningInstance can see this instance but still
        // reports false until it enters the foreground.
        instance = new WeakReference<>(this);

        starStore = DictHelper.create(this);
        // The shared query is built to fetch star state, core and custom taggings, and notes, all
        // of which buildExpandableBuilder reads.
        clipLookup = starStore.newQueryBuilder().withStarred().includeCoreTaggings().includeCustomTaggings().includeNotes().build();

        // Starting the service marks the feature as seen, so the enable prompt is not offered
        // afterwards.
        initClipboardPrefs(this);

        setupWorkerHandler();

        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter("com.brisavik.intent.action.NOTIFICATION_SETTINGS_CHANGED");
        broadcaster.registerReceiver(settingsReceiver, filter);
    }

    /**
     * Teardown runs in this order: notifications and observer, settings receiver, worker thread,
     * then foreground state and clipboard listener. The static instance is cleared only if it
     * still points to this object.
     */
    @Override
    public void onDestroy() {
        FileLog.debug(TAG, "onDestroy");

        // Every destruction shows an end-of-service toast, including after one-shot star or read
        // requests.
        Toaster.showResToast(this, R.string.notification_service_ended);

        cancelNotification();

        // Usually a no-op, because cancelNotification has already unregistered the observer.
        unregisterClipObserver();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsReceiver);

        // Quitting the worker's looper means queued clipboard messages are not processed.
        tearDownWorkerHandler();

        // Resetting foregroundSinceMillis first makes isForeground false for any late callbacks.
        // stopForeground(true) also removes the service notification.
        if (isForeground()) {
            FileLog.debug(TAG, "Stopping running in foreground");
            foregroundSinceMillis = -1L;
            stopForeground(true);
        }

        stopClipListening();

        // A newer instance may have replaced the reference. Clearing it only when it still points
        // here avoids hiding that instance.
        AppForegroundService backreference = instance.get();
        if (backreference != this) {
            FileLog.warning(TAG, "unexpected active service: " + backreference);
        } else {
            // Set back to null, so there is no current instance
            instance = new WeakReference<>(null);
        }

        super.onDestroy();
    }

    /**
     * Dispatches on the intent action. Star, unstar, read and stop do one job and stop the service
     * when it is not in the foreground; a manual start or a null or unknown action enters the
     * foreground. The return value asks the system to restart the service only while it is in the
     * foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FileLog.info(TAG, "Received start id " + startId + ": " + intent);

        AnalyticsFacade.trackServiceStart(getClass().getSimpleName(), intent == null ? null : intent.toString());

        String action;
        if (intent == null) {
            action = null;
        } else {
            action = intent.getAction();
        }
        // Stored before dispatch, so the service notification built in this call already sees the
        // current action.
        lastAction = action;

        // Resolves the word from the intent URI's language and entry keys. Only dictionary-backed
        // languages are handled; others are skipped without starring.
        if (STAR_ACTION.equals(action) || UNSTAR_ACTION.equals(action)) {
            FileLog.info(TAG, "Handling request to star word");
            Uri uri = intent.getData();

            if (uri != null) {
                Language language = Language.fromUri(uri);
                String[] keys = DictionaryUris.getEntryKeys(uri);

                Object fileInfo = language.getFileInfo();
                if (fileInfo instanceof Dictionary) {
                    Dictionary dict = (Dictionary) fileInfo;

                    Word word = dict.lookupEntry(keys);
                    if (STAR_ACTION.equals(action)) {
                        this.starStore.starWord(word);
                    } else {
                        this.starStore.unstarWord(word);
                    }
                }
            }
            // A one-shot request started outside the foreground ends here instead of leaving the
            // service running.
            if (!isForeground()) {
                stopSelf();
            }
        } else if (START_SERVICE_MANUALLY.equals(action)) {
            // Passing true also reads the clipboard immediately, so the user sees a lookup right
            // after starting.
            enterForeground(true);

            if (isBeforeAndroidQ()) {
                Toaster.showResToast(this, R.string.notification_service_description_auto);
            }
        } else if (STOP_SERVICE.equals(action)) {
            stopSelf();
        } else if (READ_CLIPBOARD.equals(action)) {
            // The text comes from the intent extra, not the clipboard. Non-Hanzi text is only
            // logged.
            String text = intent.getStringExtra("com.brisavik.intent.extra.TEXT");
            if (!postClipboardText(text, false)) {
                FileLog.info(TAG, "did not send msg to process text: " + text);
            }

            if (!isForeground()) {
                stopSelf();
            }
        } else if (READ_CLIPBOARD_SILENTLY.equals(action)) {
            // Reading silently is only allowed in the foreground. Otherwise the request is dropped
            // and the service stops.
            if (isForeground()) {
                readClipboardText(false, true);
            } else {
                FileLog.warning(TAG, "Not running in foreground, but reading clipboard silently...");
                stopSelf();
            }
        } else {
            // Covers system starts, restarts after being killed (null intent) and unknown actions,
            // none of which read the clipboard.
            enterForeground(false);
        }

        // START_STICKY only while in the foreground, so one-shot runs that have stopped are not
        // recreated.
        if (isForeground()) {
            return START_STICKY;
        } else {
            return START_NOT_STICKY;
        }
    }

    /**
     * @param triggeredByUser
     *      whether to read the clipboard straight away
     */
    private void enterForeground(boolean triggeredByUser) {
        // Idempotent: the listener and the foreground notification are set up only on the first
        // entry, while a user trigger reads the clipboard every time.
        if (!isForeground()) {
            FileLog.info(TAG, "Starting service in foreground");
            registerClipListener();
            Notification notification = buildServiceNotification(false, this);

            // The listener is registered before the service notification is built, so the
            // notification already shows auto mode.
            super.startForeground(SERVICE_NOTIFICATION_ID, notification);
            this.foregroundSinceMillis = System.currentTimeMillis();
        }

        // Passes notificationUpdate as false, so the read is not treated as a clipboard change and
        // is never made silent.
        if (triggeredByUser) {
            FileLog.debug(TAG, "startForegroundInternal:readClipboard");
            readClipboardText(false, false);
        }
    }

    /**
     * Reads the clipboard and forwards the text to postClipboardText. A null result becomes null
     * text, which makes postClipboardText cancel the notification.
     */
    private boolean readClipboardText(boolean notificationUpdate, boolean forceSilent) {
        Pair<String, String> pair = AppUtils.readClipboard(notificationUpdate, this);

        String text = pair == null ? null : pair.first;

        boolean arg1 = forceSilent;
        if (notificationUpdate) {
            String source = pair == null ? null : pair.second;

            // Only for listener-driven reads: a clip whose source label contains the lowercase
            // marker checked here is posted silently, so copying inside this app does not raise a
            // heads-up.
            if (source != null && source.toLowerCase(Locale.US).contains("hanping")) {
                FileLog.debug(TAG, "text copied, so raising notification silently");
                arg1 = true;
            }
        }
        return postClipboardText(text, arg1);
    }

    /**
     * Empty binder, returned by onBind.
     */
    private class LocalBinder extends Binder {

    }

    /**
     * Immutable record of the text and lookup results last shown. It is set only from a non-empty
     * list, so getWord can safely read the first pair.
     */
    private static class ClipboardSnapshot {
        private final String text;
        private final List<Pair<Word, String>> pairs;

        private ClipboardSnapshot(String text, List<Pair<Word, String>> pairs) {
            this.text = text;
            this.pairs = pairs;
        }

        /**
         * The first pair is the top word shown, and its URI is the one clipboardObserver watches.
         */
        private Word getWord() {
            return this.pairs.get(0).first;
        }
    }
}
