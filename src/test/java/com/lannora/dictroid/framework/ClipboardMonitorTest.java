/*
 * Drives the app's foreground lookup service through each way it gets started: the quick-settings
 * tile, a share target, the toggle call and a settings shortcut. Every test first runs first-run
 * install; helpers then take the service intent Android would have started, copy text to the
 * clipboard after a pause, and read the lookup notification by its fixed id. Title, text, lines
 * and actions of that notification are compared with expected strings, and a star action is
 * checked against the user word store. The last test checks that loaded languages survive
 * AppService ending while a binding is pending, and are released once the last handle and binding
 * are gone.
 */
package com.lannora.dictroid.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import app.dict.words.Word;
import app.mandarin.MandarinLanguage;
import app.tags.UserWordStore;

import com.brisavik.dict.TestApp;
import com.lannora.dictroid.R;
import com.lannora.dictroid.util.Language;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Clipboard monitoring: the quick-settings tile starts the foreground service, and copying Chinese
 * text in any app then shows a notification with its lookup.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipboardMonitorTest {
    /**
     * The application and its notification and clipboard services are read once per test instance
     * and shared by the helpers.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);

    @Before
    public void installAddOns() {
        // The lookups search the dictionary that first run installs, so each test needs it in
        // place.
        TestApp.firstRun();
    }

    /** The service as Android starts it from the intent the app gave startForegroundService. */
    private ServiceController<AppForegroundService> startedService() {
        // getNextStartedService pops the oldest recorded start, so each call consumes one intent;
        // if the app has started nothing, the intent is null and the next line fails.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(AppForegroundService.class.getName(), intent.getComponent().getClassName());
        // create followed by startCommand with start id 1 replays a first start; later commands in
        // these tests use start id 2.
        return Robolectric.buildService(AppForegroundService.class, intent).create().startCommand(0, 1);
    }

    private Notification lookup() {
        // Returns null while no lookup is shown, which the waits below test for.
        return shadowOf(notifications).getNotification(AppForegroundService.CLIPBOARD_NOTIFICATION_ID);
    }

    private void copy(String text) throws InterruptedException {
        // the service ignores changes in its first second
        Thread.sleep(1100);
        clipboard.setPrimaryClip(ClipData.newPlainText("another app", text));
    }

    @Test
    public void copyingChineseWhileMonitoringShowsItsLookup() throws Exception {
        final ClipboardMonitorTileService tile = Robolectric.buildService(ClipboardMonitorTileService.class).create().get();
        // The first click starts the service while it is not running; the second click further
        // down stops it.
        tile.onClick();
        final ServiceController<AppForegroundService> service = startedService();
        assertTrue(AppForegroundService.isRunningInstance());
        // The foreground notification's subtext must be the automatic-monitoring description when
        // the tile starts the service.
        final Notification monitoring = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_service_description_auto),
                monitoring.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());

        copy("你好老師");
        TestApp.waitFor(() -> lookup() != null);
        // For several words the title is the simplified text and the text its toned pinyin; the
        // lines hold the whole phrase, then each word with its pinyin and its meanings.
        assertEquals("你好老师", lookup().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("nǐ hǎo lǎo shī", lookup().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("[nǐ hǎo lǎo shī, • 你好 nǐ hǎo, • hello • hi, • 老师 lǎo shī, • teacher • CL: 个 (gè),位 (wèi)]",
                Arrays.toString(lookup().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));

        copy("hello");
        // Copying text without Chinese removes the lookup rather than leaving the old one up.
        TestApp.waitFor(() -> lookup() == null);

        tile.onClick();
        // The click only asks Android to stop the service, which the shadow records; the test then
        // destroys the service itself.
        assertEquals(AppForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(AppForegroundService.isRunningInstance());
    }

    @Test
    public void chineseTextSharedToTheLookupTargetShowsItsLookup() throws Exception {
        // Plain text, as any app's share would send it.
        final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "再見");
        // the share sheet lists the app's targets by label, and the user picks the lookup
        final PackageManager packages = app.getPackageManager();
        ResolveInfo lookupTarget = null;
        // The lookup target is picked by its label among all matching activities; if several carry
        // that label, the last one wins.
        for (ResolveInfo target : packages.queryIntentActivities(send, 0)) {
            if (app.getString(R.string.notification_share_label).equals(target.loadLabel(packages).toString())) {
                lookupTarget = target;
            }
        }
        assertNotNull(lookupTarget);
        // Pointing the intent at the chosen activity makes it explicit, as the chooser delivers
        // it.
        TestApp.start(send.setClassName(lookupTarget.activityInfo.packageName, lookupTarget.activityInfo.name));
        final ServiceController<AppForegroundService> service = startedService();
        TestApp.waitFor(() -> lookup() != null);
        // For a single word the title carries headword and pinyin and the text carries the
        // meanings.
        assertEquals("再见 zài jiàn", lookup().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("goodbye • see you again", lookup().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        service.destroy();
    }

    @Test
    public void theLookupsStarButtonStarsTheWord() throws Exception {
        // The in-process provider is fetched by its authority so that its shadow can be told who
        // is calling.
        final ContentProvider provider = app.getContentResolver()
                .acquireContentProviderClient("com.lannora.hanping.app.lite.provider").getLocalContentProvider();
        // the service calls the app's own provider, so Android names this app as the caller
        shadowOf(provider).setCallingPackage(app.getPackageName());
        // toggleService starts the service directly, without the tile.
        AppForegroundService.toggleService(app);
        final ServiceController<AppForegroundService> service = startedService();
        copy("老師");
        TestApp.waitFor(() -> lookup() != null);
        // The notification's second action is expected to be the star button.
        final Notification.Action star = lookup().actions[1];
        assertEquals("Star", star.title.toString());

        // The intent saved in the action's PendingIntent is delivered to the running service as
        // its second start command, as a tap on the button would.
        service.withIntent(shadowOf(star.actionIntent).getSavedIntent()).startCommand(0, 2);
        // The star must land in the store of the already loaded Mandarin context.
        final UserWordStore lists = AppContext.getLangContext(Language.CMN, app).getUserWords();
        final Word teacher = MandarinLanguage.getInstance().createEntry("老師", "老师", "lao3 shi1");
        assertTrue(lists.isStarred(teacher));
        // the lookup follows the word's lists
        TestApp.waitFor(() -> "Starred".equals(lookup().actions[1].title.toString()));
        service.destroy();
    }

    @Test
    public void theSettingsShortcutTogglesTheServiceAndTheDialogSavesSettings() throws Exception {
        // The shortcut activity forwards to the service and finishes at once.
        final Activity shortcut = TestApp.start(new Intent("com.brisavik.action.SHORTCUT")).get();
        assertTrue(shortcut.isFinishing());
        final Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.brisavik.intent.action.START_SERVICE_MANUALLY", start.getAction());

        TestApp.start(new Intent(app, com.lannora.dictroid.ui.AppForegroundSettingsActivity.class));
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final CheckBox bold = dialog.findViewById(R.id.boldCheckbox);
        // The checkbox must open on the saved value; it is then flipped and saved with the neutral
        // button.
        final boolean wasBold = AppForegroundService.isBoldPhonetic(app);
        assertEquals(wasBold, bold.isChecked());
        bold.setChecked(!wasBold);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling the main looper lets the click's work finish before the setting is read back.
        ShadowLooper.idleMainLooper();
        assertEquals(!wasBold, AppForegroundService.isBoldPhonetic(app));
        // Saving settings starts no service; the shortcut's start was already consumed above.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theLanguagesAreReleasedOnlyWhenTheAppServiceEndsUnbound() {
        // Holding this handle keeps the Mandarin context loaded until release is called.
        final AppContext.LangContextHandle handle = AppContext.requestLangContext(Language.CMN, 10000L, app);
        assertNotNull(AppContext.getLangContext(Language.CMN, app));

        // the service ends while a new binding is on its way: the languages stay
        final ServiceController<AppService> service = Robolectric.buildService(AppService.class).create();
        // The new binding is requested before the old instance is destroyed, which is the window
        // this step checks.
        AppService.bindAppService(app);
        service.destroy();
        // Both the main looper and the lifecycle thread are drained, so any release the destroy
        // queued has run before the check.
        ShadowLooper.idleMainLooper();
        idleLifecycle();
        assertNotNull(AppContext.getLangContext(Language.CMN, app));

        // the last binding goes, so Android ends the service and the app releases its languages
        handle.release();
        // A fresh instance is created and destroyed to play Android ending the unbound service.
        Robolectric.buildService(AppService.class).create().destroy();
        idleLifecycle();
        assertNull(AppContext.getLangContext(Language.CMN, app));
    }

    /** Lets the AppContext's lifecycle thread finish its queued work. */
    private static void idleLifecycle() {
        // Only the looper whose thread carries that name is idled, the main looper included among
        // those left alone; if no such thread exists, nothing runs.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("appContextLifecycleThread".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }
}
