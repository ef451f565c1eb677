/*
 * Base for dictionary plugins stored as one .dsd database in the plugin folder. It supplies the
 * installer for new zips and, from the installed folder and manifest, a dictionary source whose
 * sessions are built by the subclass's createDictContainer. Subclasses also provide configureDb,
 * which the installer runs on the freshly extracted file.
 */
package com.lannora.dictroid.dict.dsd;

import app.lookup.LookupItem;

import app.analytics.AnalyticsFacade;
import app.dict.DictInfo;
import app.dict.DictInstallIntentProvider;
import app.dict.DictSession;
import app.plugin.PluginManifest;
import app.search.AnkiCollection;

import android.content.Context;
import android.util.Pair;

import com.lannora.dictroid.R;
import com.lannora.dictroid.dict.DictPlugin;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.Validatable;

import java.io.File;
import java.net.URL;

import dict.info.DsdDictBase;

public abstract class DsdDictPlugin<W extends LookupItem, S extends LookupItem> extends DictPlugin<W, S> {

  private static final String TAG = DsdDictPlugin.class.getSimpleName();

  public DsdDictPlugin(Language language, String pluginName) {
    super(language, pluginName);
  }

  @Override
  public DictInstallIntentProvider createInstallerFor(URL zipUrl, PluginManifest pluginManifest, Context context) {
    return new DsdDictInstaller(zipUrl, pluginManifest, this, context);
  }

  /**
   * The database is pluginName plus .dsd inside the given folder, the same name the installer
   * renames the raw file to.
   */
  public File getDbFile(File pluginDir) {
    return new File(pluginDir, pluginName + ".dsd");
  }

  @Override
  public DsdDictBase getSource(StorageManager storageManager) {
    Pair<File, PluginManifest> versionedManifest = getInstallDirManifest(storageManager);
    // Each failed check returns null, so callers get no source when nothing is installed, the
    // database is missing, or its extension is not dsd.
    if (versionedManifest == null) return null;
    final File dbFile = getDbFile(versionedManifest.first);
    if (!dbFile.exists()) {
      AppLog.warning(TAG, "plugin dir exists but dbFile does not: " + dbFile);
      return null;
    }
    if (!"dsd".equals(FileUtils.getFileExtension(dbFile))) {
      AppLog.warning(TAG, "not a dsd file: " + dbFile);
      return null;
    }
    final PluginManifest manifest = versionedManifest.second;
    return new DsdDictBase(dbFile, manifest, this) {
      @Override
      public DictSession createSession(AnkiCollection ankiCollection) {
        DictInfo dict;
        try {
          // Any Throwable from building the container or its session ends in a null session.
          dict = createDictContainer(dbFile, manifest, ankiCollection);
          return dict.getSession();
        } catch (Throwable t) {
          Throwable cause = AppUtils.getRootCause(t);
          // An unsupported-operation root cause is only logged and the file kept; every other
          // failure is reported, shown as a toast and the file deleted.
          if (cause instanceof UnsupportedOperationException) {
            AppLog.warning(TAG, "Unable to create dictContainer: " + cause.getMessage());
          } else {
            AppContext context = ankiCollection.getAppContext();
            /* failed to create dict even though dsd file exists */
            AnalyticsFacade.ReportBuilder errBuilder =
                AnalyticsFacade.errorBuilder("dictInstantiationError", t).detailed();
            // Adds the root cause's class and message when it differs from the thrown wrapper.
            if (t != cause && cause != null) {
              errBuilder.putString("originalCls", String.valueOf(cause.getClass()));
              errBuilder.putString("originalMsg", cause.getMessage());
            }
            errBuilder
                .putFile("dsdFile", dbFile)
                .setNumericValue(dbFile.length())
                .report();
            // Once the file is deleted, getSource fails its existence check and returns null for
            // this plugin.
            context.showToast(R.string.msg_db_probably_corrupt);
            /* remove the broken file */
            FileUtils.deleteFile(dbFile);
          }
          return null;
        }
      }
    };
  }

  public abstract boolean configureDb(File rawDbFile, PluginManifest pluginManifest, Context context, Validatable validatable);

  protected abstract DictInfo createDictContainer(File dbFile, PluginManifest pluginManifest, AnkiCollection ankiCollection);
}
