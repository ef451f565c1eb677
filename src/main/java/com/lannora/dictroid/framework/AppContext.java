/*
 * Keeps one process-wide instance that owns the loaded per-language AnkiCollection contexts, their
 * lifecycle, and the query plans and result views built over them. Callers bind to AppService and
 * then queue numbered requests on a LifecycleHandler that runs on its own looper thread; there
 * setUp opens storage, the dictionary manager and receivers, and the default and available
 * languages are loaded into a map sorted with the default language first. Results go back through
 * SetupCallback to an InstallHost, or a blocked caller in awaitLangContext is woken by notifying a
 * token object. The same instance records the foreground activity weakly, schedules backups, shows
 * install toasts, and chooses which startup message to show. The lifecycle state, the language map
 * and the static instance are shared by the lifecycle thread, the main thread and callers.
 */
package com.lannora.dictroid.framework;

import search.BaseQuery;

import search.SearchQuery;

import search.Tag;

import app.plugin.AddOn;

import app.plugin.Plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lannora.dictroid.dict.DictPlugin;
import com.lannora.dictroid.lang.zh.widget.StackWidgetProvider;
import com.lannora.dictroid.ui.SingleViewAdapter;
import com.lannora.dictroid.ui.AnnouncementHelper;
import com.lannora.dictroid.ui.SingleLayoutAdapter;
import com.lannora.dictroid.ui.SearchResultsHost;
import com.lannora.dictroid.ui.UiViewUtils;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.HandlerDispatcher;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.RatePrompter;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.LanguagePreferences;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppStoreLauncher;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.BackupSource;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.Toaster;
import com.google.android.material.snackbar.Snackbar;

import billing.iab.MessageSource;

import billing.iab.BillingHelperBase;

import anki.hanping.AnkiIntegration;

import app.core.ChinesePrefs;

import app.core.AppBase;

import app.core.DictionarySource;

import app.dict.DictPluginEntry;

import app.dict.DictInstallReceiver;

import app.analytics.AnalyticsFacade;

import app.tags.TagManager;

import app.tags.CoreVocab;

import app.tags.UserWordStore;

import app.search.AnkiCollection;

import app.stream.EntryStream;

import app.stream.EmptyStream;

import app.stream.SearchEntryStream;

import app.results.ResultListAdapter;

import app.results.ResultsAdapter;

import app.results.EmptyAwareAdapter;

import app.results.PromoResultAdapter;

import app.export.VocabFileList;

import search.QueryPlan;

import search.EmptyQueryPlan;

import app.stream.QueryState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registered as a RatePrompter listener only while the lifecycle state is ALIVE, so onFlagsChanged
 * arrives only between a successful setUp and the next tearDown.
 */
public class AppContext implements RatePrompter.StateListener {

    /**
     * Reads the static instance once into a local so the null check and the field read use the
     * same object; returns null until getInstance has created the instance, and never creates it.
     */
    public static BillingHelperBase getDictManager() {
        final AppContext appContext = AppContext.instance;
        return appContext == null ? null : appContext.dictionaryManager;
    }

    /**
     * Unlike getInstance, this never creates the instance and returns null before the first
     * getInstance call.
     */
    public static AppContext getCurrent() {
        return instance;
    }

    /**
     * Written only by getInstance under the AppService.class lock; the static accessors read it
     * without that lock and treat null as "not created yet".
     */
    @SuppressWarnings({"StaticNonFinalField", "StaticVariableMayNotBeInitialized"})
    static AppContext instance;

    /**
     * Cached icon resource id where 0 means unset, which makes getAppIconId read the icon from the
     * application info instead. The constructor sets it from the edition, and checkUpdateAvailable
     * later resets it to the lite edition's icon.
     */
    private static int appIconRes;
    /**
     * Makes onLowMemory send the analytics event only once per process; later calls only log a
     * warning.
     */
    private static boolean lowMemoryReported;
    /**
     * Once showStartupMessage gets past its RatePrompter check it sets this, and every later call
     * in the process returns false at once.
     */
    private static boolean startupChecksDone;
    private static final String TAG = "AppContext";

    /**
     * Becomes true once AppBase.handleBillingResult reports that it handled a flag change; after
     * that checkUpdateAvailable stops before reaching AppBase again for this instance.
     */
    private boolean moveToSdShown = false;
    /**
     * Three states: null until the first setUp, which stores the negation of
     * RatePrompter.isEnabled; setUp sets it only while it is still null, so later setUps keep the
     * first value.
     */
    private static Boolean moveToSdPending;
    /**
     * Starts as the pro-app check in the constructor and is cleared by checkUpdateAvailable once a
     * non-zero message id gets past its pro-app check.
     */
    private boolean sdMoveAvailable;

    /**
     * Changed only through setState, which also clears lastError and registers or removes the
     * RatePrompter listener.
     */
    private LifecycleState state = LifecycleState.DORMANT;

    /**
     * setUp moves DORMANT to SET_UP to ALIVE; tearDown moves any other state through TEAR_DOWN and
     * always ends in DORMANT.
     */
    public enum LifecycleState {
        DORMANT, SET_UP, ALIVE, TEAR_DOWN
    }

    /**
     * Stores the activity behind a WeakReference, so this instance does not keep it alive; null
     * clears it. Returns false only when no instance exists yet. Passing the activity that is
     * already stored returns true without checking RatePrompter again; a new non-null activity
     * with non-zero RatePrompter flags is passed to checkUpdateAvailable together with the
     * matching message resource.
     */
    public static boolean setActivity(Activity activity) {
        AppContext appContext = AppContext.instance;
        if (appContext == null) {
            return false;
        }
        // Same lock as getActivity, so a reader sees either the old or the new reference and never
        // a half-finished swap.
        synchronized (AppContext.class) {
            final Reference<Activity> currentActivityRef = appContext.activityRef;
            if (currentActivityRef != null && currentActivityRef.get() == activity) {
                return true;
            }
            appContext.activityRef =
                    activity == null ? null : new WeakReference<>(activity);
        }
        // The flag check runs outside the lock; checkUpdateAvailable can show UI and must not hold
        // the class lock meanwhile.
        if (activity != null) {
            int nonDefaultState =
                    RatePrompter.getInstance(activity).getFlags();
            if (nonDefaultState != 0) {
                appContext.checkUpdateAvailable(
                        nonDefaultState,
                        RatePrompter.toMessageResource(nonDefaultState),
                        activity);

            }
        }
        return true;
    }

    /**
     * Creates the instance if needed but only looks up the map; a language that has not been
     * loaded yet gives null, and this never queues a load request.
     */
    public static AnkiCollection getLangContext(Language langCode, Context context) {
        AppContext appContext = AppContext.getInstance(context);
        return appContext == null ? null : appContext.langContexts.get(langCode);
    }

    /**
     * The loaded language context, or null when that language is not loaded.
     */
    public static AnkiCollection openDict(Language langCode, Context context) {
        return getLangContext(langCode, context);
    }

    /**
     * The language comes from the context's package through Language.forPackage; when that gives
     * null, null is returned before the instance is touched.
     */
    static AnkiCollection getLangContextFor(Context context) {
        final Language langCode = Language.forPackage(context);
        if (langCode == null) {
            return null;
        }
        return getLangContext(langCode, context);
    }

