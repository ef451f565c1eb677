package com.lannora.dictroid.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.FirstTimeInstallService;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The app's first run, and waiting for its main looper and background work. */
public final class AppRun {
    private AppRun() {
    }

    /** Runs the service that FirstTimeInstallActivity starts, which installs the bundled add-ons. */
    public static void installBundledAddOns() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstTimeInstallService.class);
        ServiceController<FirstTimeInstallService> service =
                Robolectric.buildService(FirstTimeInstallService.class, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Starts the search screen from the launcher and waits for its views; the drawer that it opens
     * after first run is closed, as the user swipes it away.
     */
    public static ActivityController<SearchActivity> startSearchScreen() {
        ActivityController<SearchActivity> controller =
                Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        SearchActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.main_flipper) != null);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START, false);
        return controller;
    }

    /**
     * Runs the main looper, its clock going on 20 ms a turn (for animations), until the condition
     * holds (at most 30 s, background threads running meanwhile).
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
