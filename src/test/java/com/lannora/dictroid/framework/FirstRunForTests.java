package com.lannora.dictroid.framework;

import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;

/** Runs first run as the search screen starts it: the bundled add-ons get installed. */
public final class FirstRunForTests {

    private FirstRunForTests() {
    }

    public static void install(Context context) {
        final Intent intent = new Intent(context, FirstTimeInstallService.class);
        Robolectric.buildService(FirstTimeInstallService.class, intent).create().get().onHandleIntent(intent);
    }
}
