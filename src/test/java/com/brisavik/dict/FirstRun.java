package com.brisavik.dict;

import android.content.Context;
import android.content.Intent;

import app.core.AppBase;

import com.lannora.dictroid.framework.FirstTimeInstallService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * First run as the app starts it: FirstTimeInstallService installs the bundled add-ons on its own
 * thread while the main looper runs (the install asks the main thread for the AppContext).
 */
public class FirstRun {

    public static void run() throws InterruptedException {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(context, FirstTimeInstallService.class);
        Robolectric.buildService(FirstTimeInstallService.class, intent).create().startCommand(0, 1);
        final Map<Object, Object> pending = new LinkedHashMap<>();
        final long end = System.currentTimeMillis() + 60_000;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            pending.clear();
            AppBase.getInstance().applyOptions(pending);
        } while (!pending.isEmpty() && System.currentTimeMillis() < end);
        if (!pending.isEmpty()) {
            throw new AssertionError("add-ons not installed: " + pending);
        }
    }
}
