/*
 * Turns a plugin zip, given as a file URL or an asset URL, into an installed plugin directory. The
 * static factories read the zip's manifest, find the plugin by the manifest's uri, and let that
 * plugin build its concrete installer. install() runs the subclass's installInternal into the
 * plugin's staging temporary dir while a main-thread loop reports progress. It then moves the
 * result into the target dir, or into the update dir when the target already has files and the
 * install is not in place. The staging temporary dir is deleted afterwards even on failure.
 */
package app.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.StagingDir;
import com.lannora.dictroid.util.StorageManager;
import com.lannora.dictroid.util.Toaster;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class PluginInstaller {

  private static final String LOG_TAG = PluginInstaller.class.getSimpleName();

  /** Can be a zip file or asset URL */
  protected final URL url;

  /**
   * install() replaces the target dir in place when this field or its own argument is true.
   */
  private final boolean inPlace;

  protected final PluginManifest manifest;

  protected final Context context;

  protected final Plugin plugin;

  protected PluginInstaller(final URL url,
      final PluginManifest manifest,
      final Plugin plugin,
      final boolean inPlace,
      final Context context) {
    this.url = url;
    this.manifest = manifest;
    this.plugin = plugin;
    this.inPlace = inPlace;
    this.context = context;
  }

  protected static void extractZip(final URL url,
      final File destDir,
      final AtomicLong bytesWritten,
      final Context context) throws IOException {
    final String assetPath = FileUtils.getAssetPath(url);
    File tempFile = null;
    // A null asset path means the URL is a file. tempFile is set only then, so the error path
    // deletes downloaded files but never assets.
    try (final ZipInputStream zipIn =
          (assetPath == null)
              ? FileUtils.openZipInputStream(tempFile = FileUtils.urlToFile(url))
              : FileUtils.openAssetZip(assetPath, context)) {
      ZipEntry child;
      while ((child = zipIn.getNextEntry()) != null) {
        final File outputFile = new File(destDir, child.getName());
        // refuse entries that would end up outside the target dir
        if (!outputFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
          throw new IOException("Zip entry outside target dir: " + child.getName());
        }
        // The manifest entry is written without updating bytesWritten. The progress count then
        // covers only the other entries.
        if ("manifest.xml".equals(child.getName())) {
          FileUtils.writeStreamToFile(zipIn, outputFile, false);
        } else {
          FileUtils.writeStreamToFileWithProgress(zipIn, outputFile, false, bytesWritten);
        }
      }
    } catch (final IOException ioEx) {
      // An unreadable downloaded zip is deleted and a toast is shown. The exception is rethrown in
      // every case.
      if (tempFile != null) {
        Toaster.showToast(context, "Deleting downloaded zip file because unable to read");
        FileLog.errorWithException(
            LOG_TAG, "Deleting downloaded zip file because caused error: " + tempFile, ioEx);
        FileUtils.deleteFile(tempFile);
      }
      throw ioEx;
    }
  }

  public static PluginInstaller createFromAssetPath(final String path, final Context context) {
    // Returns null, after logging, when the asset has no manifest or no plugin is known for the
    // manifest's uri.
    final PluginManifest manifest = PluginManifest.fromAssetZip(path, context);
    if (manifest == null) {
      FileLog.warning(LOG_TAG, "Unable to find manifest in asset path: " + path);
      return null;
    }
    final Uri pluginUri = manifest.getUri();
    final Plugin plugin = Plugin.forUri(pluginUri);
    if (plugin == null) {
      FileLog.debug(LOG_TAG, "could not find plugin for plugin uri: " + pluginUri);
      return null;
    }
    return plugin.createInstallerFor(FileUtils.getAssetUrl(path), manifest, context);
  }

  public static PluginInstaller createFromFile(final File file, final Context context) {
    // Returns null, after logging, for a missing file, an unreadable manifest, or an unknown
    // plugin uri.
    if (!file.exists()) {
      FileLog.warning(LOG_TAG, "File not found so ignoring: " + file);
      return null;
    }
    final PluginManifest manifest = PluginManifest.tryReadZipFile(file);
    if (manifest == null) {
      FileLog.warning(LOG_TAG, "Unable to find manifest in installer file: " + file);
      return null;
    }
    final Uri pluginUri = manifest.getUri();
    final Plugin plugin = Plugin.forUri(pluginUri);
    if (plugin == null) {
      FileLog.debug(LOG_TAG, "could not find plugin for plugin uri: " + pluginUri);
      return null;
    }
    return plugin.createInstallerFor(FileUtils.fileToUrl(file), manifest, context);
  }

  protected void extractTo(final File tmpDir, final AtomicLong bytesWritten) throws IOException {
    FileLog.info(LOG_TAG, "Extracting zip: " + url);
    extractZip(url, tmpDir, bytesWritten, context);
  }

  public PluginManifest getManifest() {
    return manifest;
  }

  public final CharSequence getDescription() {
    return manifest.getName();
  }

  /**
   * @return the URL of the plugin zip file, in external form.
   */
  public String getUrlString() {
    return url.toExternalForm();
  }

  public Plugin getPlugin() {
    return plugin;
  }

  public abstract Intent createIntent();

  /**
   * Performs the actual installation into the given temporary dir.
   */
  public abstract void installInternal(File tmpFile, AtomicLong bytesWritten) throws Exception;

  /** Returns true if there is enough free space in the target directory. */
  public boolean canStageIn(final StagingDir sd) {
    // A negative installation size is treated as unknown and always passes.
    if (manifest.getInstallationSize() < 0) {
      return true;
    }
    try {
      // Free space must be twice the installation size, so 100 MB of content needs 200 MB free. A
      // failure to read the free space is taken as too little.
      return (sd.getFreeSpace() >= (2 * manifest.getInstallationSize()));
    } catch (final Exception ex) {
      FileLog.errorWithException(LOG_TAG, "Assuming insufficient storage space", ex);
      return false;
    }
  }

  /**
   * @return the directory the plugin was installed to.
   */
  public final File install(final boolean inPlace, final ProgressListener progressListener)
      throws Exception {
    final StagingDir sd = StorageManager.getInstance(context).getPluginDir(plugin.getPathKey());
    // The flag starts true and is cleared in the finally block. The progress runnable checks it,
    // so polling stops once install() returns or throws.
    final AtomicBoolean doneInstalling = new AtomicBoolean(true);
    final File tmpDir = sd.getTmpDir();
    try {
      // extract to the temporary dir first
      final AtomicLong posHolder = new AtomicLong(0);
      if (progressListener != null) {
        final Runnable r =
            new Runnable() {
              @Override
              public void run() {
                if (!doneInstalling.get()) {
                  return;
                }
                // Reports the bytes written so far against the manifest's installation size, then
                // reposts itself every 200 ms on the main handler.
                progressListener.onProgress(posHolder.get(), manifest.getInstallationSize());
                AppUtils.getMainHandler().postDelayed(this, 200);
              }
            };
        AppUtils.getMainHandler().post(r);
      }

      final long start = SystemClock.uptimeMillis();
      installInternal(tmpDir, posHolder);
      FileLog.debug(
          LOG_TAG,
          String.format(
              "installInternal took: %sms", SystemClock.uptimeMillis() - start));
      // installInternal must leave the temporary dir in place, otherwise nothing is moved and
      // FileNotFoundException is thrown.
      if (!tmpDir.exists()) {
        throw new FileNotFoundException("tmp dir does not exist: " + tmpDir);
      }
      File targetFile = sd.getTargetDir();
      // An empty or missing target is used directly. A target that already has files is either
      // replaced or left alone, with the install going to the update dir.
      if (FileUtils.hasFiles(targetFile)) {
        if (inPlace || this.inPlace) {
          FileUtils.deleteFile(targetFile);
        } else {
          // The new content goes to the update location, and any stale content there is deleted
          // first. The existing target keeps serving meanwhile.
          targetFile = StorageManager.getUpdateFile(targetFile);
          FileLog.info(LOG_TAG, "Installing to update dir: " + targetFile);
          FileUtils.deleteFile(targetFile);
        }
      }
      FileUtils.moveDirectory(tmpDir, targetFile);
      return targetFile;
    } finally {
      // Stopping the progress loop and deleting the temporary dir both run on success and on
      // failure.
      doneInstalling.set(false);
      sd.deleteTmpDir();
    }
  }

  /**
   * Receives installation progress.
   */
  public interface ProgressListener {
    void onProgress(final long position, final long total);
  }
}