    /**
     * Double-checked creation under the AppService.class lock. On the main thread the instance is
     * built directly. Elsewhere creation is posted to the main handler and this thread waits on
     * the AppService.class monitor; wait releases that lock so the posted runnable can take it,
     * store the instance and notifyAll. If a different application context is passed later, only a
     * warning is logged and the existing instance is returned.
     */
    @SuppressWarnings("ConstantConditions")
    public static AppContext getInstance(Context context) {
        final Context appContext = AppUtils.getApplicationContextSafe(context);
        if (AppContext.instance == null) {
            synchronized (AppService.class) {
                if (AppContext.instance == null) {
                    if (AppUtils.isMainThread()) {
                        AppContext.instance = create(appContext);
                    } else {
                        AtomicReference<AppContext> ref =
                                new AtomicReference<>();
                        AppUtils.getMainHandler().post(new Runnable() {
                            public void run() {
                                synchronized (AppService.class) {
                                    AppContext ctx = AppContext.instance;
                                    if (ctx == null) {
                                        ctx = create(appContext);
                                        AppContext.instance = ctx;
                                    }
                                    ref.set(ctx);
                                    AppService.class.notifyAll();
                                }
                            }
                        });
                        // Loops until the runnable has set the reference, so spurious wakeups and
                        // swallowed interrupts just go back to waiting; an interrupt never ends
                        // the wait early.
                        while (ref.get() == null) {
                            try {
                                AppService.class.wait();
                            } catch (InterruptedException e1) {
                                // swallow
                            }
                        }
                        AppContext.instance = ref.get();
                    }
                }
            }
        }
        // Identity comparison of application contexts; a mismatch is logged but never replaces the
        // instance.
        if (AppContext.instance.context != appContext) {
            AppLog.warning(TAG,
                    "Existing appContext has a different applicationContext to the new one: " +
                            context);
        }
        return AppContext.instance;
    }

    /**
     * Construction has to happen on the main thread and throws IllegalStateException anywhere
     * else; getInstance meets this by posting to the main handler when it runs on another thread.
     */
    private static AppContext create(Context context) {
        if (!AppUtils.isMainThread()) {
            throw new IllegalStateException(
                    "This method must be called from the main thread");
        }
        final AppPreferences preferences =
                AppPreferences.getInstance(context);
        final AppStoreLauncher distribution =
                AppStoreLauncher.getInstance(context);
        return new AppContext(context, preferences, distribution);
    }

    /**
     * Adapts the HandlerDispatcher events to an InstallHost. The casts match what handleRequest
     * posts: a Throwable through post and an AppContext array through postAll. On success the host
     * receives the context together with the binding token and becomes its owner; on failure the
     * token is run first, which releases the service binding, and only then is the message shown.
     */
    private static SetupCallback createCallback(
            final InstallHost host, final Callback token) {
        return new SetupCallback() {

            @Override
            protected void onEvent(Object evt) {
                onFailure((Throwable) evt);
            }

            @Override
            protected void onEvents(Object[] evts) {
                onSuccess((AppContext[]) evts);
            }

            protected void onSuccess(AppContext... appContexts) {
                // With no host a success has nobody to hand the context to, so it is dropped and
                // the token is not run here.
                if (host == null) {
                    return;
                }

                final AppContext appContext = appContexts[0];
                // A null first element is turned into a failure so that the token still runs and
                // the host still hears about it.
                if (appContext == null) {
                    onFailure(new IllegalStateException(
                            "onSuccess() called but appContext null"));
                    return;
                }
                host.tryHandle(appContext, token);
            }

            protected void onFailure(Throwable thr) {
                if (token != null) {
                    try {
                        token.run();
                    } catch (Throwable t) {
                        AppLog.errorWithException(TAG, "Failed to unbind", t);
                    }
                }

                if (host != null) {
                    String msg = thr.getMessage();
                    // Falls back to the exception's simple class name, so a NullPointerException
                    // without a message shows as "NullPointerException" rather than an empty
                    // message.
                    if (TextHelper.isBlank(msg)) {
                        msg = thr.getClass()
                                .getSimpleName();
                    }
                    host.showMessage(msg);
                }
            }
        };
    }

    /**
     * Null removes the key, so getListLang falls back to defaultLang; a language is stored by its
     * lower-case name, and apply writes asynchronously.
     */
    public void setLangForLists(Language lang) {
        final SharedPreferences.Editor editor = preferences.edit();
        if (lang == null) {
            editor.remove("#prefLangForLists");
        } else {
            editor.putString("#prefLangForLists",
                    lang.getLowerName());
        }
        editor.apply();
    }

    /**
     * Returns true in every case; the file is deleted only when it is not null, and the exception
     * and context do not change the outcome.
     */
    public static boolean deleteFileOnError(
            File file, Exception exception, Context context) {
        if (file == null) {
            return true;
        }
        FileUtils.deleteFile(file);
        return true;
    }

    /**
     * Delegates to deleteFileOnError, so it also deletes a non-null file and returns true.
     */
    public static boolean deleteCorruptDbFile(File file, Exception exception, Context context) {
        return deleteFileOnError(file, exception, context);
    }

    /**
     * Same behaviour as deleteCorruptDbFile: delete when non-null and return true.
     */
    public static boolean handleDatabaseError(File file, Exception exception, Context context) {
        return deleteFileOnError(file, exception, context);
    }

    /**
     * Every setup, load and teardown request runs on this handler's own looper thread, one message
     * at a time in queue order, so these steps never overlap each other.
     */
    private final LifecycleHandler lifecycleHandler;

    /**
     * A handler on its own thread, handed out through getBackgroundHandler; nothing in this class
     * posts to it.
     */
    private final Handler backgroundHandler;

    static Boolean getMoveToSdPending() {
        return moveToSdPending;
    }

    /**
     * Fits the dialog click signature; only the intent and the activity are used, and the start
     * goes through AppUtils.startActivitySafely.
     */
    private static void launchIntent(
            Intent intent, Activity activity, DialogInterface dialogInterface,
            int i) {
        AppUtils.startActivitySafely(intent, activity);
    }

