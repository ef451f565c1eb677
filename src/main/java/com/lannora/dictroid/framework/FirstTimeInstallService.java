/*
 * Works out which plugins need an install or update, checks free storage, then installs them one
 * after another on the IntentService worker thread. While it runs it broadcasts progress, storage
 * prompts, errors or completion. startIfNeeded is checked once per process from an activity and
 * opens FirstTimeInstallActivity when applyOptions yields work or an install is already running.
 * onHandleIntent turns plugins into installers, sizes the work with calculateSizes and
 * estimateRequiredSpace, and stops with a storage prompt when needsStoragePrompt asks for one.
 * Otherwise it holds a wake lock while installAll runs. Each broadcast is also kept in
 * lastBroadcast for resendLastBroadcast, and the static inProgress flag links the service with
 * startIfNeeded.
 */
package com.lannora.dictroid.framework;

import app.analytics.AnalyticsFacade;
import app.core.AppBase;
import app.dict.DictSession;
import app.plugin.Plugin;
import app.plugin.PluginInstaller;
import app.plugin.PluginManifest;
import app.plugin.PluginSource;
import app.search.LangContext;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.PowerManager;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lannora.dictroid.R;
import com.lannora.dictroid.lang.zh.widget.StackWidgetProvider;
import com.lannora.dictroid.ui.FirstTimeInstallActivity;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.NotificationHelper;
import com.lannora.dictroid.util.StagingDir;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.Toaster;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressLint("Wakelock")
public class FirstTimeInstallService extends IntentService {
    /**
     * Shared id for the foreground notification started in onHandleIntent and for the cancel call
     * that follows it.
     */
    public static final int NOTIFICATION_ID = NotificationHelper.nextNotificationId();
    private static final String logTag = FirstTimeInstallService.class.getSimpleName();
    /**
     * Most recent intent sent by any of the send*Broadcast methods. setLastBroadcast writes it
     * under the class lock, resendLastBroadcast takes and clears it, and installAll resets it when
     * it starts.
     */
    @Nullable
    private static Intent lastBroadcast;

    /**
     * True only while the install phase of onHandleIntent runs. It is static so that
     * startIfNeeded can see it.
     */
    private static boolean inProgress;

    /**
     * Maps each finished installer to its success flag and is filled in installAll's finally
     * block. publishProgress uses only the summed sizes, so the flag values never change the
     * progress numbers.
     */
    private Map installResults = Collections.synchronizedMap(
            new HashMap());
    /**
     * Maps each installer still to run to its mandatory flag. Insertion order decides install
     * order because installAll always takes the first entry. The running entry stays here until it
     * finishes, which keeps the progress maximum steady.
     */
    private Map pendingInstalls = Collections
            .synchronizedMap(new LinkedHashMap());
    /**
     * Held only during the install phase. It is acquired only when null, then released and cleared
     * in onHandleIntent's finally block.
     */
    @Nullable
    private PowerManager.WakeLock wakeLock;
    // the startup check runs only once per app run
    private static boolean startupChecked = false;

    public FirstTimeInstallService() {
        super(FirstTimeInstallService.class.getSimpleName());
        // Asks Android to redeliver the intent if the process dies while onHandleIntent runs, so
        // an interrupted install gets another pass.
        setIntentRedelivery(true);
    }

