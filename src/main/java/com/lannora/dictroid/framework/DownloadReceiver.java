/*
 * Reacts to the system download-complete broadcast by looking the finished download up by id in
 * DownloadManager and reading its local URI, source URL and status. Unsuccessful downloads are
 * reported, and failed URLs are marked with RemoteStorageStrategy. A successful download is
 * accepted only when the last segment of its local path starts with "dpa_" and the file exists. A
 * trailing ".downloading" suffix is then renamed away, and the URI and download id go to
 * InstallService. Each early exit logs or reports its reason.
 */
package com.lannora.dictroid.framework;

import app.analytics.AnalyticsFacade;
import app.analytics.RemoteStorageStrategy;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.lannora.dictroid.R;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;

import java.io.File;

/**
 * BroadcastReceiver for completed downloads
 */
public class DownloadReceiver extends BroadcastReceiver {
    private static final String logTag = DownloadReceiver.class
            .getSimpleName();

    private void handleDownloadComplete(Context context, Intent intent) {
        DownloadManager downloadManager = context.getSystemService(DownloadManager.class);
        if (downloadManager == null) {
            AppLog.warning(logTag, "downloadManager null");
            return;
        }

        long downloadId = intent.getLongExtra(
                DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        // The extra is read with a default of -1, so a broadcast without an id stops here.
        if (downloadId < 0) {
            AppLog.info(logTag, "no downloadId in extras");
            return;
        }

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // The cursor is closed on each path: here when it is empty, and below once the three
        // columns are read, before any further work.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null)
                cursor.close();
            AppLog.info(logTag, "Could not find row in downloads cursor: " + downloadId);
            return;
        }

        int uriIndex = cursor
                .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
        // getColumnIndex returns -1 for a missing column; the value then falls back to null, or to
        // -1 for status, which is not STATUS_SUCCESSFUL and so gets reported.
        String uriString = uriIndex < 0 ? null : cursor
                .getString(uriIndex);

        int urlIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
        String url = urlIndex < 0 ? null : cursor.getString(urlIndex);

        int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int status = statusIndex < 0 ? -1 : cursor.getInt(statusIndex);
        cursor.close();

        if (DownloadManager.STATUS_SUCCESSFUL != status) {
            // Only STATUS_FAILED marks the URL; any other non-successful status, including the -1
            // fallback, is reported without marking.
            if (DownloadManager.STATUS_FAILED == status)
                RemoteStorageStrategy.markUrlFailed(url, context);
            AnalyticsFacade.legacyEventBuilder(
                    AnalyticsFacade.LogCategory.SYSTEM,
                    "downloadUnsuccessful")
                    .param("localUri", uriString)
                    .param("uri", url)
                    .param("status", String.valueOf(status))
                    .param("statusIndex", String.valueOf(statusIndex))
                    .param("downloadId", String.valueOf(downloadId))
                    .flag("isInternetAvailable", AppUtils.isInternetAvailable(context)).send();
            return;
        }

        if (TextHelper.isBlank(uriString)) {
            AnalyticsFacade.logLegacyError("uriNull");
            return;
        }

        int slashPos = uriString.lastIndexOf('/');
        if (slashPos < 0) {
            AppLog.debug(logTag, "uri does not have a forward slash: " + uriString);
            return;
        }
        String slashSuffix = uriString.substring(slashPos + 1);
        if (!slashSuffix.startsWith("dpa_")) {
            AppLog.debug(logTag, "Ignoring unsupported downloaded uri: " + uriString);
            return;
        }
        try {
            File downloadFile = FileUtils.uriToFile(Uri.parse(uriString));
            if (downloadFile == null || !downloadFile.exists()) {
                AnalyticsFacade.logCategoryErrorParams(AnalyticsFacade.LogCategory.IO, "uriNotExists", uriString);
                return;
            }
            String filename = downloadFile.getName();
            final String downloadingSuffix = ".downloading";
            if (filename.endsWith(downloadingSuffix)) {
                // For example, dpa_x.zip.downloading becomes dpa_x.zip in the same directory. An
                // existing target is deleted first so the forced rename replaces it, and uriString
                // is rebuilt so the install uses the new path.
                String targetFilename = filename.substring(0, filename.length() - downloadingSuffix.length());
                File targetFile = new File(downloadFile.getParentFile(), targetFilename);
                if (targetFile.exists())
                    FileUtils.deleteFile(targetFile);
                FileUtils.renameFileForce(downloadFile, targetFile);
                uriString = Uri.fromFile(targetFile).toString();
                AppLog.info(logTag, "Renamed download: " + downloadFile + " to: " + targetFile);
            }
        } catch (Exception e) {
            // Any exception while checking or renaming the file is reported, and the install is
            // not started.
            AnalyticsFacade.logCategoryParamsError(AnalyticsFacade.LogCategory.IO, "downloadReceiverUriCheckError", e, uriString);
            return;
        }

        try {
            InstallService.startInstallFromUri(uriString, downloadId, context);
        } catch (IllegalStateException e) {
            // An IllegalStateException from starting the install is reported and shown to the user
            // as the cannot_install_reboot toast instead of propagating.
            AnalyticsFacade.logLegacyException("triggerInstallServiceError", e);
            Toaster.showResToast(context,
                    R.string.cannot_install_reboot);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLog.debug(logTag, "onReceive: " + intent);
        // Only the download-complete action is handled; other actions are logged as unexpected.
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            handleDownloadComplete(context, intent);
        } else {
            AppLog.warning(logTag, "unexpected action: " + action);
        }
    }
}
