/*
 * Keeps one process-wide set of license state flags and shows the matching license dialog. The
 * constructor sets FLAG_INIT_TIME when the recent-check window has passed. It also starts an
 * asynchronous license check, whose callback sets or clears FLAG_INSTALL_TIME. updateFlags is the
 * only path that changes the flags, and it tells registered StateListeners on the main thread only
 * when the flags go from none to some. The static show methods build an AlertDialog whose message
 * comes from toMessageResource or from the caller, and a ShowCondition decides whether dismissing
 * it finishes the activity.
 */
package com.lannora.dictroid.util;

import app.licensing.LicenseStatusSource;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lannora.lib.common.AppResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that tracks the license state flags and shows the related dialog.
 */
public class RatePrompter {
  private static final String LOG_TAG = "f0";

  /**
   * Created lazily by getInstance with the application context, so the flags survive across
   * activities.
   */
  private static RatePrompter instance = null;
  private final AppPreferences settings;
  private final LicenseStatusSource ratingTask;

  private final Context context;
  /**
   * Bit set of FLAG_* values; for example 1 | 4 = 5 means both flags are set.
   */
  private int stateFlags = 0;
  /**
   * Guarded by synchronizing on the list itself, because addListener, removeListener and
   * notifyListeners can run on different threads.
   */
  private final List<StateListener> listeners = new ArrayList<>();

  private static final int NO_FLAGS = 0;
  static final int FLAG_INIT_TIME = 1;
  static final int FLAG_INSTALL_TIME = 4;

  /**
   * Decides whether dismissing the dialog also finishes the activity: ALWAYS does, NEVER never
   * does, and INVALID does only while FLAG_INIT_TIME is set.
   */
  public enum ShowCondition {
    ALWAYS {
      @Override
      boolean shouldShow(final RatePrompter ratePrompter) {
        return true;
      }
    }, INVALID {
      @Override
      boolean shouldShow(final RatePrompter ratePrompter) {
        if (ratePrompter == null) return false;
        return !ratePrompter.isEnabled();
      }
    }, NEVER {
      @Override
      boolean shouldShow(final RatePrompter ratePrompter) {
        return false;
      }
    };

    abstract boolean shouldShow(final RatePrompter ratePrompter);
  }

  /**
   * Starts with the init-time check; the license check only runs when the edition requires one and
   * the build is at least an hour old.
   */
  private RatePrompter(final AppPreferences appPreferences, final AppStoreLauncher appStoreLauncher,
                       final Context context) {
    settings = appPreferences;
    this.context = context;
    // updateFlags posts the first notification to the main handler, so listeners added before that
    // post runs still receive it.
    if (!isRecentlyChecked())
      updateFlags(FLAG_INIT_TIME, true);
    final AppEdition appEdition = AppEdition.fromContext(context);
    if (appEdition != null && !appEdition.requiresLicenseCheck()) {
      this.ratingTask = null;
    } else {
      // ratingTask stays null for editions that report no license check is required.
      final LicenseStatusSource licenseChecker = appStoreLauncher.getLicenseChecker(appPreferences);
      this.ratingTask = licenseChecker;
      // only check once the build is at least an hour old
      final long timeSince = getTimeSinceFlag(context);
      // getTimeSinceFlag returns -1 when the build time is unknown, and -1 is below 3600000, so
      // the license check is skipped in that case too.
      if (timeSince < 3600000L)
        return;

      // A cached unlicensed result is flagged right away; the asynchronous check may clear it
      // later through onTimerFired.
      final boolean prompted = licenseChecker.isUnlicensed();
      if (prompted)
        updateFlags(FLAG_INSTALL_TIME, true);
      licenseChecker.checkLicense(RatePrompter.this::onTimerFired);
    }
  }

  /**
   * True while the app is still inside a grace window; once it returns false, the constructor sets
   * FLAG_INIT_TIME.
   */
  private boolean isRecentlyChecked() {
    final long millisSinceBuild = getTimeSinceFlag(context);
    final long millisSinceInstall = Math.abs(System.currentTimeMillis() - settings.getInstallTime());
    final long millisSinceUpdate;
    // A negative value means the build time could not be read: debug builds count as recent, and
    // otherwise the time since install stands in for the time since the build.
    if (millisSinceBuild < 0) {
      //if we can't read the BuildConfig's timestamp
      if (BuildConfigReader.isDebugEnabled(context))
        return true;
      millisSinceUpdate = millisSinceInstall;
    } else {
      millisSinceUpdate = millisSinceBuild;
    }
    // within 4 weeks of the build
    if (millisSinceUpdate < 2419200000L)
      return true;
    // within a week of the install
    if (millisSinceInstall < 604800000L)
      return true;
    // For a build that is not newer, the window extends to 91 days (7862400000 ms); otherwise the
    // answer depends on whether an app store launcher with store support exists.
    if (!AppUtils.isNewerBuild(context)) {
      return millisSinceUpdate < 7862400000L;
    }
    final AppStoreLauncher appStoreLauncher = AppStoreLauncher.getInstance(context);
    return appStoreLauncher != null && appStoreLauncher.hasAppStoreSupport();
  }

