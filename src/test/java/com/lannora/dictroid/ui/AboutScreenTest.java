/*
 * Installs the bundled add-ons, binds AppContext with an install host that accepts each request
 * and does nothing else, and drains all loopers so that the languages load. It then opens About,
 * reads each row's title through the adapter, clicks Legal notices, and builds the activity that
 * click asked for in order to compare its rows. The rows helper renders each adapter position and
 * uses an empty string for a row without a title view.
 */
package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.Callback;
import com.lannora.dictroid.framework.FirstRunForTests;
import com.lannora.dictroid.framework.InstallHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** About and its legal notices, which name the installed add-ons. */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aboutLeadsToTheNoticesOfTheInstalledAddOns() {
        FirstRunForTests.install(context);
        // the search screen loads the languages
        AppContext.bind(context, new InstallHost() {
            // Answers true and never calls back, and the other two hooks are empty, so binding
            // runs with no screen behind it.
            @Override
            public boolean tryHandle(Object appContext, Callback callback) {
                return true;
            }

            @Override
            public void showMessage(CharSequence message) {
            }

            @Override
            public void reset() {
            }
        });
        // Loading runs on other loopers, so they are drained before About reads what is installed.
        idleAll();

        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                new Intent(context, AboutActivity.class)).setup().get();
        final List<String> rows = rows(about);
        // The empty entry is a row that has no title view.
        assertEquals("[Chinese Dictionary Lite, Version, More apps, Feedback, Support, , Buying apps in China,"
                + " Legal notices]", rows.toString());
        final ListView aboutList = about.findViewById(android.R.id.list);
        final int legal = rows.indexOf("Legal notices");
        // The row is found by its title, and performItemClick gets that position's view, as a tap
        // would.
        aboutList.performItemClick(aboutList.getAdapter().getView(legal, null, aboutList), legal, legal);
        // The shadow records the notices intent instead of launching it, and the test builds the
        // activity from that intent.
        final Intent notices = shadowOf(about).getNextStartedActivity();

        final LegalNoticesActivity legalNotices = Robolectric.buildActivity(LegalNoticesActivity.class, notices)
                .setup().get();
        // The loopers are drained again before the rows are read, so that work queued while the
        // notices screen set up has run.
        idleAll();
        assertEquals("[Chinese Dictionary Lite, Handwriting recognition by the gPen engine, Base audio (sample, silent),"
                + " Example sentences (sample),"
                + " Galnorel radicals, Dictionaries, CC-CEDICT (sample)]", rows(legalNotices).toString());
    }

    private static List<String> rows(Activity activity) {
        final ListView list = activity.findViewById(android.R.id.list);
        final ListAdapter adapter = list.getAdapter();
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            final View row = adapter.getView(i, null, list);
            final TextView title = row.findViewById(android.R.id.title);
            // A row without a title view reads as an empty string, which keeps one entry per
            // adapter position.
            rows.add(title == null ? "" : title.getText().toString());
        }
        return rows;
    }

    private static void idleAll() {
        // Background loopers are idled first and the main looper last, so work they post to main
        // runs in the same single pass.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
