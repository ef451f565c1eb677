/*
 * Starts the clipboard screens from intents through TestApp, after TestApp.firstRun has run in the
 * @Before method. It then checks what they leave behind on the Robolectric application: a service
 * stopped or started with given extras, a notification posted, or a toast shown. Each screen is
 * expected to finish itself at once, so the tests look at what it started or stopped and not at
 * its views. The whole class runs in native graphics mode.
 */
package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import com.brisavik.dict.TestApp;
import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppForegroundService;
import com.lannora.dictroid.framework.InstallService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens without a view of their own that the clipboard monitor and the add-on notifications
 * use: the monitor's settings dialog, the share target that looks up shared text, and the
 * trampoline that hands its intent to CustomReceiver.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipboardScreensTest {
    /**
     * The application whose shadow records started and stopped services. The tests pop those
     * records in order with getNextStartedService and getNextStoppedService.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installAddOns() {
        TestApp.firstRun();
    }

    @Test
    public void theSettingsDialogsStopSavesTheStartupTriggerAndStopsTheMonitor() throws Exception {
        final Activity settings = TestApp.start(new Intent(app, AppForegroundServiceSettingsActivity.class)).get();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final CheckBox onStartup = dialog.findViewById(R.id.triggerOnSystemStartupCheckBox);
        // The checkbox starts out matching the stored trigger type, whichever it is, so the test
        // toggles it from its current state and not from a fixed one.
        assertEquals(AppForegroundService.TriggerType.SYSTEM == AppForegroundService.getTriggerType(app), onStartup.isChecked());
        onStartup.setChecked(!onStartup.isChecked());
        // Idling the main looper lets the negative button's handling finish before the stored
        // trigger type and the stopped services are read.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(onStartup.isChecked(), AppForegroundService.getTriggerType(app) == AppForegroundService.TriggerType.SYSTEM);
        // getNextStoppedService pops the earliest stop recorded, so the monitor service must be
        // the first service this dialog stopped.
        assertEquals(AppForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void sharedChineseIsLookedUpInANotificationAndOtherTextIsRefused() throws Exception {
        final Intent share = new Intent(app, AppForegroundServiceDummyActivity.class).setAction(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "老師");
        // The share target finishes at once and hands the text on as a service start. Robolectric
        // does not run started services by itself, so that intent is popped and run by hand.
        assertTrue(TestApp.start(share).get().isFinishing());
        final Intent read = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AppForegroundService.class, read).create().startCommand(0, 1);
        final NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The lookup notification appears only after the service's work is done, so the check
        // repeats until it is there.
        TestApp.waitFor(() -> shadowOf(notifications).getNotification(AppForegroundService.CLIPBOARD_NOTIFICATION_ID) != null);
        final Notification lookup = shadowOf(notifications).getNotification(AppForegroundService.CLIPBOARD_NOTIFICATION_ID);
        // The shared traditional 老師 comes back titled with the simplified form and its pinyin.
        assertEquals("老师 lǎo shī", lookup.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The record of started services is cleared first, so the assertNull below shows that the
        // refused text started no service. Without this, it would only show that the earlier start
        // was already popped.
        shadowOf(app).clearStartedServices();
        TestApp.start(new Intent(share).putExtra(Intent.EXTRA_TEXT, "teacher"));
        assertEquals(app.getString(R.string.no_hanzi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theTrampolineHandsItsIntentToCustomReceiver() throws Exception {
        // as an add-on notification would start it in place of its broadcast
        final Intent download = new Intent(app, CustomDummyActivity.class)
                .setAction("com.brisavik.action.DOWNLOAD_REQUEST").setData(Uri.parse("/cmn/examples"));
        // The trampoline also finishes right away. What it hands on shows up as a service start
        // recorded on the application.
        assertTrue(TestApp.start(download).get().isFinishing());
        TestApp.waitFor(() -> true);
        final Intent install = shadowOf(app).getNextStartedService();
        assertEquals(InstallService.class.getName(), install.getComponent().getClassName());
        // The request data /cmn/examples is expected to become the bundled asset
        // plugins/cmn_examples/installer.zip, with the slash inside the path turned into an
        // underscore.
        assertEquals("file:/android_asset/plugins/cmn_examples/installer.zip",
                install.getStringExtra(Intent.EXTRA_STREAM));
    }
}