  /**
   * Reads the flags once, so every listener receives the same pair of values even if the flags
   * change during the loop.
   */
  private void notifyListeners() {
    final int allFlags = stateFlags;
    if (allFlags == 0) return;
    final List<StateListener> listenersCopy;
    // Copies the list under the lock and calls the listeners outside it, so a listener can add or
    // remove listeners without a ConcurrentModificationException.
    synchronized (listeners) {
      listenersCopy = new ArrayList<>(listeners);
    }
    if (listenersCopy.isEmpty()) {
      FileLog.debug(LOG_TAG, "No one listening to state flags");
      return;
    }
    final int displayFlags = getDisplayFlags();
    if (displayFlags == 0) return;
    for (final StateListener stateListener : listenersCopy) {
      stateListener.onFlagsChanged(allFlags, displayFlags);
    }
  }

  /**
   * Absolute milliseconds between now and the build time, or -1 when BuildConfigReader has no
   * build time.
   */
  public static long getTimeSinceFlag(final Context context) {
    final BuildConfigReader buildConfigReader = BuildConfigReader.getInstance(context);
    final long buildTimeMillis = buildConfigReader.getBuildTimeMillis(-1);
    if (buildTimeMillis < 0) return -1;
    return Math.abs(System.currentTimeMillis() - buildTimeMillis);
  }

  /**
   * FLAG_INSTALL_TIME takes priority: flags 5 or 4 give the unlicensed message, flags 1 gives the
   * not-verified message, and 0 gives 0.
   */
  public static int toMessageResource(final int flags) {
    if (flags == NO_FLAGS) return 0;
    if ((flags & FLAG_INSTALL_TIME) != 0) {
      return AppResources.StringRes.unlicensedMessage;
    } else {
      return AppResources.StringRes.licenseNotVerifiedMessage;
    }
  }

  public static void showWithMessage(int message, final ShowCondition showCond, final Runnable retryTask,
                                     final Activity activity) {
    CharSequence messageStr = activity.getText(message);
    showDialogInternal(messageStr, showCond, retryTask, activity);
  }

  /**
   * getDisplayFlags already returns a string resource id, and 0 falls back to the unlicensed
   * message; with NEVER, dismissing the dialog keeps the activity open.
   */
  public static void showDefault(final Activity activity) {
    final int flags = RatePrompter.getInstance(activity).getDisplayFlags();
    final ShowCondition showCond = ShowCondition.NEVER;
    CharSequence messageStr = activity.getText(flags != 0 ? flags : AppResources.StringRes.unlicensedMessage);
    showDialog(messageStr, showCond, activity);
  }

  public static void showDialog(final CharSequence message, final ShowCondition showCond, final Activity activity) {
    showDialogInternal(message, showCond, () -> refreshState(activity), activity);
  }

