/*
 * Opens a dictionary's SQLite file read-write and adds ascending indexes to the entries and
 * description_index tables. A second batch of indexes is added only when a key1_index table
 * exists. Only file URLs are handled; any other protocol, or a URL that cannot be turned into a
 * URI, gives false, and the bad URI case is also reported. The cancel signal is checked before any
 * work and is passed to each statement batch, and the database is closed on every path once it has
 * been opened.
 */
package com.lannora.dictroid.plugin.zhs;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lannora.dictroid.dict.DictConfigurator;
import com.lannora.dictroid.util.Validatable;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.SqlUtil;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;

/**
 * Configures the dictionary by creating its database indexes.
 */
public class DictConfiguratorImpl implements DictConfigurator {
  private static final String logTag = DictConfiguratorImpl.class
          .getSimpleName();

  @Override
  public boolean createIndexes(URL dataUrl,
                               Validatable cancelSignal) {
    // SQLiteDatabase opens local paths only, so other protocols return false at once without an
    // error report.
    if (!"file".equals(dataUrl.getProtocol())) {
      return false;
    }
    final File dataFile;
    try {
      dataFile = new File(dataUrl.toURI());
    } catch (URISyntaxException e) {
      ErrorReporter.reportError("dataUrlError", e,
              Collections.singletonMap("dataUrl", dataUrl.toString()), null);
      return false;
    }
    // Opened read-write because CREATE INDEX changes the file; the open sits before the try, so
    // the finally block only runs for a database that actually opened.
    final SQLiteDatabase db = SQLiteDatabase.openDatabase(dataFile.getPath(),
            null, SQLiteDatabase.OPEN_READWRITE);
    try {
      // A cancel before the first statement still reaches the finally block, so the database is
      // closed.
      if (cancelSignal.isCancelled())
        return false;
      Log.i(logTag, "Creating indexes...");
      boolean result = SqlUtil.runStatements(new String[]{
              "CREATE INDEX IF NOT EXISTS entries_idx1 ON entries (key1 ASC)",
              "CREATE INDEX IF NOT EXISTS entries_idx2 ON entries (key2 ASC)",
              "CREATE INDEX IF NOT EXISTS entries_idx3 ON entries (key3 ASC)",
              "CREATE INDEX IF NOT EXISTS description_index_idx1 ON description_index (item ASC)"
      }, db, false, cancelSignal);
      if (!result)
        return false;
      // When key1_index is absent, result keeps the first batch's true value, so a file without
      // the key index tables still counts as success.
      if (SqlUtil.tableExists("key1_index", db, false)) {
        result = SqlUtil
                .runStatements(
                        new String[]{
                                "CREATE INDEX IF NOT EXISTS key1_index_idx1 ON key1_index (item ASC)",
                                "CREATE INDEX IF NOT EXISTS key2_index_idx1 ON key2_index (item ASC)",
                                "CREATE INDEX IF NOT EXISTS key3_index_idx1 ON key3_index (item ASC)"},
                        db, false, cancelSignal);
      }
      Log.i(logTag, "...finished creating indexes");
      return result;
    } finally {
      db.close();
    }
  }
}