    /**
     * Queues cmp in target (plugin to mandatory flag) when it needs an install or update, and
     * returns whether any copy is installed, supported or not. A supported copy is queued only
     * when the latest manifest has a higher version code. A missing or unsupported copy is queued
     * with the mandatory argument as its flag. A null plugin returns false, and a mandatory plugin
     * with no latest manifest throws IllegalStateException.
     */
    public static boolean addInstallerIfNeeded(Plugin cmp, boolean mandatory, Map target, StorageManager dirs) {
        if (cmp == null) {
            return false;
        }
        final PluginSource installedSource = cmp.getSource(dirs);
        if (installedSource != null) {
            final PluginManifest installedManifest = installedSource.getManifest();
            if (installedManifest.isSupported()) {
                final PluginManifest latestManifest = cmp.getLatestManifest(dirs.getContext());
                if (latestManifest == null) {
                    return true;
                }
                // Example: installed version 3 with spec 1 against latest version 5 with minimum
                // spec 2 queues true, since 1 < 2. With a minimum spec of 1 it queues false.
                if (installedManifest.getVersionCode() < latestManifest.getVersionCode()) {
                    // the update is mandatory when the installed spec is no longer compatible
                    target.put(cmp, installedManifest.getSpecVersionCode() < latestManifest.getSpecMinVersionCode());
                }
                return true;
            }
        }
        // Reached when no copy is installed or the installed one is unsupported.
        final PluginManifest latestManifest = cmp.getLatestManifest(dirs.getContext());
        if (latestManifest == null) {
            if (mandatory) {
                throw new IllegalStateException("Unable to get latest installer for mandatory plugin: " + cmp);
            }
        } else {
            // Fresh or unsupported installs are queued as mandatory only when the argument says so.
            target.put(cmp, mandatory);
        }
        // True means an unsupported copy exists, and it was queued only if a latest manifest was
        // found. False means a fresh install.
        return installedSource != null;
    }

    /**
     * Sums the installation sizes of all keys and ignores the values.
     */
    private static int getTotalSize(Map installers) {
        return (Integer) calculateSizes(installers).second;
    }

    /**
     * @param installers {installer: isMandatory}
     * @return [required, total]
     */
    private static Pair calculateSizes(Map installers) {
        int size = 0;
        int required = 0;
        // the map may be modified concurrently, so the copy is retried a few times
        Map installersLocalView = null;
        int numTries = 0;
        // Each pass rechecks for an empty map and returns (0, 0) if so. The copy constructor
        // iterates the source, so a concurrent change can throw ConcurrentModificationException.
        // The third such failure ends the retries.
        while (installersLocalView == null) {
            if (installers.isEmpty()) {
                return Pair.create(required, size);
            }
            numTries++;
            try {
                installersLocalView = new LinkedHashMap(installers);
            } catch (ConcurrentModificationException e) {
                AnalyticsFacade.logCategoryErrorParams(AnalyticsFacade.LogCategory.FIRST_TIME_INSTALL,
                        "calculateInstallerSizeConcurrentModError", String.valueOf(numTries));
                if (numTries > 2) {
                    // give up and report no size requirements
                    return Pair.create(0, 0);
                }
            }
        }
        // Sums over the copy so the two totals agree with each other. Example: installer A of size
        // 100 marked true and B of size 50 marked false give (100, 150). Values must be non-null,
        // or the unboxing in the isRequired check throws.
        for (Object obj : installersLocalView.entrySet()) {
            final Map.Entry entry = (Map.Entry) obj;
            final PluginInstaller installer = (PluginInstaller) entry.getKey();
            final int installerSize = installer.getManifest().getInstallationSize();
            size += installerSize;
            final Boolean isRequired = (Boolean) entry.getValue();
            if (isRequired) {
                required += installerSize;
            }
        }
        return Pair.create(required, size);
    }