    /**
     * setUp registers this receiver through LanguagePreferences and tearDown unregisters it. On
     * each broadcast it refreshes the stack widget and calls AnkiIntegration.isWordKnown; any
     * Throwable is caught and logged, so a failure never escapes onReceive.
     */
    private final BroadcastReceiver widgetUpdateReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        StackWidgetProvider.refresh(false, context);
                        AnkiIntegration.isWordKnown(
                                ChinesePrefs.getInstance(context), context);
                    } catch (Throwable t) {
                        AppLog.errorWithException(TAG,
                                "Unable to update widgets",
                                t);
                    }
                }
            };

    /**
     * The application context, not an activity; getInstance compares it by identity to warn about
     * a second, different application context.
     */
    public final Context context;

    public final AppPreferences preferences;

    /**
     * Uses the cached appIconRes when it is non-zero. Otherwise it reads the icon from the app's
     * own ApplicationInfo on every call, without caching it, and returns 0 when that info is
     * unavailable.
     */
    public static int getAppIconId(Context context) {
        if (appIconRes == 0) {
            ApplicationInfo appInfo = AppUtils.getOwnApplicationInfo(false, context);
            return appInfo == null ? 0 : appInfo.icon;
        } else {
            return appIconRes;
        }
    }

    public static int getAppIcon(Context context) {
        return getAppIconId(context);
    }

    /**
     * Asks the current edition whether its plugin is installed in this context's storage.
     */
    public static boolean isPluginInstalled(Context context) {
        return AppBase.getInstance()
                .getEdition()
                .isPluginInstalled(StorageManager.getInstance(context));
    }

    /**
     * Returns whether the core vocab plugin from AppBase is installed in storage; false when there
     * is no such plugin.
     */
    public static boolean hasAnyDict(Context context) {
        final Plugin coreVocab =
                AppBase.getInstance().getCoreVocab();
        if (coreVocab == null) {
            return false;
        }
        return coreVocab.isInstalled(StorageManager.getInstance(context));
    }

    /**
     * The snackbar stays until dismissed; its action shares the backup using the context of the
     * view that was clicked.
     */
    private static void showBackupSnackbar(final BackupSource backup,
                                           View parent) {
        Snackbar snackbar = Snackbar.make(parent, 2131951836, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(2131952171, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backup.shareBackup(v.getContext());
            }
        });
        snackbar.show();
    }

    /**
     * Binds to AppService before waiting, so the service stays bound while the context is in use.
     * If no context arrives within timeoutMs the bind callback runs at once and null is returned.
     * Otherwise the returned handle's run() runs that same callback, so the binding lasts until
     * the caller runs the handle.
     */
    public static LangContextHandle requestLangContext(final Language langCode, final long timeoutMs, final Context context) {
        AppLog.debug(TAG, "requestLangContext: " + langCode + "...");
        Callback callback = AppService.bindAppService(context);
        AppContext appContext = getInstance(context);
        AnkiCollection langContext = appContext.awaitLangContext(langCode, timeoutMs);
        if (langContext != null) AppLog.debug(TAG, "...successfully got langContext: " + langCode);
        if (langContext == null) callback.run();
        return langContext == null ? null : new LangContextHandle(langContext, new AppServiceBinding() {
            @Override
            public void run() {
                callback.run();
            }
        });
    }

    /**
     * A Callback whose run() releases an AppService binding; LangContextHandle exposes it to
     * callers.
     */
    public interface AppServiceBinding extends Callback {

    }

    /**
     * Pairs a loaded language context with the binding that keeps the service bound; run() only
     * forwards to the binding.
     */
    public static class LangContextHandle implements AppServiceBinding {

        private final AnkiCollection langContext;

        @Override
        public void run() {
            binding.run();
        }

        private final AppServiceBinding binding;

        private LangContextHandle(AnkiCollection langContext, AppServiceBinding binding) {
            super();
            this.binding = binding;
            this.langContext = langContext;
        }

        public AnkiCollection getLangContextValue() {
            return langContext;
        }
    }

    /**
     * On a successful bind, queues a setup-only request (code 1) whose result reaches the host
     * through createCallback; if the bind fails, only the host message is shown and nothing is
     * queued.
     */
    public static void requestAppSetup(Context context, final InstallHost host) {
        AppService.bindOrFail(context, new AppService.FailureCallback() {
            @Override
            public void onBound(Callback token) {
                final SetupCallback initCallback = createCallback(host, token);
                AppContext appContext = getInstance(context);
                appContext.lifecycleHandler.sendSetupRequest(initCallback);
            }

            @Override
            public void onBindFailed() {
                host.showMessage("unable to bind to app service");
            }
        });
    }

    /**
     * Same as loadAllLangContexts: the host gets this AppContext once the default languages are
     * loaded.
     */
    public static void bind(Context context, final InstallHost host) {
        loadAllLangContexts(context, host);
    }

    /**
     * Queues code 2 without a langCode entry in the message data, which handleRequest treats as a
     * request to load the default and all available languages before it reports to the host.
     */
    public static void loadAllLangContexts(Context context, final InstallHost host) {
        AppService.bindOrFail(context, new AppService.FailureCallback() {

            @Override
            public void onBound(Callback token) {
                final SetupCallback initCallback = createCallback(host, token);
                AppContext appContext = getInstance(context);
                appContext.lifecycleHandler.sendDefaultRequest(initCallback);
            }

            @Override
            public void onBindFailed() {
                host.showMessage("unable to bind to app service");
            }
        });
    }

    /**
     * Runs setup first, then inside the wrapping host waits up to 2000 ms for the requested
     * language, which queues its own load request. Every failure path (no context, the inner host
     * declining, or an exception) runs the binding callback and returns false; only on success
     * does the inner host keep the callback.
     */
    public static void withLangContext(
            final Language langCode, Context context, final InstallHost host) {
        requestAppSetup(context, new InstallHost() {
            @Override
            public boolean tryHandle(Object obj, Callback callback) {
                final AppContext appContext = (AppContext) obj;
                final boolean success;

                try {
                    AnkiCollection langContext =
                            appContext.awaitLangContext(langCode, 2000);
                    if (langContext == null) {
                        if (callback != null) callback.run();
                        return false;
                    }
                    success = host.tryHandle(langContext, callback);
                    if (!success) {
                        if (callback != null) callback.run();
                        return false;
                    }
                } catch (Exception e1) {
                    if (callback != null) callback.run();
                    host.showMessage(e1.getMessage());
                    return false;
                }
                return true;
            }

            @Override
            public void showMessage(CharSequence message) {
                host.showMessage(message);
            }

            @Override
            public void reset() {
                host.reset();
            }
        });
    }

    /**
     * The edition found from the application context at construction; the constructor allows it to
     * be null and then skips the license helper.
     */
    public final AppEdition appPackage;

    public final AppStoreLauncher distribution;

    /**
     * The license helper from the edition, or null when there is no edition or it has none; every
     * use checks for null.
     */
    private final BillingHelperBase dictionaryManager;

    /**
     * Shows a toast only when products were installed; removals alone do nothing. A single product
     * with a known add-on title gets a toast naming it; any other case gets a toast with the
     * count, so two installed products give a count of 2. onQueryFailure returns false for every
     * failure.
     */
    private final BillingHelperBase.InventoryListener dictionaryListener =
            new BillingHelperBase.InventoryListener() {
        @Override
        public void onChanged(List productsInstalled,
                              List productsRemoved) {
            if (productsInstalled.isEmpty()) {
                return;
            }
            if (productsInstalled.size() == 1) {
                AddOn add_on =
                        AddOn.forProductName(
                                (String) productsInstalled.get(0));
                if (add_on != null) {
                    int titleMsgId =
                            add_on.getTitleMsgId(context);
                    if (titleMsgId != 0) {
                        String title = context.getString(titleMsgId);
                        Toaster.showResToast(context,
                                2131952479, title);
                        return;
                    }
                }
            }
            Toaster.showResToast(context, 2131952480, productsInstalled.size());
        }

        @Override
        public boolean onQueryFailure(MessageSource failure) {
            return false;
        }
    };

    /**
     * The main-thread handler. Backups are posted to it, and scheduleBackup also locks on it so
     * the remove and re-post happen together.
     */
    private final Handler handler;

    /**
     * Kept as one instance so removeCallbacks in scheduleBackup can cancel the pending post before
     * posting again.
     */
    private final Runnable backupRunnable = new Runnable() {
        public void run() {
            onBackupTimeout();
        }
    };

    /**
     * Collects the user vocab and core vocab of each loaded language; loadLangContext adds them
     * and tearDown removes them.
     */
    private final TagManager tracker;

    /**
     * Message of the most recent failure on the lifecycle thread; every setState call clears it.
     */
    private CharSequence lastError = null;

    /**
     * Held in memory only; setSearchLang changes it without saving, and savePrefSearchLang
     * persists it.
     */
    private Language searchLang;

    /**
     * Set only by setupDefaults when the default language and every available language have
     * loaded; setUp and tearDown reset it.
     */
    private boolean langContextsReady = false;

    /**
     * Writes happen under a lock on the map itself. Iteration order comes from the comparator
     * built in the constructor, so the default language always comes first.
     */
    private final SortedMap<Language, AnkiCollection> langContexts;

    /**
     * CMN for the build package, otherwise the language from AppBase.getDictionaryStore; the map's
     * comparator reads it at compare time.
     */
    private Language defaultLang;

    /**
     * Null for the build package, in which case setUp throws before the dictionary manager is
     * opened.
     */
    private final DictInstallReceiver globalDictManager;

    private WeakReference<Activity> activityRef = null;

    /**
     * Each transition clears lastError. Only ALIVE adds this instance as a RatePrompter listener;
     * every other state removes it, so flag callbacks stop as soon as teardown or a new setup
     * starts.
     */
    private void setState(LifecycleState state) {
        this.state = state;
        this.lastError = null;
        RatePrompter prompter = RatePrompter.getInstance(context);
        switch (state) {
            case ALIVE:
                prompter.addListener(this);
                break;
            default:
                prompter.removeListener(this);
        }
    }

    /**
     * Null when there is no instance, no activity has been recorded, or the activity has been
     * garbage-collected.
     */
    private static Activity getActivity() {
        AppContext appContext = AppContext.instance;
        if (appContext == null) {
            return null;
        }
        synchronized (AppContext.class) {
            final Reference<Activity> ref = appContext.activityRef;
            return ref == null ? null : ref.get();
        }
    }

    /**
     * Schedules a backup only when the backup status is BACKUP. Any pending backup is cancelled
     * and a new one posted 3000 ms later, so calls close together push the backup back: calls at 0
     * s and 2 s run one backup at about 5 s. Returns whether a backup was scheduled.
     */
    private boolean scheduleBackup() {
        BackupSource.BackupStatus backupInfo = BackupSource.getBackupStatus(context);
        if (backupInfo != BackupSource.BackupStatus.BACKUP) return false;
        synchronized (handler) {
            handler.removeCallbacks(backupRunnable);
            handler.postDelayed(backupRunnable, 3000);
            return true;
        }
    }

    /**
     * Runs on the main thread via the main handler; the logged time covers only the
     * backupInBackground call itself.
     */
    private void onBackupTimeout() {
        long start = SystemClock.uptimeMillis();
        BackupSource.backupInBackground(context, null);
        AppLog.debug(TAG, "Backup took " + (SystemClock.uptimeMillis() - start) + "ms");
    }

    /**
     * Reads the last saved user-data record before overwriting it with the current time and
     * tracker count. A backup starts only when there was no earlier record (count -1) and no local
     * backup exists, so a fresh setup with data already backed up does not start another backup.
     */
    private void backupOnSetup() {
        final Pair<Long, Integer> lastBackupInfo =
                BackupSource.getLastUserDataInfo(preferences);
        final int lastSavedCount = lastBackupInfo == null ? -1 : lastBackupInfo.second;
        final int starCount = tracker.getCount();
        BackupSource.saveLastUserData(System.currentTimeMillis(), starCount, preferences);
        if (lastSavedCount < 0 && BackupSource.getLocalBackup(true, context) == null) {
            BackupSource.backupInBackground(context, null);
        }
    }

    /**
     * The activity must be non-null. Non-pro apps and message id 0 return early. Otherwise this
     * clears sdMoveAvailable and resets the cached icon to the lite edition's icon, then, unless
     * AppBase has already handled a flag change or the activity is finishing, lets AppBase handle
     * the billing result.
     */
    private void checkUpdateAvailable(
            int state, int messageId, Activity activity) {
        if (activity == null) {
            throw new NullPointerException("activity null");
        }
        if (!AppEdition.isProApp(context)) {
            return;
        }
        switch (messageId) {
            case 0:
                return;
            default:
        }
        sdMoveAvailable = false;
        appIconRes = getAppIcon(false, context);

        if (moveToSdShown) return;
        if (UiViewUtils.isActivityFinishedOrDestroyed(activity)) {
            return;
        }
        if (AppBase.getInstance().handleBillingResult(state, messageId, activity)) {
            moveToSdShown = true;
        }
    }

    /**
     * Message codes: 1 sets up, 2 sets up and loads languages, 3 tears down if nothing else is
     * queued, 4 restarts. Because the looper has a single thread, requests finish in the order
     * they were sent.
     */
    private class LifecycleHandler extends Handler {

        private LifecycleHandler(Looper looper) {
            super(looper);
        }

        /**
         * A non-null token goes in the message's obj, so handleMessage locks it while handling and
         * then notifies anyone waiting on it.
         */
        private void sendDefaultRequest(Object token) {
            if (token == null) {
                this.sendEmptyMessage(2);
            } else {
                this.sendMessage(this.obtainMessage(2, token));
            }
        }

        /**
         * Same token handling as sendDefaultRequest, but code 1 only runs setUp and loads no
         * languages.
         */
        private void sendSetupRequest(Object token) {
            if (token == null) {
                this.sendEmptyMessage(1);
            } else {
                this.sendMessage(this.obtainMessage(1, token));
            }
        }

        /**
         * Code 2 with the language's lower-case name in the data. From awaitLangContext the token
         * is a plain Object rather than a SetupCallback, so it is only notified and never receives
         * a result.
         */
        private void sendLangRequest(
                Language langCode, Object callback) {
            Message message = this.obtainMessage(2, callback);
            Bundle bundle = new Bundle();
            bundle.putString("langCode", langCode.getLowerName());
            message.setData(bundle);
            this.sendMessage(message);
        }

        /**
         * Queues a teardown that handleRequest drops if any other request is waiting by the time
         * it runs.
         */
        private void sendTearDownCheck() {
            this.sendEmptyMessage(3);
        }

        /**
         * When a token is present the request is handled while holding the token's monitor, and
         * notifyAll runs in finally, even after an exception. awaitLangContext sends while holding
         * the same lock and releases it only inside wait, so this handler cannot notify before the
         * waiter is waiting and the wakeup is never lost.
         */
        @Override
        public void handleMessage(Message message) {
            final Object token = message.obj;
            SetupCallback callback = null;
            if (token == null) {
                handleRequest(message, null);
            } else {
                synchronized (token) {
                    if (token instanceof SetupCallback) {
                        callback = (SetupCallback) token;
                    } else {
                        callback = null;
                    }
                    try {

                        handleRequest(message, callback);
                    } finally {
                        token.notifyAll();
                    }
                }
            }
        }

        /**
         * Once the switch completes, the callback receives this instance through postAll. For code
         * 2, a language load failure is posted to the callback and the method returns, so that
         * callback never also receives the success result. Any other Throwable is logged
         * (RequestForActivityException at debug level only), stored in lastError and posted to the
         * callback.
         */
        private void handleRequest(Message msg, SetupCallback callback) {
            try {
                switch (msg.what) {
                    // 1: set up only
                    case 1:
                        setUp();
                        break;

                    // 2: set up and load the requested (or default) languages
                    case 2:
                        setUp();
                        Bundle b = msg.getData();
                        Language langCode =
                                b == null ? null : Language
                                        .fromCode(b.getString("langCode"));
                        // Load failures are reported to the callback here, and a callback that
                        // got the failure does not also get the success result.
                        try {
                            // A missing langCode means a default request, which loads the default
                            // language and then every available one.
                            if (langCode == null) {
                                setupDefaults();
                            } else {
                                loadLangContext(langCode);
                            }
                        } catch (Exception e1) {
                            AnalyticsFacade.logLegacyExceptionWithParams("requestLangContextError", e1, String.valueOf(langCode));
                            lastError = e1.getMessage();
                            if (callback != null) {
                                callback.post(e1);
                                return;
                            }
                        }
                        break;

                    // 3: tear down unless more requests are queued
                    case 3:
                        // Pending setup, load, teardown or restart requests keep the contexts
                        // alive; for example a teardown check followed at once by a setup request
                        // is skipped.
                        if (hasPendingMessages()) {
                            AppLog.info(TAG,
                                    "not tearing down because handler has at least one message");
                        } else {
                            tearDown();
                        }
                        break;

                    // 4: restart
                    case 4:
                        // tearDown resets langContextsReady, so setupDefaults always reloads after
                        // a restart.
                        tearDown();
                        setUp();
                        setupDefaults();
                        break;

                    default:
                        AppLog.warning(TAG, "ignoring unknown msg: " + msg);
                }

                if (callback != null) callback.postAll(new AppContext[]{AppContext.this});
            } catch (final Throwable e1) {
                if (e1 instanceof RequestForActivityException) {
                    AppLog.debug(TAG, "requestForActivity: " + e1.getMessage());
                } else {
                    AnalyticsFacade.logException("appContext", e1);
                }
                lastError = e1.getMessage();
                if (callback != null) callback.post(e1);
            }
        }

        private boolean hasPendingMessages() {
            return hasMessages(1) || hasMessages(2) || hasMessages(3) || hasMessages(4);
        }

        /**
         * Does nothing when already ALIVE. Read-only storage is logged and shown as a toast, but
         * setup continues; unavailable storage throws a RequestForActivityException whose message
         * is the storage status text. Any Throwable tears down again, back to DORMANT, and is
         * rethrown, with Exceptions and Errors kept as they are.
         */
        private void setUp() throws Exception {
            if (state == LifecycleState.ALIVE) return;
            if (getMoveToSdPending() == null) {
                RatePrompter prompter = RatePrompter.getInstance(context);
                moveToSdPending = !prompter.isEnabled();
            }
            setState(LifecycleState.SET_UP);
            try {
                langContextsReady = false;
                StorageManager stowMgr = StorageManager.getInstance(context);
                final StorageManager.StorageStatus storageStatus = stowMgr.getStatus();
                switch (storageStatus) {
                    case READ_ONLY:
                        AnalyticsFacade.logLegacyEvent("storageCanReadNotWrite");
                        showToast(2131952438);
                        break;
                    case UNAVAILABLE:
                        int msgId = FileUtils.getExternalStorageStatus(null);
                        throw new RequestForActivityException(context.getString(msgId));
                }

                if (globalDictManager == null) {
                    throw new NullPointerException("mGlobalDictMgr null");
                }
                globalDictManager.open();

                // Removing before adding leaves one registration even though the constructor
                // already registered the same listener.
                if (dictionaryManager != null) {
                    dictionaryManager.removeObserver(dictionaryListener);
                    dictionaryManager.addObserver(dictionaryListener);
                }
                LanguagePreferences.registerReceiver(widgetUpdateReceiver, context);
                setState(LifecycleState.ALIVE);
            } catch (Throwable t) {
                tearDown();
                if (t instanceof Exception) {
                    throw (Exception) t;
                } else if (t instanceof Error) {
                    throw (Error) t;
                } else {
                    throw new IllegalStateException("Unexpected throwable type", t);
                }
            }
        }

        /**
         * From DORMANT this only clears lastError. Otherwise each language's vocab is removed from
         * the tracker and the language is torn down; a failure there is logged and the loop moves
         * on to the next language. The finally block always ends in DORMANT, even when a later
         * step throws.
         */
        private void tearDown() {
            if (LifecycleState.DORMANT == state) {
                lastError = null;
                return;
            }
            try {
                setState(LifecycleState.TEAR_DOWN);
                langContextsReady = false;
                for (AnkiCollection langContext : getLangContexts()) {
                    try {
                        CoreVocab coreVocab = langContext.getCoreVocab();
                        if (coreVocab != null) {
                            tracker.unsetCoreVocab(coreVocab);
                        }

                        UserWordStore userVocab = langContext.getUserVocab();
                        if (userVocab != null) {
                            tracker.removeLang(userVocab);
                        }

                        langContext.tearDown();
                    } catch (Exception e1) {
                        AnalyticsFacade.logCategoryParamsError(AnalyticsFacade.LogCategory.APP, "langContextTearDownError", e1, langContext.getLangCode().getLowerName());
                    }
                }
                synchronized (langContexts) {
                    langContexts.clear();
                }
                if (globalDictManager != null && globalDictManager.isOpen()) {
                    globalDictManager.close();
                }
                if (dictionaryManager != null) {
                    dictionaryManager.removeObserver(dictionaryListener);
                    // clearObservers removes every observer on the helper, not only this class's
                    // listener; setUp registers dictionaryListener again.
                    dictionaryManager.clearObservers();
                }
                LanguagePreferences.unregisterReceiver(widgetUpdateReceiver, context);
            } catch (Exception e1) {
                AnalyticsFacade.logLegacyException("appContextTearDownError", e1);
            } finally {
                setState(LifecycleState.DORMANT);
            }
        }

        /**
         * Goes through the dictionary add-ons in listed order, skipping the default language and
         * any language already collected. A language counts as available when the global manager
         * reports status 1 for its plugin or the plugin is installed in storage. The LinkedHashSet
         * keeps first-seen order, which is the order languages are loaded.
         */
        private Collection collectAvailableLangs() {
            final Collection<Language> available = new LinkedHashSet<>();
            StorageManager storageManager = StorageManager.getInstance(context);

            List<DictPluginEntry> dicts = AddOn.listByType(DictPluginEntry.class);
            for (DictPluginEntry de : dicts) {
                Language lang = de.source;
                if (lang == defaultLang) {
                    continue;
                }
                if (available.contains(lang)) {
                    continue;
                }
                DictPlugin plugin = (DictPlugin) de.getPlugin();
                if (plugin != null &&
                        (globalDictManager.getDictStatus(plugin) == 1 ||
                                 plugin.isInstalled(storageManager))) {
                    available.add(lang);
                }
            }
            return available;
        }

        /**
         * Does nothing once ready. The default language is loaded first and its exceptions
         * propagate, which ends this call. Failures of other languages are collected into a sorted
         * set, and the context is marked ready only when that set stays empty; otherwise a toast
         * lists them, for example "Unable to setup: [A, B]". A language skipped for having no
         * dictionaries is not a failure.
         */
        private void setupDefaults() {
            if (langContextsReady) {
                return;
            }
            loadLangContext(defaultLang);
            Set<Language> unable = null;
            Collection<Language> availableLangs = collectAvailableLangs();
            for (Language curLang : availableLangs) {
                try {
                    loadLangContext(curLang);
                } catch (Exception e1) {
                    if (unable == null) {
                        unable = new TreeSet<>();
                    }
                    unable.add(curLang);
                }
            }
            // The first backup check runs only while no user-data backup record exists in
            // preferences.
            if (!BackupSource.hasUserDataBackupInfo(preferences)) {
                backupOnSetup();
            }
            if (unable == null) {
                langContextsReady = true;
                return;
            }
            showToast(2131951909, "Unable to setup: " +
                    unable.toString());
        }

        /**
         * An already loaded language is returned without being set up again. An unknown language
         * throws IllegalArgumentException. A non-default language whose dictionary manager has no
         * sorted sessions is torn down and null is returned, so it never enters the map or the
         * tracker. The map insert and the tracker registration happen under one lock on the map.
         */
        private AnkiCollection loadLangContext(Language langCode) {
            AnkiCollection langContext = langContexts.get(langCode);
            if (langContext != null) {
                return langContext;
            }
            AppBase appBase = AppBase.getInstance();
            langContext = appBase.createLoader(langCode, AppContext.this);
            if (langContext == null) {
                throw new IllegalArgumentException("Unknown langCode: " + langCode);
            }
            long start = SystemClock.uptimeMillis();
            langContext.setUp();
            long duration = SystemClock.uptimeMillis() - start;
            AppLog.info(TAG,
                    langContext.getClass()
                        .getSimpleName() + ".setup() took: " + duration + "ms");
            if (langCode != defaultLang && langContext.getDictManager()
                    .getSortedSessions()
                    .isEmpty()) {
                AppLog.info(TAG, "Ignoring langContext because no dicts: " + langCode);
                langContext.tearDown();
                return null;
            }
            synchronized (langContexts) {
                langContexts.put(langCode, langContext);

                // The user vocab goes in first: only setCoreVocab notifies the tracker's
                // observers, and they then see both.
                UserWordStore userVocab = langContext.getUserVocab();
                if (userVocab != null) {
                    tracker.addLang(userVocab);
                }

                CoreVocab coreVocab = langContext.getCoreVocab();
                if (coreVocab != null) {
                    tracker.setCoreVocab(coreVocab);
                }

                AppLog.info(TAG, "Created langContext: " + langCode);
            }
            return langContext;
        }
    }

    /**
     * The subtype lets handleMessage tell result callbacks from plain wait tokens; only
     * SetupCallback instances receive a success or failure.
     */
    private abstract static class SetupCallback extends HandlerDispatcher {
    }

    /**
     * Raised when storage is unavailable; it is logged at debug level instead of being sent to
     * analytics, and its message reaches the host through lastError and the failure callback.
     */
    private static class RequestForActivityException extends Exception {
        private RequestForActivityException(String message) {
            super(message);
        }
    }

    /**
     * Pro means the icon of the edition from the context, otherwise the lite edition's icon; any
     * exception returns 0, which makes getAppIconId fall back to the ApplicationInfo icon.
     */
    private static int getAppIcon(boolean pro, Context context) {
        try {
            if (pro) {
                return AppEdition.fromContext(context).iconResId;
            } else {
                return AppEdition.getLiteEdition(context).iconResId;
            }
        } catch (Exception e1) {
            AppLog.error(TAG, "Unable to get app icon");
            return 0;
        }
    }

    /**
     * A missing or blank preference gives null; any other value goes through Language.fromCode.
     */
    private static Language loadSearchLang(AppPreferences preferences) {
        final String value =
                preferences.getString("#prefLangForSearch", null);
        if (TextHelper.isBlank(value)) {
            return null;
        }
        return Language.fromCode(value);
    }

    /**
     * Skips the write when the stored language is the same object as the in-memory one; a null
     * language removes the key.
     */
    public void savePrefSearchLang() {
        if (loadSearchLang(preferences) == searchLang) {
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();
        final Language lang = searchLang;
        if (lang == null) {
            editor.remove("#prefLangForSearch");
        } else {
            editor.putString("#prefLangForSearch", lang.getLowerName());
        }
        editor.apply();
    }

    /**
     * The positive button appears only when an app-settings intent can be built; the dialog is
     * cancelable and an analytics event is logged each time it is shown.
     */
    private void showMoveToSdDialog(Activity activity, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(getAppIconId(activity));
        builder.setTitle(2131952173);
        builder.setMessage(2131952174);
        builder.setCancelable(true);

        final Intent intent = AppUtils.createAppSettingsIntent(context);
        if (intent != null) {
            builder.setPositiveButton(2131952395, (dialog, which) -> launchIntent(intent, activity, dialog, which));
        }
        builder.setNeutralButton(android.R.string.cancel, null);
        builder.show();
        AnalyticsFacade.logCategoryEvent(AnalyticsFacade.LogCategory.APP, "moveToSdDialogShown");
    }

    /**
     * Builds all fields in order: edition and icon, context and preferences, then the lifecycle
     * looper thread and a separate background thread, the sorted language map, and the main
     * handler. The saved search language and the license helper follow. The default language and
     * global dictionary manager come last except for the tracker; the comparator reads defaultLang
     * only when entries are added, which happens after construction.
     */
    private AppContext(
            Context applicationContext, AppPreferences preferences,
            AppStoreLauncher distribution) {
        AppEdition flavor = AppEdition.fromContext(applicationContext);
        sdMoveAvailable = AppEdition.isProApp(applicationContext);
        // sdMoveAvailable doubles as the pro flag here, so a pro app caches the edition's icon and
        // any other app caches the lite icon.
        appIconRes = getAppIcon(sdMoveAvailable, applicationContext);
        appPackage = flavor;
        this.context = applicationContext;
        this.distribution = distribution;
        this.preferences = preferences;

        lifecycleHandler = new LifecycleHandler(AppUtils.createLooper("appContextLifecycleThread"));
        backgroundHandler = AppUtils.createHandler("appContextBackgroundThread");
        // Orders the default language before every other language and sorts the rest by their
        // natural order. With CMN as default, compare(CMN, X) is -1 and compare(X, CMN) is 1. Null
        // keys throw NullPointerException.
        langContexts = new TreeMap<>(new Comparator() {

            public int compareLanguages(Language lhs, Language rhs) {
                if (lhs == null || rhs == null) {
                    throw new NullPointerException("lhs or rhs null");
                }
                if (lhs.equals(rhs)) {
                    return 0;
                } else if (defaultLang.equals(lhs)) {
                    return -1;
                } else if (defaultLang.equals(rhs)) {
                    return 1;
                } else {
                    return lhs.compareTo(rhs);
                }
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareLanguages((Language) o1, (Language) o2);
            }
        });
        this.handler = AppUtils.getMainHandler();
        searchLang = loadSearchLang(preferences);
        // The inventory refresh starts at once, so the install toasts can fire before the first
        // setUp.
        BillingHelperBase billingHelper = flavor == null ? null :
                flavor.getLicense(applicationContext);
        dictionaryManager = billingHelper;
        // The inventory observer is registered here. tearDown removes it and setUp adds it again.
        if (billingHelper != null) {
            billingHelper.addObserver(dictionaryListener);
            billingHelper.refreshInventory();
        }

        // The build package fixes CMN as the default and has no global dictionary manager; every
        // other package takes both from AppBase, passing this instance to createFrameworkHelper.
        if (AppEdition.isBuildPackage(applicationContext)) {
            defaultLang = Language.CMN;
            globalDictManager = null;
        } else {
            AppBase appBase = AppBase.getInstance(applicationContext);
            defaultLang = appBase.getDictionaryStore();
            globalDictManager = appBase.createFrameworkHelper(this);
        }

        tracker = new TagManager(applicationContext);
    }

    /**
     * The snackbar stays until dismissed; its action opens the move-to-SD dialog for the activity
     * captured here.
     */
    private void showMoveToSdSnackbar(final Activity launchIntentFrom, View parent) {
        Snackbar snackbar = Snackbar.make(parent, "Important Move to SD info", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(2131952171, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoveToSdDialog(launchIntentFrom, v);
            }
        });
        snackbar.show();
    }

    /**
     * The first call per process sends an analytics event; every later call only logs a warning.
     */
    public void onLowMemory() {
        if (lowMemoryReported) {
            AppLog.warning(TAG, "onLowMemory");
        } else {
            lowMemoryReported = true;
            AnalyticsFacade.logCategoryEvent(AnalyticsFacade.LogCategory.SYSTEM, "lowMemory");
        }
    }

    /**
     * Fast path under the map lock: a loaded language is returned, while a destroyed one is
     * removed and null returned without queueing a reload; the next call will queue one. Otherwise
     * a load request is queued and this thread waits up to timeoutMs. A timeout of 0 waits until
     * notified, as Object.wait specifies. The map is read again afterwards, so a failed, skipped
     * or unfinished load gives null.
     */
    private AnkiCollection awaitLangContext(Language langCode, long timeoutMs) {
        if (langCode == null) {
            throw new NullPointerException("langCode null");
        }
        synchronized (langContexts) {
            AnkiCollection langContext = langContexts.get(langCode);
            if (langContext != null) {
                if (langContext.isDestroyed()) {
                    AppLog.warning(TAG, "removing destroyed langContext: " + langCode);
                    langContexts.remove(langCode);
                    return null;
                }
                return langContext;
            }
        }
        // the lifecycle handler notifies the token once the request has been handled
        Object token = new Object();
        // The lock is held while sending, so the handler cannot notify the token before wait has
        // released it.
        synchronized (token) {
            lifecycleHandler.sendLangRequest(langCode, token);
            try {
                token.wait(timeoutMs);
            } catch (InterruptedException e) {
            }
        }
        synchronized (langContexts) {
            return langContexts.get(langCode);
        }
    }

    /**
     * Does nothing for unlicensed installs; otherwise it records the current time and tracker
     * count, then schedules a debounced backup when the backup status allows one.
     */
    public void onPause() {
        if (!AppBase.isLicensed()) {
            return;
        }
        final int userDataCount = tracker.getCount();
        BackupSource.saveLastUserData(System.currentTimeMillis(), userDataCount, preferences);
        scheduleBackup();
    }

    public void setSearchLang(Language searchLang) {
        this.searchLang = searchLang;
    }

    public Handler getBackgroundHandler() {
        return backgroundHandler;
    }

    public Language getDefaultLang() {
        return defaultLang;
    }

    /**
     * Returns the default language's context only when it is loaded and implements
     * DictionarySource; otherwise null.
     */
    public DictionarySource getLocalLangContext() {
        AnkiCollection langContext = findLangContext(defaultLang);
        if (!(langContext instanceof DictionarySource)) return null;
        return (DictionarySource) langContext;
    }

    /**
     * Only looks up the map and never queues a load; a null language returns null without logging,
     * and a missing one is logged at debug level.
     */
    public AnkiCollection findLangContext(Language langCode) {
        if (langCode == null) return null;
        AnkiCollection langContext = langContexts.get(langCode);
        if (langContext == null) AppLog.debug(TAG, "langContext not loaded: " + langCode);
        return langContext;
    }

    /**
     * Returns the same DictInstallReceiver as getInstallReceiver and getGlobalDictManager; it is
     * null for the build package.
     */
    public DictInstallReceiver getDictInstallReceiver() {
        return globalDictManager;
    }

    public DictInstallReceiver getInstallReceiver() {
        return globalDictManager;
    }

    public DictInstallReceiver getGlobalDictManager() {
        return globalDictManager;
    }

    /**
     * True once the default languages and every available language have loaded.
     */
    public boolean isReady() {
        return langContextsReady;
    }

    /**
     * Same helper as getBillingHelper and getDictManager; null when the edition gave none.
     */
    public BillingHelperBase getDictManagerInstance() {
        return dictionaryManager;
    }

    public BillingHelperBase getBillingHelper() {
        return dictionaryManager;
    }

    /**
     * A live TreeMap view rather than a copy, iterated with the default language first; it
     * reflects later loads and the clear done by tearDown.
     */
    public Collection<AnkiCollection> getLangContexts() {
        return langContexts.values();
    }

    /**
     * The saved list language, or defaultLang when none is stored or the stored code is not
     * recognised by Language.fromCode.
     */
    public Language getListLang() {
        final Language lang =
                Language.fromCode(preferences.getString("#prefLangForLists", null));
        return lang == null ? defaultLang : lang;
    }

    public Language getSearchLangValue() {
        return searchLang;
    }

    /**
     * Chooses an executor by plan type. An empty plan streams from the default language's source,
     * or from this instance when that is missing. A QueryState becomes a SearchEntryStream, and a
     * plan whose query is a VocabImportQuery reads that file. Any other plan uses the context of
     * its query's language, and throws IllegalArgumentException when there is no language or it is
     * not loaded.
     */
    public EntryStream createQueryExecutor(
            QueryPlan queryPlan) {
        if (queryPlan == null) {
            throw new NullPointerException("queryPlan null");
        }
        final EntryStream executor;
        if (queryPlan instanceof EmptyQueryPlan) {
            DictionarySource langContext = getLocalLangContext();
            executor = langContext == null ? new EmptyStream(this) : new EmptyStream(langContext);
        } else if (queryPlan instanceof QueryState) {
            executor =
                    new SearchEntryStream((QueryState) queryPlan,
                            this);
        } else if (queryPlan.getQuery() instanceof VocabImportQuery) {
            executor = createQuerySource(
                    (VocabImportQuery) queryPlan.getQuery());
        } else {
            final BaseQuery query = queryPlan.getQuery();
            final Language langCode = query.getLangCode();
            final AnkiCollection langContext = langCode == null ? null :
                    findLangContext(langCode);
            if (langContext == null) {
                throw new IllegalArgumentException(
                        "Unexpected queryPlan (query has no recognized langContext): " +
                                queryPlan +
                                ", " + query);
            }
            executor = langContext.createExecutor(query);
        }
        return executor;
    }

    /**
     * file.data decides the reader: a Uri is opened through the content resolver, and anything
     * else is read as its toString text. The permission intent also comes from the query.
     */
    private EntryStream createQuerySource(final VocabImportQuery file) {
        return new VocabFileList(file.getSource(context), this) {
            @Override
            protected Reader openStream() throws FileNotFoundException {
                Object source = file.data;
                if (source instanceof Uri) {
                    InputStream inputStream =
                            context.getContentResolver()
                                    .openInputStream((Uri) source);
                    return new InputStreamReader(inputStream);
                } else {
                    return new StringReader(source.toString());
                }
            }

            @Override
            protected Object getSourceContent() {
                return file.data;
            }

            @Override
            protected Intent buildPermissionIntent() {
                return file.getIntent();
            }
        };
    }

    /**
     * An executor still running gets a PromoResultAdapter, which takes the dispatcher and
     * listener. A finished executor gets a ResultsAdapter, and when it returned zero entries that
     * adapter is wrapped with a disabled single-view adapter that shows an empty message instead.
     */
    public ResultListAdapter createResultView(
            final BaseQuery query, EntryStream executor,
            QueryDispatcher queryDispatcher,
            SearchResultsHost eventListener, final Activity activity) {
        ResultListAdapter adapter;
        if (!executor.isDone()) {
            adapter = new PromoResultAdapter(query, executor,
                    queryDispatcher, eventListener, activity);
        } else {
            adapter = new ResultsAdapter(query, executor, 0, activity);
            if (executor.size() == 0) {
                SingleViewAdapter emptyAdapter =
                        new SingleLayoutAdapter(activity) {
                            @Override
                            public TextView createView(ViewGroup parent) {
                                Spannable text =
                                        new SpannableStringBuilder(
                                                "\n").append(
                                                getMessageText(
                                                        2131952257));
                                // The bold span is set before anything is appended. The extra text
                                // for the "_notes" tag is added afterwards to a copied builder and
                                // falls outside the span.
                                text.setSpan(
                                        new StyleSpan(Typeface.BOLD),
                                        0, text.length(), 0);
                                if (query instanceof Tag && "_notes".equals(
                                        ((Tag) query).getName())) {
                                    SpannableStringBuilder sb =
                                            new SpannableStringBuilder(
                                                    text);
                                    sb.append("\n\n");
                                    sb.append(
                                            AppUtils.getHtmlTextScaledToScreen(
                                                    2131952272,
                                                    0.7f, activity));
                                    text = sb;
                                }
                                // Inflates from the parent's context when there is a parent and
                                // from the activity otherwise, without attaching the view to the
                                // parent.
                                LayoutInflater inflater = LayoutInflater
                                        .from(parent == null ?
                                                activity :
                                                parent.getContext());
                                TextView view = (TextView) inflater
                                        .inflate(
                                        2131558549,
                                        parent, false);
                                view.setText(text);
                                return view;
                            }
                        };
                emptyAdapter.setEnabled(false);
                adapter = new EmptyAwareAdapter(
                        emptyAdapter, adapter, activity);
            }
        }
        return adapter;
    }

    /**
     * Formats the message resource with the arguments through Toaster and shows it using the
     * application context.
     */
    public void showToast(int msgId, Object... fmtArgs) {
        CharSequence msgText = getMessageText(msgId, fmtArgs);
        Toaster.showToast(context, msgText);
    }

    public void showToast(CharSequence msgText) {
        Toaster.showToast(context, msgText);
    }

    /**
     * The same as showToast; both showMessage overloads delegate to the matching showToast.
     */
    public void showMessage(int msgId, Object... fmtArgs) {
        showToast(msgId, fmtArgs);
    }

    public void showMessage(CharSequence msgText) {
        showToast(msgText);
    }

    public void installPlugin(DictPlugin plugin, boolean force) {
        InstallService.installPlugin(plugin, force, context);
    }

    /**
     * Formatting is done by Toaster.getText with the application context, so it does not depend on
     * an activity.
     */
    public CharSequence getMessageText(
            int msgId, Object... fmtArgs) {
        return Toaster.getText(context, msgId, fmtArgs);
    }

    /**
     * Walks the loaded contexts in map order, default first. A context is included when the query
     * has no language or the same language, and the context supports the query; each gets the
     * query switched to its own language. For example, a language-free query supported by two
     * contexts gives a mapped plan with two entries, the default first; no match gives an
     * EmptyQueryPlan.
     */
    private QueryPlan buildQueryPlan(BaseQuery query) {
        final Map<AnkiCollection, BaseQuery>
                langContextQueries =
                new LinkedHashMap<AnkiCollection, BaseQuery>();
        for (AnkiCollection lc : this.langContexts.values()) {
            Language queryLang = query.getLangCode();
            Language langCode = lc.getLangCode();
            if ((queryLang != null) && queryLang != langCode) {
                continue;
            } else if (!lc.supports(query)) {
                continue;
            }
            langContextQueries.put(lc, query.switchLangCode(langCode));
        }
        if (langContextQueries.isEmpty()) {
            return new EmptyQueryPlan(query);
        } else {
            return new MappedQueryPlan(query, langContextQueries);
        }
    }

    /**
     * Only queues a teardown check; it is skipped if any other request is queued when it runs.
     */
    void stopLifecycle() {
        lifecycleHandler.sendTearDownCheck();
    }

    public TagManager getTracker() {
        return tracker;
    }

    /**
     * The entry's own language maps to the entry unchanged, and its alternate language, when
     * loaded, maps to entry.switchLang(); LinkedHashMap keeps the primary first. When both codes
     * resolve to the same context, the second put replaces the value but keeps the first position.
     */
    private QueryPlan buildPlanForEntry(Tag entry) {
        final Map<AnkiCollection, BaseQuery>
                langContextQueries =
                new LinkedHashMap<AnkiCollection, BaseQuery>();
        AnkiCollection langContext = findLangContext(
                entry.getLangCode());
        if (langContext != null) {
            langContextQueries.put(langContext, entry);
        }
        if (entry.getAltLangCode() != null) {
            AnkiCollection altLangContext = findLangContext(
                    entry.getAltLangCode());
            if (altLangContext != null) {
                langContextQueries.put(altLangContext,
                        entry.switchLang());
            }
        }
        if (langContextQueries.isEmpty()) {
            return new EmptyQueryPlan(entry);
        } else {
            return new MappedQueryPlan(entry, langContextQueries);
        }
    }

    private QueryPlan buildPlanFallback(BaseQuery query) {
        return buildQueryPlan(query);
    }

    /**
     * Arrives only while ALIVE; it is forwarded only when an activity is recorded and is not
     * finishing or destroyed.
     */
    @Override
    public void onFlagsChanged(
            int nonDefaultState, int messageId) {
        Activity activity = AppContext.getActivity();
        if (activity != null && !UiViewUtils
                .isActivityFinishedOrDestroyed(activity)) {
            checkUpdateAvailable(
                    nonDefaultState, messageId, activity);
        }
    }

    /**
     * Chooses a plan by query type. A SearchQuery gets a QueryState over every loaded context,
     * ordered with the comparator from ChinesePrefs. A Tag maps to its language and alternate
     * language, and every other query type goes through the per-context fallback.
     */
    public QueryPlan createQueryPlan(BaseQuery query) {
        if (query instanceof SearchQuery) {
            final Comparator comparator =
                    ChinesePrefs.getInstance(context).getComparator();
            return QueryState.create((SearchQuery) query,
                    langContexts.values(), comparator);
        } else if (query instanceof Tag) {
            return buildPlanForEntry((Tag) query);
        } else if (query instanceof VocabImportQuery) {
            // Vocab imports get a plan that returns the query unchanged. createQueryExecutor
            // recognises it through getQuery().
            return new QueryPlan() {
                public BaseQuery getQuery() {
                    return query;
                }

                public BaseQuery getCurrentQuery() {
                    return query;
                }
            };
        } else {
            return buildPlanFallback(query);
        }
    }

    /**
     * Shows the share-backup snackbar only for the pro app when an up-to-date local backup exists.
     * At least 7 days must have passed since the last notice (none stored counts as -1, so the
     * first check passes) and the vocab count must have grown by at least 20. For example, 35 at
     * the last notice and 50 now gives 15, so nothing is shown. Both preferences are written
     * before the snackbar appears.
     */
    private boolean maybeShowBackupNotification(View view) {
        if (!AppEdition.isProApp(context)) return false;
        final BackupSource backup = BackupSource.getLocalBackup(true, context);
        if (backup == null) return false;
        if (!backup.isUpToDate(context)) return false;
        final long lastNotifiedTime =
                preferences.getLong("backup.lastShareBackupNotificationTimeMillis", -1);
        final long now = System.currentTimeMillis();
        if (now - lastNotifiedTime < 7 * DateUtils.DAY_IN_MILLIS) return false;
        final int lastNotifiedCount =
                preferences.getInt("backup.lastShareBackupNotificationStarredCount", -1);
        int delta = backup.getVocabCount() - (lastNotifiedCount < 0 ? 0 : lastNotifiedCount);
        final int minDelta = 20;
        if (delta < minDelta) return false;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(
                "backup.lastShareBackupNotificationTimeMillis", System.currentTimeMillis());
        editor.putInt(
                "backup.lastShareBackupNotificationStarredCount", backup.getVocabCount());
        editor.apply();
        showBackupSnackbar(backup, view);
        return true;
    }

    public boolean isSdMoveAvailable() {
        return sdMoveAvailable;
    }

    public int getIconResId() {
        return getAppIconId(context);
    }

    /**
     * Counts as installed when the global manager has a session for the edition's plugin;
     * otherwise it falls back to checking storage.
     */
    public boolean isDictInstalled() {
        final boolean pluginInstalled;
        if (globalDictManager.findSession(AppBase.getInstance().getEdition().getPlugin()) != null) {
            pluginInstalled = true;
        } else {
            pluginInstalled = isPluginInstalled(context);
        }
        return pluginInstalled;
    }

    /**
     * Looks up, through the package manager, whether that camera edition is installed on the
     * device.
     */
    public boolean hasChineseCameraFeature() {
        return AppEdition.HANPING_CHINESE_CAMERA.isInstalled(context.getPackageManager());
    }

    /**
     * Runs at most once per process after RatePrompter is enabled; while it is disabled nothing is
     * marked done and a later call tries again. Returns true when it shows a message or handles
     * the one-time move-to-SD notice.
     */
    public boolean showStartupMessage(int greetingViewId, Activity activity) {
        if (startupChecksDone) {
            return false;
        }

        if (!RatePrompter.getInstance(context).isEnabled()) {
            return false;
        }

        // The ABI report is sent at most once per install, guarded by its preference flag; it is
        // forced when no reporting level has been stored yet.
        if (!preferences.getBoolean("alreadyReportedAbi", false)) {
            preferences.edit().putBoolean("alreadyReportedAbi", true).apply();
            AnalyticsFacade.ReportBuilder builder =
                    AnalyticsFacade.eventBuilder("abis")
                            .setValue(AppUtils.getSupportedAbis());
            if (AnalyticsFacade.hasStoredReportingLevel(context)) builder.report();
            else builder.forceReport();
        }

        // The view may be null when the id is not in the activity's layout; it is passed on to the
        // snackbars and prompts as it is.
        final View view = activity.findViewById(greetingViewId);
        startupChecksDone = true;

        switch (preferences.getInstallState()) {
            // A fresh install checks the persistent path, shows a welcome dialog and the analytics
            // opt-in snackbar, and returns true.
            case JUST_INSTALLED:
                StorageManager.checkPersistentPath(context);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(
                                activity);
                builder.setIcon(getIconResId());
                builder.setTitle(2131952598);
                builder.setMessage(2131952599);
                builder.setNeutralButton(android.R.string.ok, null);
                builder.show();
                AnalyticsFacade.showOptInSnackbar(activity, null);
                return true;

            case JUST_UPDATED:
                // After an update the opt-in snackbar takes priority; the more-info prompt appears
                // only when the snackbar was not shown.
                if (!AnalyticsFacade.showOptInSnackbar(activity, null)) {
                    AnnouncementHelper.showMoreInfoPrompt(view);
                }
                return true;

            default:
                // The move-to-SD notice is marked shown and true is returned even when no settings
                // intent exists and so no snackbar appears, so this branch is taken at most once
                // per install.
                if (!preferences.getBoolean(
                        "alreadyShownMoveToSdMessage",
                        false)
                        && AppUtils.isInstalledOnExternalStorage(context)) {
                    final SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("alreadyShownMoveToSdMessage", true);
                    editor.apply();
                    AnalyticsFacade.logCategoryEvent(AnalyticsFacade.LogCategory.APP, "moveToSdSnackbarShown");
                    if (AppUtils.createAppSettingsIntent(context) != null) {
                        showMoveToSdSnackbar(activity, view);
                    }
                    return true;
                } else if (distribution.store == AppStoreLauncher.AppStore.GOOGLE &&
                        preferences.isClearDataExpired(3 * DateUtils.DAY_IN_MILLIS) && AppUtils.isDefaultLocaleEnglish() && !AppBase.isLicensed() &&
                        AppUtils.isInternetAvailable(context)) {
                    // Reached only for the AppStore.GOOGLE store with the clear-data window of
                    // three days expired, an English default locale, an unlicensed app and
                    // internet available; true only if the prompt reports that it showed.
                    if (AnnouncementHelper.maybeShowBuyingAppsInChinaPrompt(view, preferences)) {
                        return true;
                    }
                }
                // Last check for the remaining cases, including when the prompt above declined; it
                // can still show the backup snackbar.
                if (maybeShowBackupNotification(view)) return true;
        }
        return false;
    }
}
