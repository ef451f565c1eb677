package com.brisavik.dict;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import app.analytics.BaseApplication;
import app.core.AppBase;

import com.lannora.dictroid.framework.FirstTimeInstallService;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Android's part for the tests of this group: first run as the app starts it, intents
 * resolved through the manifest, and the main looper run while the app's threads work.
 */
public class TestApp {

    /**
     * The app's process-wide singletons, which Robolectric keeps from one test to the next in the
     * same class loader; each test is a new process of the app with its own files.
     */
    private static final String[][] SINGLETONS = {
            {"com.lannora.dictroid.framework.AppContext", "instance"},
            {"app.tags.TagManager", "instance"},
            {"app.tags.UserWordStore", "instances"},
            {"app.tags.CoreVocab", "instances"},
            {"app.core.ChinesePrefs", "instances"},
            {"com.lannora.dictroid.util.ContextPrefs", "instances"},
            {"com.lannora.dictroid.util.UserPreferences", "instance"},
            {"com.lannora.dictroid.util.AppPreferences", "instance"},
            {"com.lannora.dictroid.util.PrefsManager", "instance"},
            {"com.lannora.dictroid.util.RatePrompter", "instance"},
            {"com.lannora.dictroid.framework.SearchHistory", "instance"},
            {"app.stroke.StrokeIndex", "instance"},
            {"anki.hanping.AnkiIntegration", "instance"},
            {"font.FontLoader", "instances"},
            {"com.lannora.dictroid.framework.AppService", "pendingConnections"},
    };

    /** Starts the test as a new process: the singletons are dropped and this test's app is current. */
    public static void newProcess() {
        try {
            for (String[] singleton : SINGLETONS) {
                final Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                field.setAccessible(true);
                if (Map.class.isAssignableFrom(field.getType())) {
                    ((Map<?, ?>) field.get(null)).clear();
                } else if (Collection.class.isAssignableFrom(field.getType())) {
                    ((Collection<?>) field.get(null)).clear();
                } else {
                    field.set(null, null);
                }
            }
            final Field app = BaseApplication.class.getDeclaredField("instance");
            app.setAccessible(true);
            app.set(null, RuntimeEnvironment.getApplication());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * FirstTimeInstallService installs the bundled add-ons on its own thread while the main looper
     * runs (the install asks the main thread for the AppContext).
     */
    public static void firstRun() {
        newProcess();
        final Context context = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(context, FirstTimeInstallService.class);
        Robolectric.buildService(FirstTimeInstallService.class, intent).create().startCommand(0, 1);
        final Map<Object, Object> pending = new LinkedHashMap<>();
        waitFor(() -> {
            pending.clear();
            AppBase.getInstance().applyOptions(pending);
            return pending.isEmpty();
        });
    }

    /** Runs the main looper until the condition holds (at most 30 s). */
    public static void waitFor(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 30_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity of this app that the intent names or that the manifest resolves it to. */
    public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        if (component == null) {
            final Context context = RuntimeEnvironment.getApplication();
            final ResolveInfo info = context.getPackageManager().resolveActivity(
                    new Intent(intent).setPackage(context.getPackageName()), 0);
            if (info == null) {
                throw new AssertionError("no activity takes " + intent);
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        final ActivityController<? extends Activity> activity = Robolectric.buildActivity(
                Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup();
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
