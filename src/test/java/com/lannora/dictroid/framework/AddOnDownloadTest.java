/*
 * Runs an add-on install end to end without the device's download service. Each test starts a
 * local AddOnServer over target/generated-assets and points the "addOnServerUrl" setting at it.
 * InstallService.runDownload leaves requests in DownloadManager. runDownloads fetches each pending
 * request over HTTP into its destination, marks it successful or failed, and broadcasts
 * ACTION_DOWNLOAD_COMPLETE. It then runs every service the app starts in response. The first test
 * checks install, enabling and skipping a repeated version; the second checks that a failed fetch
 * installs nothing.
 */
package com.lannora.dictroid.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import addonserver.AddOnServer;

import app.mandarin.ZhDictProvider;
import app.search.AnkiCollection;
import app.plugin.Plugin;

import com.lannora.dictroid.dict.DictPlugin;
import com.lannora.dictroid.ui.AddOnsActivity;
import com.lannora.dictroid.ui.AddOnsScreenTest;
import com.lannora.dictroid.ui.PluginListFragment;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StorageManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Downloading an add-on from the add-on server (the stand-in on this machine, at the address of
 * the "addOnServerUrl" setting) through the system's DownloadManager, which this test plays, and
 * installing it through DownloadReceiver and InstallService.
 */
@RunWith(RobolectricTestRunner.class)
public class AddOnDownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in startServer before each test and stopped in stopServer after it.
     */
    private AddOnServer server;

    @Before
    public void startServer() throws Exception {
        server = AddOnServer.start(new File("target/generated-assets"));
        // apply() updates the in-memory preferences at once, so downloadUrl and the app read the
        // new address right away.
        AppPreferences.getInstance(app).edit().putString("addOnServerUrl", server.getUrl()).apply();
    }

    @After
    public void stopServer() {
        // Runs even when a test fails, so the next test's server starts fresh.
        server.stop();
    }

    @Test
    public void downloadedDictionaryGetsInstalledAndOpened() throws Exception {
        setUpApp();
        final AddOnsActivity addOns = Robolectric.buildActivity(AddOnsActivity.class,
                new Intent(app, AddOnsActivity.class)).setup().get();
        final Plugin cedict = ZhDictProvider.CEDICT.getPlugin();
        // Each row reads "name|status|action"; before the download the dictionary offers Install.
        assertTrue(AddOnsScreenTest.rows(AddOnsScreenTest.list(addOns, PluginListFragment.class))
                .contains("CC-CEDICT|Not installed|Install"));

        InstallService.runDownload(downloadUrl(cedict), cedict, addOns);
        runDownloads();

        // After install the first row shows the version and no action left.
        assertEquals("CC-CEDICT|1.0-sample|", AddOnsScreenTest.rows(AddOnsScreenTest.list(addOns, PluginListFragment.class)).get(0));
        final AnkiCollection lang = AppContext.getLangContext(Language.CMN, app);
        assertTrue(AppContext.getInstance(app).getDictInstallReceiver().isEnabled((DictPlugin) cedict));
        // Exactly one dictionary session must exist, the downloaded one.
        assertEquals(1, lang.getDictManager().getSortedSessions().size());
        assertTrue(lang.getDictManager().getSession((DictPlugin) cedict) != null);

        // the same version downloaded again is not installed again
        final StorageManager storage = StorageManager.getInstance(app);
        final File installed = new File(cedict.getSource(storage).getUrl().toURI());
        // The file's modification time shows whether the second download rewrote it.
        final long modified = installed.lastModified();
        InstallService.runDownload(downloadUrl(cedict), cedict, addOns);
        runDownloads();
        assertEquals(modified, installed.lastModified());
        assertNull(cedict.getInstalledManifest(storage));
    }

    @Test
    public void failedDownloadInstallsNothing() throws Exception {
        // a server address without the add-on files
        AppPreferences.getInstance(app).edit().putString("addOnServerUrl", server.getUrl() + "old/").apply();
        final Plugin cedict = ZhDictProvider.CEDICT.getPlugin();

        InstallService.runDownload(downloadUrl(cedict), cedict, app);
        runDownloads();

        // After a failed download, no install service may have been started.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(!cedict.isInstalled(StorageManager.getInstance(app)));
    }

    /** Sets the app up as the search screen does when it starts. */
    private void setUpApp() {
        // The host accepts every request and ignores messages and resets, so setup runs without a
        // screen.
        AppContext.requestAppSetup(app, new InstallHost() {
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
        // Background loopers idle first, so any work they post to the main looper runs in the same
        // call.
        idleAll();
    }

    /** The address InstallService asks the server for: the setting's address and the add-on's file name. */
    private URL downloadUrl(Plugin plugin) throws Exception {
        // The name resolves against the base: with a base ending in "old/", "x.zip" becomes
        // ".../old/x.zip"; without the trailing slash, the last path segment would be replaced.
        return new URL(new URL(AppPreferences.getInstance(app).getString("addOnServerUrl", null)),
                plugin.getZipName(app));
    }

    /**
     * Plays the system's download service: fetches each queued download into its destination,
     * sets its status and tells the app, then runs the services the app starts and waits for them.
     */
    private void runDownloads() throws Exception {
        final DownloadManager downloads = app.getSystemService(DownloadManager.class);
        final ShadowDownloadManager shadow = Shadow.extract(downloads);
        // The query returns every request; the cursor is closed even when a fetch throws.
        try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                final long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                final DownloadManager.Request request = shadow.getRequest(id);
                final ShadowDownloadManager.ShadowRequest shadowRequest = Shadow.extract(request);
                // Finished requests are skipped, so the second call in the first test only fetches
                // the new request.
                if (shadowRequest.getStatus() == DownloadManager.STATUS_SUCCESSFUL
                        || shadowRequest.getStatus() == DownloadManager.STATUS_FAILED) {
                    continue;
                }
                final HttpURLConnection connection =
                        (HttpURLConnection) new URL(shadowRequest.getUri().toString()).openConnection();
                // Only code 200 counts as success; every other code marks the request failed and
                // writes no file.
                if (connection.getResponseCode() == 200) {
                    try (InputStream in = connection.getInputStream()) {
                        // REPLACE_EXISTING overwrites a file already at the destination instead of
                        // throwing FileAlreadyExistsException.
                        Files.copy(in, new File(shadowRequest.getDestination().getPath()).toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                    shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                } else {
                    shadowRequest.setStatus(DownloadManager.STATUS_FAILED);
                }
                connection.disconnect();
                // setPackage keeps the broadcast inside this app, and the id lets the receiver
                // look up its request.
                app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            }
        }
        // Idling delivers the broadcasts, whose receiver may start services.
        ShadowLooper.idleMainLooper();
        // Repeats until no started service is left, since a service may start another.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class),
                    started).create().startCommand(0, 1);
            // Each service's background work finishes before the next queued service runs.
            idleAll();
        }
    }

    private static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
