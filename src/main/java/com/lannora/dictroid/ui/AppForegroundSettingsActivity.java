/*
 * Shows a settings dialog for the floating foreground service, or toggles that service directly
 * when launched with the shortcut action. onCreate inflates the popup, hides the checkboxes that
 * do not apply to the running Android version and fills the rest from AppForegroundService. The
 * dialog buttons save the boxes through saveSettings, and any dismissal finishes the activity. OK
 * broadcasts a settings change only when a counted setting changed, while Disable, offered only
 * below Android N, saves and then stops the service. A static flag tracks whether the screen is
 * resumed.
 */
package com.lannora.dictroid.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.AppForegroundService;
import com.lannora.dictroid.util.UserPreferences;

public class AppForegroundSettingsActivity extends Activity {

    /** True while this screen is in the foreground. */
    private static boolean active;

    /**
     * The flag is static, so it reflects the last instance that was resumed or paused.
     */
    public static boolean isActive() {
        return active;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    @SuppressWarnings("unused")
    public static boolean isLegacyAndroid() {
        // True below API 24; decides whether onCreate adds the Disable button.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    private void onDisableClick(CheckBox systemTriggerBox, CheckBox oldStyleBox,
                                CheckBox headsUpBox, CheckBox buttonBarBox,
                                CheckBox boldBox, DialogInterface dialog, int which) {
        // Saving first keeps the user's choices even though the service is stopped right after.
        saveSettings(systemTriggerBox, oldStyleBox, headsUpBox, buttonBarBox, boldBox);
        Intent serviceIntent = new Intent(this, AppForegroundService.class);
        stopService(serviceIntent);
    }

    @SuppressWarnings("UnusedParameters")
    private void onOkClick(CheckBox systemTriggerBox, CheckBox oldStyleBox,
                           CheckBox headsUpBox, CheckBox buttonBarBox, CheckBox boldBox,
                           DialogInterface dialog, int which) {
        // Only the four style boxes count as changes. Toggling just the system trigger box saves
        // it but sends no broadcast.
        boolean changed = saveSettings(systemTriggerBox, oldStyleBox, headsUpBox, buttonBarBox,
                boldBox);
        if (changed) {
            AppForegroundService.broadcastSettingsChanged();
        }
    }


    /**
     * Any dismissal, by a button or by cancelling, ends the activity, since the dialog is its only
     * UI.
     */
    private void onDialogDismiss(DialogInterface dialog) {
        finish();
    }

    /**
     * @return whether any settings were changed
     */
    private boolean saveSettings(CheckBox systemTriggerBox, CheckBox oldStyleBox,
                                 CheckBox headsUpBox, CheckBox buttonBarBox, CheckBox boldBox) {
        boolean changed = false;
        // the system trigger setting is saved but does not count as a change
        AppForegroundService.setSystemTrigger(systemTriggerBox.isChecked(), this);
        // Hidden boxes are skipped, so settings not offered on this device keep their stored value
        // instead of taking the box's unset state.
        if (oldStyleBox.getVisibility() == View.VISIBLE) {
            changed |= AppForegroundService.setForceOldStyle(oldStyleBox.isChecked(), this);
        }
        if (headsUpBox.getVisibility() == View.VISIBLE) {
            changed |= AppForegroundService.setHeadsUpEnabled(headsUpBox.isChecked(), this);
        }
        if (buttonBarBox.getVisibility() == View.VISIBLE) {
            changed |= AppForegroundService.setButtonBarEnabled(buttonBarBox.isChecked(), this);
        }
        if (boldBox.getVisibility() == View.VISIBLE) {
            changed |= AppForegroundService.setBoldPhonetic(boldBox.isChecked(), this);
        }
        return changed;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The shortcut action bypasses the dialog: the service is toggled and the activity
        // finishes before any view is inflated. A null intent falls through to the dialog.
        if ("com.brisavik.action.SHORTCUT".equals(intent == null ? null : intent.getAction())) {
            AppForegroundService.toggleService(this);
            finish();
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View popup = inflater.inflate(R.layout.app_foreground_popup2, null);

        UserPreferences prefs = UserPreferences.getInstance(this);
        // When debug settings are enabled, the old-style box stays visible on every version.
        boolean minimalSettings = prefs.isDebugSettingsEnabled();

        CheckBox systemTriggerBox = popup.findViewById(R.id.detectorEnabledCheckbox);
        // From API 31 the system trigger box is hidden; below that it shows whether the trigger
        // type is SYSTEM.
        boolean hasUnapprovedSystemTrigger = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        if (hasUnapprovedSystemTrigger) {
            systemTriggerBox.setVisibility(View.GONE);
        } else {
            boolean systemTriggerEnabled = AppForegroundService.getTriggerType(this)
                    == AppForegroundService.TriggerType.SYSTEM;
            systemTriggerBox.setChecked(systemTriggerEnabled);
        }

        CheckBox oldStyleBox = popup.findViewById(R.id.oldStyleCheckbox);
        // The old-style box is shown only up to API 25, unless debug settings are on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && !minimalSettings) {
            oldStyleBox.setVisibility(View.GONE);
        } else {
            oldStyleBox.setChecked(AppForegroundService.isForceOldStyle(this));
        }

        CheckBox headsUpBox = popup.findViewById(R.id.useHeadsUpCheckbox);
        // The heads-up box is never hidden, so saveSettings always writes its value.
        headsUpBox.setChecked(AppForegroundService.isHeadsUpEnabled(this));

        CheckBox buttonBarBox = popup.findViewById(R.id.showButtonBarCheckbox);
        // The button bar needs API 24 and service support, while the bold phonetic box below needs
        // API 25.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && AppForegroundService.isSupported()) {
            buttonBarBox.setVisibility(View.VISIBLE);
            buttonBarBox.setChecked(AppForegroundService.isButtonBarEnabled(this));
        } else {
            buttonBarBox.setVisibility(View.GONE);
        }

        CheckBox boldBox = popup.findViewById(R.id.boldCheckbox);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            boldBox.setVisibility(View.VISIBLE);
            boldBox.setChecked(AppForegroundService.isBoldPhonetic(this));
        } else {
            boldBox.setVisibility(View.GONE);
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(R.string.floating_window_config_title);
        alertBuilder.setIcon(AppContext.getAppIconId(this));
        alertBuilder.setView(popup);
        // On legacy versions a negative button disables the service; newer versions get only OK.
        if (isLegacyAndroid()) {
            alertBuilder.setNegativeButton(R.string.disable,
                    (dialog, which) -> onDisableClick(systemTriggerBox, oldStyleBox, headsUpBox,
                            buttonBarBox, boldBox, dialog, which));
        }
        alertBuilder.setNeutralButton(android.R.string.ok,
                (dialog, which) -> onOkClick(systemTriggerBox, oldStyleBox,
                        headsUpBox, buttonBarBox, boldBox, dialog, which));
        AlertDialog dialog = alertBuilder.show();
        // The listener is set on the dialog returned by show and finishes the activity on
        // dismissal.
        dialog.setOnDismissListener(this::onDialogDismiss);
    }
}
