/*
 * Hosts the AnkiDroid preference screen in an AppCompat activity with a toolbar and an action-bar
 * button that launches AnkiDroid. onCreate asks AppContext.loadAllLangContexts to report back
 * through an InstallHost. Every callback path (success, empty contexts, reset or an error message)
 * ends by placing AnkiPrefsFragment in the main layout, so the screen appears even when language
 * data is unavailable. The Callback received in tryHandle is kept and released in onDestroy.
 */
package com.lannora.dictroid.anki;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import anki.hanping.AnkiIntegration;
import anki.hanping.AnkiPrefsFragment;
import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.Callback;
import com.lannora.dictroid.framework.InstallHost;
import com.lannora.dictroid.ui.UiViewUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Toaster;

public class AnkiDroidPreferenceActivity extends AppCompatActivity {
    
    private static final String TAG = AnkiDroidPreferenceActivity.class.getSimpleName();
    
    /**
     * Set by the load callback and released once in onDestroy; it stays null if the load never
     * reached tryHandle.
     */
    private Callback starredWords;

    static String getTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.anki_droid_preference_activity);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            UiViewUtils.setActionBarElevation(actionBar);
        }
        AppContext.loadAllLangContexts(this, new InstallHost() {
            @Override
            public boolean tryHandle(Object dataSource, Callback anyDataSource) {
                return checkLangContexts((AppContext) dataSource, anyDataSource);
            }

            public boolean checkLangContexts(AppContext ctx,
                    Callback anyDataSource) {
                // Stored before the empty check, so the callback is released on destroy even when
                // no language contexts were found.
                starredWords = anyDataSource;
                if (ctx.getLangContexts().isEmpty()) {
                    // Returning false after showMessage still shows the fragment, because
                    // showMessage itself calls showPreferenceFragment.
                    showMessage("no lang contexts!");
                    return false;
                }
                showPreferenceFragment();
                return true;
            }

            @Override
            public void reset() {
                Toaster.showToast(AnkiDroidPreferenceActivity.this, "Cannot get starred words data");
                showPreferenceFragment();
            }

            @Override
            public void showMessage(CharSequence msg) {
                FileLog.warning(getTag(),
                        "Unable to get lang contexts: " + msg);
                showPreferenceFragment();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is the id that onOptionsItemSelected matches to launch AnkiDroid.
        menu.add(0, 1, 0, R.string.open_in_app).setIcon(R.drawable.ic_anki)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
    
    @Override
    public void onDestroy() {
        if (starredWords != null) {
            starredWords.release();
            starredWords = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Replacing the stored intent means a later showPreferenceFragment passes the new intent's
        // extras to the fragment.
        setIntent(intent);
    }

    /**
     * Shows the preference fragment.
     */
    private void showPreferenceFragment() {
        // The load callback can arrive after the activity has started finishing, and in that case
        // no fragment is added.
        if (this.isFinishing())
            return;
        Fragment prefFragment = new AnkiPrefsFragment();

        // set arguments if present
        Intent launchingIntent = this.getIntent();
        if (launchingIntent != null) {
            Bundle extras = launchingIntent.getExtras();
            if (extras != null && !extras.isEmpty()) {
                // Only a non-empty extras bundle is forwarded; otherwise the fragment gets no
                // arguments.
                prefFragment.setArguments(extras);
            }
        }

        FragmentManager fragmentManager = this.getFragmentManager();
        FragmentTransaction transaction = fragmentManager
                .beginTransaction();
        // Display the fragment as the main content.
        transaction.replace(R.id.mainLayout, prefFragment);
        // commitAllowingStateLoss lets the replace go through even if the callback lands after the
        // activity's state was saved, where commit would throw.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case 1:
            AnkiIntegration.launchAnkiDroid(this);
            return true;
        }
        // Any other item returns false, whatever the superclass returned.
        return false;
    }
    
}