  public static void showDialogInternal(final CharSequence initMessage, final ShowCondition showCond,
                                        final Runnable retryTask,
                                        final Activity activity) {
    // A null condition means the activity is not finished on dismiss; evaluating the condition
    // also creates the singleton if it does not exist yet.
    final boolean showOnDismiss = showCond == null ? false : showCond.shouldShow(getInstance(activity));

    // Any failure while building or showing the dialog is logged as a warning, and no dialog
    // appears.
    try {
      final AppEdition appEdition = AppEdition.fromContext(activity);

      final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);

      alertBuilder.setIcon(AppEdition.getIconRes(activity));
      alertBuilder.setTitle(appEdition.shortNameResId);

      alertBuilder.setMessage(initMessage);
      alertBuilder.setCancelable(false);
      // The dialog cannot be cancelled, so one of these buttons closes it; Retry appears only when
      // a retry task is given.
      alertBuilder.setNegativeButton(AppResources.StringRes.openSettingsButton, (dialog, which) -> openSettings(activity, dialog, which));
      alertBuilder.setNeutralButton(android.R.string.ok, null);
      if (retryTask != null) {
        alertBuilder.setPositiveButton(AppResources.StringRes.retryButton, (dialog, which) -> runAction(retryTask, dialog, which));
      }
      if (showOnDismiss) {
        AppUtils.showDialogWithDismissListener(alertBuilder, (dialog) -> finishActivity(activity, dialog));
      } else {
        alertBuilder.show();
      }
    } catch (Exception e) {
      FileLog.warning(LOG_TAG, e.getMessage());
    }
  }

  /**
   * The default retry action opens the edition's purchase flow.
   */
  private static void refreshState(Activity activity) {
    final AppEdition appEdition = AppEdition.fromContext(activity);
    appEdition.launchPurchase(false, activity);
  }

  private static void openSettings(Activity activity, DialogInterface dialog, int which) {
    final Intent intent = new Intent(Settings.ACTION_SETTINGS);
    // The toast appears only if the settings screen actually started.
    if (AppUtils.startActivitySafely(intent, activity)) {
      Toaster.showToastWithDuration(activity, "Scroll down to Accounts/Google", Toast.LENGTH_LONG);
    }
  }

  private static void runAction(Runnable retryTask, DialogInterface dialog, int which) {
    retryTask.run();
  }

  public static void showWithRetry(final Runnable retryTask, final Activity activity) {
    showWithMessage(AppResources.StringRes.licenseRetryMessage, ShowCondition.NEVER, retryTask, activity);
  }

  /**
   * Skips activities that are already finishing; exceptions from finish() are logged, not
   * rethrown.
   */
  private static void finishActivity(final Activity activity, final DialogInterface dialog) {
    if (activity.isFinishing()) {
      FileLog.debug(LOG_TAG, "already finished");
      return;
    }
    try {
      FileLog.debug(LOG_TAG, "Finishing activity: " + activity);
      activity.finish();
      FileLog.debug(LOG_TAG, "...finished activity");
    } catch (Exception e) {
      FileLog.errorWithException(LOG_TAG, "Failed to finish activity", e);

    }
  }

  /**
   * Double-checked creation under the class lock so concurrent callers share one instance.
   */
  public static RatePrompter getInstance(final Context context) {
    if (instance == null) {
      synchronized (RatePrompter.class) {
        if (instance == null) {
          final Context appContext = AppUtils.getApplicationContextSafe(context);
          final AppPreferences appPreferences = AppPreferences.getInstance(appContext);
          final AppStoreLauncher appStoreLauncher = AppStoreLauncher.getInstance(appContext);
          instance = new RatePrompter(appPreferences, appStoreLauncher, appContext);
        }
      }
    }
    return instance;
  }

  /**
   * A null result means the check gave no answer, so the flags stay as they are; true clears
   * FLAG_INSTALL_TIME and false sets it.
   */
  private void onTimerFired(final Boolean result) {
    if (result == null) return;
    updateFlags(FLAG_INSTALL_TIME, !result);
  }

  /**
   * Returns false when the flags did not change. For example, adding 4 to 0 gives 4 and notifies
   * listeners, while adding 1 to 4 gives 5 and notifies no one.
   */
  private boolean updateFlags(final int flags, final boolean add) {
    final int oldFlags = stateFlags;
    if (add)
      stateFlags = stateFlags | flags;
    else
      stateFlags = stateFlags & ~flags;

    if (oldFlags == stateFlags) return false;

    // Only the change from no flags to some flags is posted to the main thread for listeners.
    if (oldFlags == NO_FLAGS) {
      Handler mainHandler = AppUtils.getMainHandler();
      mainHandler.post(this::notifyListeners);
      return true;
    }
    return true;
  }

  public int getFlags() {
    return stateFlags;
  }

  public int getDisplayFlags() {
    return toMessageResource(getFlags());
  }

  /**
   * Enabled until FLAG_INIT_TIME is set, whatever the license flag says.
   */
  public boolean isEnabled() {
    return (stateFlags & FLAG_INIT_TIME) == 0;
  }

  /**
   * Duplicates are ignored, so one listener is never called twice for one change.
   */
  public void addListener(final StateListener stateListener) {
    synchronized (listeners) {
      if (!listeners.contains(stateListener))
        listeners.add(stateListener);
    }
  }

  public void removeListener(final StateListener stateListener) {
    synchronized (listeners) {
      listeners.remove(stateListener);
    }
  }

  public interface StateListener {
    void onFlagsChanged(int allFlags, int displayFlags);
  }
}
