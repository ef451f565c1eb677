/*
 * Installs a DSD dictionary from a zip by extracting it, renaming the raw database to its final
 * name and having the plugin configure that file in place. Configure failures go to analytics,
 * with full detail only for the first one in the process. A disk or corruption error moves the
 * whole plugin folder aside, and every failure is rethrown to the caller.
 */
package com.lannora.dictroid.dict.dsd;

import app.analytics.AnalyticsFacade;
import app.plugin.PluginManifest;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;

import com.lannora.dictroid.dict.DictPlugin;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.SqlUtil;

import java.io.File;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipException;

public class DsdDictInstaller extends DsdDictContainer {

  private static final String TAG = "a";

  protected DsdDictInstaller(URL zipUrl, PluginManifest pluginManifest, DsdDictPlugin plugin, Context context) {
    super(zipUrl, pluginManifest, plugin, context);
  }

  /** First configure error; reported to analytics only once. */
  private static Exception firstConfigureError = null;

  private void configureRawDict(File rawDbFile, final AtomicLong progress)
      throws Exception {
    AppLog.info(TAG, "Configuring raw dict: " + rawDbFile);
    // Passed to trackFileSizeProgress and set false in the finally block on every exit path, so
    // tracking is told when configuring ends.
    final AtomicBoolean configuring = new AtomicBoolean(true);
    try {
      AppUtils.trackFileSizeProgress(rawDbFile, configuring, 200, progress);
      // The abort check handed to configureDb is isAborted; a false result is still treated as an
      // abort and is reported before throwing.
      boolean success = plugin2.configureDb(rawDbFile, manifest, this.context, () -> isAborted());
      if (!success) {
        AnalyticsFacade.legacyEventBuilder(AnalyticsFacade.LogCategory.DICT, "dictConfigureAbort")
            .putFile("rawDbFile", rawDbFile)
            .report();
        throw new Exception("aborted");
      }
      AppLog.debug(TAG, "final db size: " + rawDbFile.length());
      // A success after an earlier reported error in this process is logged with that error's
      // message.
      if (firstConfigureError != null)
        AnalyticsFacade.logCategoryParams(AnalyticsFacade.LogCategory.SQLITE, "configureSuccessAfterError", firstConfigureError.getMessage());
      AppLog.info(TAG, "...finished configuring dict: " + rawDbFile);
    } catch (SQLiteException e) {
      // Only the first SQLiteException gets the detailed report; free space is in whole megabytes,
      // so 5,767,168 bytes shows as 5MB.
      if (firstConfigureError == null) {
        AnalyticsFacade.errorBuilderForCategory(AnalyticsFacade.LogCategory.SQLITE, "configureDb", e)
            .detailed()
            .putFile("rawDbFile", rawDbFile)
            .putBoolean("fileCanWrite", FileUtils.canWriteFile(rawDbFile))
            .putNumber("fileLength", rawDbFile.length())
            .putString("availableSpace", (FileUtils.getWritableFreeSpace(rawDbFile) / (1024 * 1024)) + "MB")
            .report();
        firstConfigureError = e;
      }

      // Disk or corruption errors take precedence; the read-only branch below runs only when this
      // test fails.
      if (SqlUtil.isDiskOrCorruption(e)) {
        /* move the corrupt plugin dir aside */
        final File tmpPluginDir = rawDbFile.getParentFile();
        try {
          // The folder gets a failed suffix and timestamp, so the broken files stay on disk but
          // the original path is free.
          File newPluginDir = new File(tmpPluginDir.getCanonicalPath() + "-failed-" + AppUtils.getIsoTimestamp());
          boolean renameSuccess = FileUtils.renameFile(tmpPluginDir, newPluginDir);
          AnalyticsFacade.legacyEventBuilder(AnalyticsFacade.LogCategory.FIRST_TIME_INSTALL, "renameCorruptPluginDir")
              .putUri("pluginUri", ((DictPlugin) plugin).getPluginUri())
              .putString("tmpPluginDir", tmpPluginDir.getCanonicalPath())
              .putString("renamedPluginDir", newPluginDir.getCanonicalPath())
              .putBoolean("renameSuccess", renameSuccess)
              .report();
        } catch (Throwable t) {
          // Rename problems are only logged, so the original SQLiteException still reaches the
          // throw below.
          AppLog.errorWithException(TAG, "failed to rename rawDbFile: " + rawDbFile, t);
        }
      } else if (e instanceof SQLiteReadOnlyDatabaseException)
        AnalyticsFacade.logCategoryFileError(AnalyticsFacade.LogCategory.IO, "configureRawDbReadOnlyException", e, rawDbFile);
      throw e;
    } finally {
      configuring.set(false);
    }
  }

  /**
   * Always answers false, so configureDb is never told to stop from here.
   */
  private static boolean isAborted() {
    return false;
  }

  @Override
  public void installInternal(File unzipDir, AtomicLong progress)
      throws Exception {
    // The raw and final file names below are looked up in unzipDir only after extraction.
    extractTo(unzipDir, progress);
    String dbFileName = ((DictPlugin) plugin).getPluginName() + ".dsd";
    File dbFile = new File(unzipDir, dbFileName);
    String rawDbFileName = ((DictPlugin) plugin).getPluginName() + "_raw.dsd";
    File rawDbFile = new File(unzipDir, rawDbFileName);
    // For plugin name x the raw file is x_raw.dsd and the final one x.dsd; with no raw file
    // nothing is configured.
    if (rawDbFile.exists()) {
      // Both present means the rename already happened, so this run logs it and returns without
      // configuring again.
      if (dbFile.exists()) {
        AnalyticsFacade.logLegacyErrorWithParams("dictInstallerRawFileAlreadyRenamed", rawDbFile.getPath());
        return;
      }
      // Renaming first means configureDb works on the file under its final name, the same name
      // getDbFile builds.
      FileUtils.renameFileForce(rawDbFile, dbFile);
      try {
        configureRawDict(dbFile, progress);
      } catch (ZipException e) {
        // Only a ZipException deletes the configured file before the rethrow; other exceptions
        // leave it in place.
        boolean deleteSuccess = FileUtils.deleteFile(dbFile);
        AnalyticsFacade
            .legacyEventBuilder(AnalyticsFacade.LogCategory.IO, "corruptInstallerFileDelete")
            .putFile("dictFile", dbFile)
            .putBoolean("deleteSuccess", deleteSuccess)
            .putString("errMsg", e.getMessage())
            .report();
        throw e;
      }
    } else AppLog.info(TAG, "No raw dict to configure");
  }
}
