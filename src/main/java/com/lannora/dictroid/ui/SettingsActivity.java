/*
 * Shows the settings screen: it inflates the layout, gives the support action bar the standard
 * elevation and puts a new PreferencesFragment into the optionsFrame container.
 */
package com.lannora.dictroid.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lannora.dictroid.R;
import com.lannora.dictroid.util.UserPreferences;

public class SettingsActivity extends AppCompatActivity {

    @SuppressWarnings({"FieldCanBeLocal"})
    private UserPreferences settingsManager;

    @SuppressWarnings({"FieldCanBeLocal"})
    private UserPreferences.Theme settingsSession;

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        setContentView(2131558563);
        UiViewUtils.setActionBarElevation(getSupportActionBar());

        settingsManager = UserPreferences.getInstance(this);
        settingsSession = settingsManager.getTheme();

        // Uses the platform fragment manager, not the support one; replace removes whatever
        // optionsFrame held before.
        getFragmentManager().beginTransaction().replace(R.id.optionsFrame, PreferencesFragment.newInstance()).commit();
    }

}
