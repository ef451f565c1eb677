/*
 * Content provider that shares this edition's user data with other editions under the package name
 * plus ".userdata.provider". The archive path is served by openFile, which returns the read end of
 * a pipe while a background thread writes a zip backup into the other end. query serves a list of
 * owned products and the string-valued preferences for the cmn or yue language, rejects
 * selections, and rethrows errors after reporting them. restoreBackup is the client side: it reads
 * another edition's archive through the content resolver into a temporary file and loads it as a
 * backup. Insert, update and delete are not supported.
 */
package com.lannora.dictroid.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import app.analytics.AnalyticsFacade;
import app.core.ChinesePrefs;
import app.core.Dictionary;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

public class UserDataProvider extends OpenableProvider {
  private static final String LOG_TAG = UserDataProvider.class.getSimpleName();

  /**
   * Built in onCreate; it stays null if that fails.
   */
  private UriMatcher uriMatcher;

  private static final int ARCHIVE = 1;
  private static final int PREFS_CMN = 3;
  private static final int PREFS_YUE = 4;
  private static final int IAPS = 10;

  /**
   * Maps each supported path under the authority to one of the ids above.
   */
  private UriMatcher buildUriMatcher(Context context) {
    final String authority = context.getPackageName() + ".userdata.provider";
    final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    matcher.addURI(authority, "archive", ARCHIVE);
    matcher.addURI(authority, "prefs/lang/cmn", PREFS_CMN);
    matcher.addURI(authority, "prefs/lang/yue", PREFS_YUE);
    matcher.addURI(authority, "iaps", IAPS);
    return matcher;
  }

  public static Uri archiveUri(AppEdition edition) {
    return buildUri("archive", edition);
  }

  /**
   * Resolves the authority from the other edition's package name, so restoreBackup can reach that
   * app's provider.
   */
  public static Uri buildUri(final String path, AppEdition edition) {
    return ProviderUris.buildProviderUri(path, ProviderUris.getUserDataAuthority(edition.packageName));
  }

  /**
   * Writes a zip backup into one end of a pipe while the reader consumes the other end.
   */
  static class BackupWriterThread extends Thread {
    private final OutputStream output;
    private final Context context;

    BackupWriterThread(final Context context, final OutputStream output) {
      this.context = context;
      this.output = output;
    }

    @Override
    public void run() {
      OutputStream target = output;
      try {
        // Once the zip stream exists, closing it finishes the archive and also closes the raw
        // stream.
        final ZipOutputStream zipOutput = new ZipOutputStream(output);
        target = zipOutput;
        BackupSource.writeBackup(zipOutput, false, context);
      } catch (Exception e) {
        // Close only the raw stream so the reader never sees a finished archive.
        target = output;
        FileLog.error(LOG_TAG, "Unable to create backup: " + e.getMessage());
      } finally {
        // Closing the stream is what ends the pipe, so the reader always stops waiting, even after
        // a failure.
        if (target != null) {
          try {
            target.close();
          } catch (IOException e) {
            // ignore
          }
        }
      }
    }
  }

