/*
 * Builds the app's notifications and works around display problems seen on MIUI devices.
 * buildNotification picks a MIUI-aware builder when AppUtils.isMiui reports MIUI and a plain
 * NotificationCompat.Builder otherwise, then applies the same shared defaults to either one. The
 * MIUI builder fills in hint text when a notification has actions but no body text. If the user
 * has switched the workaround on, it also patches the built notification through reflection.
 * createMiuiPreference offers that switch only on MIUI devices below API N_MR1, and it stores the
 * choice under the same preference key that build() reads.
 */
package com.lannora.dictroid.util;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.Preference;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.analytics.AnalyticsFacade;

import com.lannora.dictroid.ui.LayoutCheckBoxPreference;
import com.lannora.lib.common.AppResources;

import java.lang.reflect.Field;

/**
 * Wraps a Notification for display on a MIUI device, auto-adding workarounds where necessary
 */
public abstract class MiuiNotifications extends NotificationCompat.Builder {

  private static final String LOG_TAG = "Y";

  /**
   * Private, so the only subclass is the nested MiuiNotificationBuilder; callers get instances
   * through buildNotification.
   */
  private MiuiNotifications(final Context context, final String channelId) {
    super(context, channelId);
  }

  /**
   * Returns the builder still open, so callers can add text and actions before calling build(); on
   * MIUI, that build() call is where the workaround runs.
   */
  public static NotificationCompat.Builder buildNotification(final int iconResId, final String channelId, final Context context) {
    final NotificationCompat.Builder ret;
    if (AppUtils.isMiui(context)) {
      ret = new MiuiNotificationBuilder(context, channelId);
    } else {
      ret = new NotificationCompat.Builder(context, channelId);
    }
    // Shared defaults for both builder kinds: no timestamp, an accent colour from API N up, and
    // the edition's small icon when one can be resolved.
    ret.setShowWhen(false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      ret.setColor(ContextCompat.getColor(context, AppResources.Colors.accent));
    }
    final AppEdition appEdition = AppEdition.fromContext(context);
    if (appEdition != null) {
      ret.setSmallIcon(appEdition.getThemeRes());
    }
    // The large icon is optional: if the bitmap cannot be loaded, the notification is built
    // without one.
    final Bitmap icon = BitmapFiles.loadIcon(iconResId, context);
    if (icon != null)
      ret.setLargeIcon(icon);
    return ret;
  }

  /**
   * Returns null when no workaround is needed (API N_MR1 or later, or not MIUI), so the caller
   * must check for null before adding the preference.
   */
  public static Preference createMiuiPreference(final Activity activity) {
    if (needsWorkaround(activity)) {
      final Preference checkBoxPreference = new LayoutCheckBoxPreference(activity);
      checkBoxPreference.setTitle("Enable MIUI notification bug workaround");
      checkBoxPreference.setSummary("Only set this if notification not working properly");
      //noinspection deprecation
      checkBoxPreference.setDefaultValue(isWorkaroundEnabled(activity));
      // The listener persists the new value and returns true, so the checkbox accepts the change.
      checkBoxPreference.setOnPreferenceChangeListener((preference, newValue) -> onWorkaroundPreferenceChanged(activity, preference, newValue));
      return checkBoxPreference;
    }
    return null;
  }

  private static boolean isWorkaroundEnabled(final Context context) {
    final AppPreferences appPreferences = AppPreferences.getInstance(context);
    return appPreferences.getBoolean("xiaomiNotificationWorkaroundEnabled", false);
  }

  /**
   * Below N_MR1 and on MIUI is the same range in which applyMiuiWorkaround does anything.
   */
  private static boolean needsWorkaround(final Context context) {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 && AppUtils.isMiui(context);
  }

  private static boolean onWorkaroundPreferenceChanged(final Activity activity, final Preference preference, final Object newValue) {
    // Any value other than Boolean.TRUE, including null, is stored as false.
    saveWorkaroundEnabled(activity, newValue == Boolean.TRUE);
    return true;
  }