    /**
     * Prompts for add-on installation on startup. This is checked only once per app run.
     *
     * @param callingActivity
     * @return whether install prompt was shown
     */
    public static boolean startIfNeeded(Activity callingActivity) {
        // startupChecked is set before any other work, so a check that fails or throws is still
        // not repeated in this process.
        if (startupChecked) {
            return false;
        }
        startupChecked = true;

        // While an install is running, the activity is reopened to show it instead of computing
        // the plugin list again.
        if (FirstTimeInstallService.inProgress) {
            return AppUtils.startActivityClass(FirstTimeInstallActivity.class, callingActivity);
        }
        try {
            final Map installers = new LinkedHashMap();
            // applyOptions fills installers with plugin-to-mandatory entries. Its return value
            // marks an upgrade, which is passed to the activity as the UPDATING extra.
            final boolean isUpgrade = AppBase.getInstance().applyOptions(installers);
            if (installers.isEmpty()) {
                return false;
            } else {
                final Intent intent = new Intent(callingActivity, FirstTimeInstallActivity.class);
                if (isUpgrade) {
                    intent.putExtra("com.brisavik.extra.UPDATING", true);
                }
                return AppUtils.startActivitySafely(intent, callingActivity);
            }
        } catch (Throwable e) {
            // Any failure is logged and treated as no prompt shown.
            AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.FIRST_TIME_INSTALL, "checkInstallationOnStartup", e);
            return false;
        }
    }

    /**
     * Decides whether the user must confirm storage before installing. A missing base directory
     * prompts, and so does less free space than minRequired, which also shows a toast. On DEFAULT
     * storage with writable directories it prompts unless free space is at least five times total;
     * for example, a total of 2,000,000 prompts below 10,000,000 free. Other storage types with
     * room for minRequired return false.
     */
    private static boolean needsStoragePrompt(StorageManager.StorageType storageType, StorageManager dirs, int minRequired, int total) {
        final StagingDir storageDir = dirs.getBaseDir();
        if (storageDir == null) {
            return true;
        }
        final long availableSpace = storageDir.getFreeSpace();
        if (availableSpace < minRequired) {
            Toaster.showResToast(dirs.getContext(), R.string.insufficientSpace);
            return true;
        }
        if (storageType == StorageManager.StorageType.DEFAULT && dirs.areDirsWritable()) {
            // no prompt when there is plenty of extra space
            return availableSpace < total * 5;
        }
        return false;
    }

    /**
     * Starts from the maintenance builder and overrides it to minimum priority, secret visibility,
     * ongoing and no timestamp. A missing color resource is logged and the notification is still
     * built.
     */
    private static Notification createForegroundNotification(Context context) {
        final NotificationCompat.Builder builder =
                NotificationBuilders.createMaintenanceBuilder(context);
        builder.setCategory("service");
        builder.setLocalOnly(true);
        builder.setOngoing(true);
        builder.setShowWhen(false);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        builder.setSmallIcon(R.drawable.ic_get_app_white_18dp);
        try {
            builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        } catch (Resources.NotFoundException e) {
            AnalyticsFacade.logLegacyException("Unable to get/set accent color", e);
        }
        builder.setContentTitle(context.getText(R.string.add_ons_download_installs_text));
        return builder.build();
    }

    /**
     * True when the stored version code is at least the current app version code. With nothing
     * stored the default -1 is compared, so any version code of 0 or more gives false.
     */
    public static boolean isOptionalUpdateIgnored(AppPreferences preferences) {
        long ignoreOptionalUpdatesVersionCode = preferences.getLong("firstTimeInstallService.ignoreOptionalUpdatesVersionCode", -1L);
        return AppUtils.getVersionCode(preferences.getContext()) <= ignoreOptionalUpdatesVersionCode;
    }

    /**
     * Progress is the bytes read for the current installer plus all finished sizes, and the
     * maximum is finished plus pending sizes. Example: 300 finished, 200 pending including the
     * running installer, and 50 read gives 350 of 500.
     */
    private void publishProgress(int completed) {
        int doneSize = getTotalSize(installResults);
        // displaying completed install size plus total install size of remaining
        sendProgressBroadcast(completed + doneSize, doneSize + getTotalSize(pendingInstalls), this);
    }

    /**
     * Runs every installer in order and returns false only when the preferred storage is not
     * writable. A failing mandatory installer rethrows, which ends the remaining installs, while
     * optional failures are reported and skipped.
     */
    private boolean installAll(Map installers, StorageManager dirs)
            throws Exception {
        // Clearing the stored broadcast stops resendLastBroadcast from replaying one sent before
        // this run.
        lastBroadcast = null;
        pendingInstalls.clear();
        pendingInstalls.putAll(installers);

        // errorDetail is passed to getExternalStorageStatus and then sent as the analytics event's
        // parameters.
        if (!dirs.canWritePreferred()) {
            LinkedHashMap errorDetail = new LinkedHashMap();
            sendErrorPromptBroadcast(FileUtils.getExternalStorageStatus(errorDetail), this);
            AnalyticsFacade.legacyEventBuilder(AnalyticsFacade.LogCategory.FIRST_TIME_INSTALL,
                    "storageUnavailable").addParams(errorDetail).send();
            return false;
        }

        // An initial broadcast of 0 gives the receiver the total before the first bytes arrive.
        publishProgress(0);
        while (!pendingInstalls.isEmpty()) {
            // Always takes the head entry. The finally block removes it, so each pass advances and
            // the loop ends.
            Map.Entry entry = (Map.Entry) pendingInstalls.entrySet().iterator().next();
            final PluginInstaller installer = (PluginInstaller) entry.getKey();

            boolean installSuccess = false;
            try {
                installer.install(true,
                        new PluginInstaller.ProgressListener() {
                            @Override
                            public void onProgress(long bytesRead, long totalBytes) {
                                // bytesRead is narrowed to int, so the progress arithmetic assumes
                                // sizes fit in an int.
                                publishProgress((int) bytesRead);
                            }
                        });
                installSuccess = true;
                publishProgress(0);
            } catch (Exception e) {
                AppLog.setLoggingEnabled(true, this);
                final Boolean isMandatory = (Boolean) entry.getValue();
                // A mandatory failure propagates to onHandleIntent, which sends the error
                // broadcast. The finally block still records the installer and removes it from
                // pending.
                if (isMandatory == Boolean.TRUE) {
                    throw e;
                } else {
                    AnalyticsFacade.logCategoryParamsError(AnalyticsFacade.LogCategory.FIRST_TIME_INSTALL, "installError", e, String.valueOf(installer.getPlugin().getUri()));
                    Toaster.showResToast(this, R.string.problemInstallingComponentContinuing, "Problem installing component, continuing anyway...");
                }
            } finally {
                // Runs on success and failure alike and moves the installer from pending to
                // results, so the progress totals stay consistent.
                installResults.put(installer, installSuccess);
                pendingInstalls.remove(installer);
            }
        }

        try {
            final LangContext langCtx = (LangContext) AppContext.getLangContextFor(this);
            // If the edition's dictionary does not open or yields no sample entry (its first), an
            // error broadcast with no exception is sent, but true is still returned.
            final DictSession edition = langCtx == null ? null
                    : langCtx.getDictManager().loadSession(AppBase.getInstance().getEdition().getPlugin());
            if (langCtx != null && (edition == null || edition.getEntryWithFlag(-1L, false) == null)) {
                sendErrorBroadcast(null, this);
                return true;
            }
        } catch (Exception e) {
            AppLog.errorWithException(logTag, "Unable to read freshly installed dict", e);
        }

        // Reached after the dictionary passed its check, or when no language context exists or the
        // check threw. Widgets and the lookup context are refreshed before COMPLETE is sent.
        StackWidgetProvider.refreshAppWidgets(false, true, this);
        LangContext lookupContext = (LangContext) AppContext.getLangContext(
                AppBase.getInstance().getDictionaryStore(), this);
        if (lookupContext != null) {
            lookupContext.refresh();
        }
        sendCompleteBroadcast(this);
        return true;
    }

    /**
     * Takes and clears the stored intent under the class lock, the same lock setLastBroadcast
     * holds, so each stored broadcast is replayed at most once. The send happens outside the lock,
     * and nothing stored returns false.
     */
    public static boolean resendLastBroadcast(Context context) {
        final Intent intent;
        synchronized (FirstTimeInstallService.class) {
            intent = lastBroadcast;
            lastBroadcast = null;
        }
        if (intent == null) {
            return false;
        }
        AppLog.info(logTag, "resending last broadcast intent");
        context.sendBroadcast(intent);
        return true;
    }

    private static synchronized void setLastBroadcast(@Nullable Intent intent) {
        lastBroadcast = intent;
    }

    /**
     * @param totalSize the combined size of the installers
     * @param numInsts  the number of installers
     * @return the estimated required free space for installation
     */
    private static int estimateRequiredSpace(int totalSize, int numInsts) {
        // Adds 20 * 1024 per installer to the size, then 10 percent, and truncates. Example: a
        // total of 1,000,000 with 2 installers gives (1,000,000 + 40,960) * 1.1 = 1,145,056.
        return (int) (((totalSize) + numInsts * 20 * 1024) * 1.1);
    }

    private static void sendCompleteBroadcast(Context context) {
        final Intent intent = new Intent("com.brisavik.action.COMPLETE");
        context.sendBroadcast(intent);
        setLastBroadcast(intent);
    }

    private static void sendErrorPromptBroadcast(int resError, Context context) {
        final Intent intent = new Intent("com.brisavik.action.ERROR_PROMPT");
        intent.putExtra("errorResId", resError);
        context.sendBroadcast(intent);
        setLastBroadcast(intent);
    }

    /**
     * Uses the same ERROR_PROMPT action as sendErrorPromptBroadcast but puts the Throwable under
     * "error" instead of a resource id. installAll sends it with null when the dictionary check
     * fails.
     */
    private static void sendErrorBroadcast(@Nullable Throwable exception, Context context) {
        final Intent intent = new Intent("com.brisavik.action.ERROR_PROMPT");
        intent.putExtra("error", exception);
        context.sendBroadcast(intent);
        setLastBroadcast(intent);
    }

    /**
     * Like the other senders it stores the intent, so a late receiver gets the newest progress
     * value.
     */
    private void sendProgressBroadcast(int progress, int max, Context context) {
        Intent intent = new Intent("com.brisavik.action.PROGRESS");
        intent.putExtra("progressValue", progress);
        intent.putExtra("progressMax", max);
        context.sendBroadcast(intent);
        setLastBroadcast(intent);
    }

    /**
     * installRequired says whether any mandatory plugin is involved, and installSpace carries the
     * space estimate chosen in onHandleIntent.
     */
    private static void sendStoragePromptBroadcast(boolean isRequired, int requiredSpace, Context context) {
        final Intent intent = new Intent("com.brisavik.action.STORAGE_PROMPT");
        intent.putExtra("installRequired", isRequired);
        intent.putExtra("installSpace", requiredSpace);
        context.sendBroadcast(intent);
        setLastBroadcast(intent);
    }

    /**
     * Stores the current app version code, so isOptionalUpdateIgnored stays true until the version
     * code rises above it.
     */
    public static void setIgnoreOptionalUpdates(AppPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("firstTimeInstallService.ignoreOptionalUpdatesVersionCode", AppUtils.getVersionCode(preferences.getContext()));
        editor.apply();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        AppLog.debug(logTag, "onHandleIntent()...");

        // Ignores the intent while the install phase is running.
        if (inProgress) {
            AppLog.debug(logTag, "...already in progress");
            return;
        }

        // With the foreground extra, the service runs in the foreground under the minimal
        // maintenance notification, and that id is cancelled right after startForeground.
        final boolean isForeground = intent.getBooleanExtra("foreground", false);
        if (isForeground) {
            AnalyticsFacade.logEventWithLabel("generic", "firstTimeInstallServiceForeground");
            final Notification notification = createForegroundNotification(this);
            startForeground(NOTIFICATION_ID, notification);
            getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
        }


        // The plugin list is recomputed here rather than read from the intent. An empty list still
        // sends COMPLETE, so receivers get a final broadcast.
        final Map installers = new LinkedHashMap();
        AppBase.getInstance().applyOptions(installers);
        if (installers.isEmpty()) {
            AppLog.info(logTag, "...nothing to do!");
            AnalyticsFacade.logCategoryEvent(AnalyticsFacade.LogCategory.FIRST_TIME_INSTALL, "nothingToDo");
            sendCompleteBroadcast(this);
            return;
        }

        final StorageManager dirs = StorageManager.getInstance(this);
        dirs.clearOldLogs();
        Map resolvedInstallers = new LinkedHashMap();
        int manuallyAddedSizes = 0;
        // Resolves each plugin to an installer. A mandatory plugin without one goes to
        // InstallService when a latest manifest exists, and its installer and installation sizes
        // are added to manuallyAddedSizes. A mandatory one with no manifest is skipped silently,
        // and an optional one is skipped with a log entry.
        for (Object obj : installers.entrySet()) {
            Map.Entry entry = (Map.Entry) obj;
            Plugin cmp = (Plugin) entry.getKey();
            final PluginInstaller installer = cmp.createInstaller(dirs);
            if (installer == null) {
                final Boolean isMandatory = (Boolean) entry.getValue();
                if (isMandatory == Boolean.TRUE) {
                    final PluginManifest manifest = cmp.getLatestManifest(getApplicationContext());
                    if (manifest == null) {
                        continue;
                    }
                    InstallService.installPlugin(cmp, false, getApplicationContext());
                    final int manifestSizes = (manifest.getInstallerSize() + manifest.getInstallationSize());
                    manuallyAddedSizes += manifestSizes;
                } else {
                    AppLog.info(logTag, "Ignoring plugin install, because installer not available and install not mandatory: " + cmp);
                }
            } else {
                resolvedInstallers.put(installer, (Boolean) entry.getValue());
            }
        }
        Pair sizes = calculateSizes(resolvedInstallers);
        // Hand-off sizes count toward both required and total. They add no per-installer overhead,
        // because estimateRequiredSpace uses only the resolved count.
        if (manuallyAddedSizes > 0) {
            sizes = Pair.create((Integer) sizes.first + manuallyAddedSizes, (Integer) sizes.second + manuallyAddedSizes);
        }
        int requiredSpaceRequired = estimateRequiredSpace((Integer) sizes.first, resolvedInstallers.size());
        int totalSpaceRequired = estimateRequiredSpace((Integer) sizes.second, resolvedInstallers.size());
        // Checked against the original plugin map, so it is true even when every mandatory plugin
        // was handed off or skipped.
        boolean requiredInstall = installers.containsValue(Boolean.TRUE);
        final StorageManager.StorageType preferredStorageType = StorageManager
                .getPreferredStorageType(AppPreferences.getInstance(getApplicationContext()));

        if (needsStoragePrompt(preferredStorageType, dirs, requiredSpaceRequired, totalSpaceRequired)) {
            // Sends the required estimate when it is positive, otherwise the total estimate. The
            // intent then ends without installing, and inProgress stays false.
            sendStoragePromptBroadcast(requiredInstall, requiredSpaceRequired > 0 ? requiredSpaceRequired
                    : totalSpaceRequired, this);
            return;
        }
        // Set only after the storage check, so startIfNeeded reopens the activity only during real
        // installs. The finally block always clears it.
        inProgress = true;
        try {
            final long startTime = System.currentTimeMillis();

            PowerManager pm = getSystemService(PowerManager.class);
            // A SecurityException on acquire is logged, and the install goes on without a lock.
            if (pm != null && wakeLock == null) {
                try {
                    AppLog.debug(logTag, "acquiring wake lock");
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, logTag);
                    wakeLock.acquire();
                } catch (SecurityException e) {
                    AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.FIRST_TIME_INSTALL,
                            "wakeLockAcquireError", e);
                }
            }

            if (this.installAll(resolvedInstallers, dirs)) {
                // success is only recorded if the install took at most 5 minutes
                final long time = System.currentTimeMillis() - startTime;
                if (time <= 300000) {
                    AnalyticsFacade.logStatsValue("firstTimeInstallSuccess", time);
                }
            }
        } catch (Throwable e) {
            // Every failure, including a rethrown mandatory install error, becomes an error
            // broadcast. Messages containing the no-space text go to a separate analytics event.
            sendErrorBroadcast(e, this);
            String msg = e.getMessage();
            if (msg != null && msg.contains("no space left on device")) {
                AnalyticsFacade.eventBuilder("generic")
                        .setAction("firstTimeInstallNoSpaceLeft").addParam("errorMsg", msg)
                        .send();
            } else {
                AnalyticsFacade.logCategoryException(AnalyticsFacade.LogCategory.FIRST_TIME_INSTALL, "firstTimeInstall", e);
            }
        } finally {
            inProgress = false;
            // The lock is released under the service's monitor and the field is cleared, so the
            // next intent can acquire a fresh one. Release errors are only logged.
            synchronized (this) {
                if (wakeLock != null) {
                    AppLog.debug(logTag, "releasing wake lock");
                    try {
                        wakeLock.release();
                    } catch (Exception e) {
                        AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.FIRST_TIME_INSTALL,
                                "wakeLockReleaseError", e);
                    }
                    wakeLock = null;
                }
            }
            AppLog.debug(logTag, "... finished onHandleIntent()");
        }
    }
}