  /**
   * Reports the error to analytics, then always throws: runtime exceptions as they are, and
   * anything else wrapped in IllegalStateException.
   */
  private static void reportQueryError(final Throwable t, String queryStr, Context context) {
    final Map<String, Object> extra = new LinkedHashMap<>();
    if (queryStr != null) extra.put("queryStr", queryStr);
    AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.PROVIDER, "cqueryError", t);
    if (t instanceof RuntimeException)
      throw (RuntimeException) t;
    throw new IllegalStateException(t);
  }

  private Cursor queryInternal(final Uri uri, String[] projection, String selection, String[] selectionArgs,
                               String sortOrder) {
    // NO_MATCH returns null and does not throw.
    switch (uriMatcher.match(uri)) {
      case UriMatcher.NO_MATCH:
        return null;

      case IAPS:
        final PrefsManager licenseStore = PrefsManager.getInstance(getContext());
        final List<String> ownedProducts = licenseStore.getOwnedProducts();
        // A null product list gives a null cursor, while an empty list gives an empty one-column
        // cursor.
        if (ownedProducts == null)
          return null;
        final MatrixCursor cursor = new MatrixCursor(new String[]{"sku"});
        for (String s : ownedProducts) {
          cursor.addRow(new String[]{s});
        }
        return cursor;

      case PREFS_CMN:
        final ChinesePrefs dict = ChinesePrefs.fromCurrentLanguage(getContext());
        // Returns null unless the current dictionary language is CMN, so only the active
        // language's preferences are exposed.
        if (((Dictionary) dict.getLanguage()).getLanguage() != Language.CMN)
          return null;
        final MatrixCursor cursor1 = new MatrixCursor(new String[]{"key", "value"});
        final Map<String,?> prefs = dict.getPrefs().getAll();
        for (final Map.Entry<String,?> pref : prefs.entrySet()) {
          final Object value = pref.getValue();
          // Only string values become rows; booleans, numbers and sets are skipped.
          if (!(value instanceof String))
            continue;
          cursor1.addRow(new String[]{pref.getKey(), (String) value});
        }
        return cursor1;

      case PREFS_YUE:
        final ChinesePrefs dict2 = ChinesePrefs.fromCurrentLanguage(getContext());
        if (((Dictionary) dict2.getLanguage()).getLanguage() != Language.YUE)
          return null;
        final MatrixCursor cursor2 = new MatrixCursor(new String[]{"key", "value"});
        final Map<String,?> prefs2 = dict2.getPrefs().getAll();
        for (final Map.Entry<String,?> pref : prefs2.entrySet()) {
          final Object value = pref.getValue();
          if (!(value instanceof String))
            continue;
          cursor2.addRow(new String[]{pref.getKey(), (String) value});
        }
        return cursor2;

      // The archive id ends up here, so querying the archive throws; its contents are read through
      // openFile.
      default:
        throw new IllegalArgumentException("Unknown URL id for: " + uri);
    }
  }

  /**
   * Returns null on any failure and logs a warning only if the other edition is installed, so a
   * missing app fails silently.
   */
  public static BackupSource restoreBackup(final AppEdition edition, final Context context) {
    try {
      final TempFileTarget tempFileTarget = StorageManager.getInstance(context).openBackupFile();
      // Both streams are closed by try-with-resources before the temporary file is committed.
      try (final InputStream input = context.getContentResolver().openInputStream(archiveUri(edition));
           final OutputStream output = tempFileTarget.openOutputStream(context)) {
        FileUtils.copyStream(input, output);
      }
      return FileBackup.fromFile(tempFileTarget.commit(), context);
    } catch (Exception e) {
      if (edition.isInstalled(context.getPackageManager()))
        FileLog.warning(LOG_TAG, "Unable to read backup from other app: " + edition + ": " + e.getMessage());
    }
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getType(Uri uri) {
    // Only the archive and the preference paths have a MIME type; all other URIs, including iaps,
    // return null.
    switch (uriMatcher.match(uri)) {
      case ARCHIVE:
        return "application/zip";
      case PREFS_CMN:
      case PREFS_YUE:
        return "vnd.android.cursor.dir/vnd.lannora.dictroid.pref";
      default:
        return null;
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns false if building the matcher throws, after reporting the error.
   */
  @Override
  public boolean onCreate() {
    try {
      uriMatcher = buildUriMatcher(getContext());

      return true;
    } catch (Exception e) {
      AnalyticsFacade.logCategoryThrowable(AnalyticsFacade.LogCategory.PROVIDER, "onCreateError", e);
      return false;
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    final ParcelFileDescriptor[] pipe;
    final ParcelFileDescriptor.AutoCloseOutputStream outputStream;
    try {
      // Index 1 is the write end, handed to the writer thread; the auto-close stream also closes
      // that descriptor.
      pipe = ParcelFileDescriptor.createPipe();
      outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
      final BackupWriterThread backupWriterThread = new BackupWriterThread(getContext(), outputStream);
      backupWriterThread.start();
    } catch (IOException e) {
      throw new FileNotFoundException("Unable to create output steam: " + e.getMessage());
    }
    // The read end goes back to the caller at once, while the thread is still writing.
    return pipe[0];
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // A null URI returns null before any argument checks.
    if (uri == null)
      return null;

    // don't allow these (not supported)
    if (!TextUtils.isEmpty(selection)) {
      // These checks come before the try block, so bad arguments throw directly and are not
      // reported to analytics.
      throw new IllegalArgumentException("selection not allowed for " + uri);
    }
    if (selectionArgs != null && selectionArgs.length != 0) {
      throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
    }

    try {
      return queryInternal(uri, projection, selection, selectionArgs, sortOrder);
    } catch (Throwable t) {
      // reportQueryError rethrows, so callers see the original exception after it has been logged.
      reportQueryError(t, uri.toString(), getContext());
      return null;
    }
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
