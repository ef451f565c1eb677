/*
 * Shows the clipboard monitoring settings as a dialog over an otherwise empty activity. Two
 * checkboxes hold whether the service starts on system startup and whether heads-up notifications
 * are on; both buttons save them through applySettings, and the Stop button also stops
 * AppForegroundService. Dismissing the dialog in any way finishes the activity, and from Android Q
 * onward an extra message is shown.
 */
package com.lannora.dictroid.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lannora.dictroid.framework.AppForegroundService;
import com.lannora.dictroid.framework.AppContext;
import app.analytics.AnalyticsFacade;
import com.lannora.hanping.app.lite.R;

public class AppForegroundServiceSettingsActivity extends Activity {

    static final String logTag = AppForegroundServiceSettingsActivity.class.getSimpleName();

    @Override
    @SuppressLint("InflateParams")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Inflated with a null parent because the view is handed to the dialog, which places it.
        View v = LayoutInflater.from(this).inflate(R.layout.app_foreground_service_settings, null);

        TextView textView = (TextView) v.findViewById(R.id.textView);

        // The text view is hidden before Android Q; from Q on it shows the
        // real_time_monitoring_unsupported_msg string.
        if (AppForegroundService.isBeforeAndroidQ()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(R.string.real_time_monitoring_unsupported_msg);
        }

        final CheckBox triggerOnSystemStartup = (CheckBox) v.findViewById(R.id.triggerOnSystemStartupCheckBox);
        // Checked only when the stored trigger type is SYSTEM; any other type leaves it unchecked.
        triggerOnSystemStartup.setChecked(AppForegroundService.getTriggerType(this) == AppForegroundService.TriggerType.SYSTEM);

		final CheckBox headsUpCheckBox = (CheckBox) v.findViewById(R.id.headsUpCheckBox);
		// Below Lollipop the heads-up box is hidden and its stored state is never loaded into it,
		// so applySettings must not save it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			headsUpCheckBox.setVisibility(View.GONE);
		} else {
			headsUpCheckBox.setChecked(AppForegroundService.isHeadsUpEnabled(this));
		}

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.clipboard_monitoring);
        builder.setIcon(AppContext.getAppIcon(this));
        builder.setView(v);
        // The Stop button saves the current choices before stopping the service, so they persist
        // even though monitoring ends.
        builder.setNegativeButton(R.string.stop, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                applySettings(triggerOnSystemStartup, headsUpCheckBox);
				Intent serviceIntent = new Intent(AppForegroundServiceSettingsActivity.this, AppForegroundService.class);
				stopService(serviceIntent);
            }});
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                    int i) {
                applySettings(triggerOnSystemStartup, headsUpCheckBox);
            }});
        // Dismissal follows either button and also a cancel, so the activity always finishes with
        // the dialog; a cancel saves nothing.
        builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
				
			}});
	}

    /**
     * The startup trigger is always saved; heads-up only while its box is visible, so the hidden,
     * never-loaded box below Lollipop cannot overwrite the stored value.
     */
    private void applySettings(CheckBox triggerOnSystemStartup,
			CheckBox headsUpCheckBox) {
		AppForegroundService.setSystemTrigger(triggerOnSystemStartup.isChecked(), this);
		if (headsUpCheckBox.getVisibility()==View.VISIBLE) {
			AppForegroundService.setHeadsUpEnabled(headsUpCheckBox.isChecked(), this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsFacade.activityStarted((Context) this);
	}

	@Override
	public void onStop() {
		AnalyticsFacade.activityStopped(this);
		super.onStop();
	}

}
