/*
 * Shows a preferences screen by placing a font settings fragment in the activity's container,
 * passing the launching intent's extras as its arguments.
 */
package com.lannora.dictroid.lang.zh.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lannora.dictroid.ui.UiViewUtils;
import com.lannora.lib.common.R;

import app.settings.FontSettingsFragment;

/**
 * Activity hosting the Chinese preferences fragment; any intent extras are
 * passed on as the fragment's arguments.
 */
public class ZhPreferenceActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_activity);
        UiViewUtils.setActionBarElevation(getSupportActionBar());

        Fragment fontPrefs = new FontSettingsFragment();
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            // Arguments are set only for non-empty extras; otherwise the fragment gets none.
            if (extras != null && !extras.isEmpty()) {
                fontPrefs.setArguments(extras);
            }
        }

        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fontPrefs).commit();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        // Only stores the intent for later getIntent calls; the fragment already shown keeps its
        // original arguments.
        setIntent(newIntent);
    }
}