  private static void saveWorkaroundEnabled(final Context context, final boolean newValue) {
    // Records the choice as an analytics user property, then writes it asynchronously with apply()
    // under the key that isWorkaroundEnabled reads.
    AnalyticsFacade.setUserProperty("xiaomiNotificationWorkaroundEnabled", String.valueOf(newValue));
    final AppPreferences appPreferences = AppPreferences.getInstance(context);
    appPreferences.edit()
        .putBoolean("xiaomiNotificationWorkaroundEnabled", newValue)
        .apply();
  }

  private static class MiuiNotificationBuilder extends MiuiNotifications {
    /**
     * Both start false and reflect only the most recent call to their setter, so a later blank
     * value clears an earlier non-blank one.
     */
    private boolean contentTextSet = false;
    private boolean bigTextSet = false;

    @Override
    public MiuiNotificationBuilder setContentText(final CharSequence text) {
      // These overrides record whether non-blank text was passed, so build() knows which parts to
      // fill in.
      super.setContentText(text);
      bigTextSet = !TextHelper.isBlank(text);
      return this;
    }

    @Override
    public MiuiNotifications setContentTitle(final CharSequence text) {
      super.setContentTitle(text);
      contentTextSet = !TextHelper.isBlank(text);
      return this;
    }

    @Override
    public Notification build() {
      // When no non-blank text went through setContentText(), a hint is supplied, and
      // setContentTitle() gets the edition title only if it had no text either.
      if (!bigTextSet && !mActions.isEmpty()) {
        // Reached only when the notification has at least one action, because on MIUI the buttons
        // stay hidden until the user expands it.
        FileLog.debug(LOG_TAG, "Auto-setting how-to-expand contentText for MIUI notification");
        //noinspection ConstantConditions
        if (!contentTextSet)
          super.setContentTitle(AppEdition.getTitle(mContext));
        // The hint depends on the MIUI major version: 10 or above gets the long-tap text, and
        // anything lower, for example 9, gets the two-finger drag text.
        final int buildVersion = AppUtils.getMajorVersion(mContext);
        if (buildVersion >= 10) {
          super.setContentText("Long-tap to reveal buttons");
        } else {
          super.setContentText("Drag down with two fingers to reveal buttons");
        }
      }
      // The workaround patches the finished Notification object, so it has to run after
      // super.build().
      final Notification builtNotification = super.build();
      if (isWorkaroundEnabled(mContext)) {
        applyMiuiWorkaround(builtNotification);
      } else {
        FileLog.info(LOG_TAG, "NOT applying MIUI notification bug workaround");
      }
      return builtNotification;
    }

    private MiuiNotificationBuilder(final Context context, final String channelId) {
      super(context, channelId);
    }

    /**
     * The version check repeats needsWorkaround's range, so enabling the preference has no effect
     * from N_MR1 on.
     */
    private static void applyMiuiWorkaround(final Notification notification) {
      // apply workaround for MIUI notification bug by marking the icon as customized
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
        return;
      }
      FileLog.info(LOG_TAG, "applying MIUI notification bug workaround");
      try {
        // Creates an android.app.MiuiNotification with customizedIcon set to true and assigns it
        // to the notification's public extraNotification field; all of this is looked up by name
        // at runtime.
        final Object extraNotification = Class.forName("android.app.MiuiNotification").newInstance();
        final Field customizedIcon = extraNotification.getClass().getDeclaredField("customizedIcon");
        customizedIcon.setAccessible(true);
        customizedIcon.set(extraNotification, true);
        final Field field = notification.getClass().getField("extraNotification");
        field.setAccessible(true);
        field.set(notification, extraNotification);
      } catch (Exception e) {
        // Any reflection failure, such as a missing class or field, is reported to analytics, and
        // the notification is returned without the patch.
        AnalyticsFacade.logLegacyException("miuiNotificationWorkaround", e);
      }
    }
  }
}
