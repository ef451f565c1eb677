/*
 * Sends CustomReceiver two broadcasts with the same add-on uri and checks which one leads to a
 * service start. An unknown action must start nothing, while the download-request action must
 * start InstallService with EXTRA_STREAM pointing at that add-on's installer zip in the app's
 * assets.
 */
package com.lannora.dictroid.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.brisavik.dict.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The add-on installer notification's tap reaches CustomReceiver, which has InstallService install
 * the add-on of the notification's uri.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aDownloadRequestInstallsTheAddOn() {
        TestApp.firstRun();
        // setClass makes the broadcast explicit, so only CustomReceiver receives it.
        app.sendBroadcast(new Intent("com.brisavik.action.UNKNOWN", Uri.parse("/cmn/examples"))
                .setClass(app, CustomReceiver.class));
        // The assertion that follows relies on the broadcast having been handled by this point.
        TestApp.waitFor(() -> true);
        // An unknown action is ignored: no service start is recorded.
        assertNull(shadowOf(app).getNextStartedService());

        app.sendBroadcast(new Intent("com.brisavik.action.DOWNLOAD_REQUEST", Uri.parse("/cmn/examples"))
                .setClass(app, CustomReceiver.class));
        TestApp.waitFor(() -> true);
        // The start is recorded by the shadow application rather than run, so its intent can be
        // read here.
        final Intent install = shadowOf(app).getNextStartedService();
        assertEquals(InstallService.class.getName(), install.getComponent().getClassName());
        // The uri path /cmn/examples becomes the plugins/cmn_examples folder of the asset path.
        assertEquals("file:/android_asset/plugins/cmn_examples/installer.zip",
                install.getStringExtra(Intent.EXTRA_STREAM));
    }
}
