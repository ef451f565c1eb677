/*
 * Implements the SqliteDatabase operations over a plain android SQLiteDatabase, most by passing
 * the call straight to the wrapped handle. The SQLite version check has its own logic: it compares
 * the reported version with a table of expected versions per SDK level and reports a mismatch to
 * analytics only once, guarded by a preference flag. attachDatabase also does more than pass
 * through: it polls for up to two seconds until an attached database's schema and table can be
 * read. Attaching a file goes through SqlUtil.attachDatabase, and copies with a key are refused.
 */
package com.lannora.dictroid.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Pair;
import android.util.SparseArray;

import app.analytics.AnalyticsFacade;

import java.io.File;
import java.util.List;

/**
 * Only concerned with normal SQLite database handling, not encryption or other custom formats.
 */

public class DatabaseWrapper extends SqliteDatabase {

	private static final String tag = "p";

	/**
	 * Expected SQLite version for each Android SDK level.
	 */
	private static final SparseArray<String> sqliteVersionsBySdk = new SparseArray<>();

	static {
		// SDK levels outside 23 to 28 have no entry, so readSqliteVersion logs their version at
		// info level and reports nothing.
		sqliteVersionsBySdk.put(23, "3.8.10.2");
		sqliteVersionsBySdk.put(24, "3.9.2");
		sqliteVersionsBySdk.put(25, "3.9.2");
		sqliteVersionsBySdk.put(26, "3.18.2");
		sqliteVersionsBySdk.put(27, "3.19.4");
		sqliteVersionsBySdk.put(28, "3.22.0");
	}

	/**
	 * Every override works on this handle; closing the wrapper closes it.
	 */
	protected final SQLiteDatabase database;

	public DatabaseWrapper(File file, SQLiteDatabase db) {
		super(file);
		database = db;
	}

	/**
	 * Counts the rows of sqlite_master under the given alias, or of main when null, to test that
	 * the schema is readable; an SQLiteException, such as for an alias not yet attached, gives
	 * false, and the count is discarded.
	 */
	private boolean tableExists(String dbHandle) {
		String table = "sqlite_master";
		if (dbHandle != null) table = dbHandle + '.' + table;
		try {
			Cursor cursor = database.query(table, new String[] { "count(*)" }, null, null, null,
					null, null);
			try {
				cursor.moveToFirst();
				cursor.getInt(0);
			} finally {
				cursor.close();
			}
			return true;
		} catch (SQLiteException e) {
			AppLog.debug(tag, "Unable to query table: " + table);
			return false;
		}
	}

	public static DatabaseWrapper open(File file, SQLiteDatabase.CursorFactory factory, int flags) {
		return openDatabase(file, factory, flags);
	}

	public static DatabaseWrapper openDatabase(File file, SQLiteDatabase.CursorFactory factory, int flags) {
		// A failed open throws here, before any wrapper is built.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), factory, flags);
		return new DatabaseWrapper(file, db);
	}

	@Override
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	@Override
	public Cursor queryWithLimit(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy,
				limit);
	}

	@Override
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return database.rawQuery(sql, selectionArgs);
	}

	@Override
	public Cursor rawQueryCancellable(String sql, String[] selectionArgs,
			CancellationSignal cancelSignal) {
		return database.rawQuery(sql, selectionArgs, cancelSignal);
	}

	@Override
	protected String readSqliteVersion(Context context) {
		String version = super.readSqliteVersion(context);
		// A null version from the base class is returned at once, skipping the check.
		if (version == null) return null;
		int sdkLevel = Build.VERSION.SDK_INT;
		// SparseArray.get returns null for SDK levels missing from the table.
		String expectedVersion = sqliteVersionsBySdk.get(sdkLevel);
		if (expectedVersion == null) {
			AppLog.info(tag, "SQLite version (for new SDK " + sdkLevel + "): " + version);
		} else {
			if (expectedVersion.equals(version)) {
				// just log to debug for standard version
				AppLog.debug(tag, "SQLite version: " + version);
			} else if (AppUtils.isPreviewSdk()) {
				AppLog.info(tag, "SQLite version (for preview SDK): " + version);
			} else {
				// only report unexpected version once
				AppPreferences pref = AppPreferences.getInstance(context);
				boolean alreadyReported = pref.getBoolean(
						"alreadyReportedSQLiteVersionUnexpected", false);
				if (alreadyReported) {
					AppLog.info(tag, "Unexpected SQLite version. Expected (" + sdkLevel + "): "
							+ expectedVersion + ", but actually: " + version);
				} else {
					// The flag is applied before the event is sent, so every later mismatch on
					// this device is only logged at info level.
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("alreadyReportedSQLiteVersionUnexpected",
							true);
					editor.apply();
					AnalyticsFacade.legacyEventBuilder(AnalyticsFacade.LogCategory.SQLITE,
							"sqliteVersionUnexpected").add("actualVersion", version)
							.add("expectedVersion", expectedVersion).add("sdkLevel", String.valueOf(sdkLevel))
							.add("buildModel", Build.MODEL).send();
				}
			}
		}
		return version;
	}

	@Override
	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	@Override
	public int updateRows(String table, ContentValues values, String where, String[] whereArgs) {
		return database.update(table, values, where, whereArgs);
	}

	@Override
	public boolean attachDatabase(String handle, String table, boolean logOutcome) {
		// Fast path: when both checks pass at once, returns true with no event and no waiting.
		boolean sqlMasterExists = tableExists(handle);
		boolean tableExists = sqlMasterExists && tableExists(handle, table, logOutcome);
		if (sqlMasterExists && tableExists) return true;

		// wait for the tables to appear
		AnalyticsFacade.ReportBuilder builder = AnalyticsFacade
				.legacyEventBuilder(AnalyticsFacade.LogCategory.SQLITE, "tablesAppearedAfterWaiting")
				.add("dbHandle", handle).add("table", table).addBoolean("sqlMasterExists", sqlMasterExists);
		// The table flag is recorded only when the schema was readable, since the table check is
		// skipped otherwise.
		if (sqlMasterExists) builder.addBoolean("tableExists", tableExists);
		long startTime = System.currentTimeMillis();
		int attempts = 0;
		// Polls with 250 ms sleeps for about 2000 ms, so roughly eight attempts; Math.abs makes a
		// backward clock change count as elapsed time as well.
		while (Math.abs(System.currentTimeMillis() - startTime) < (1000 * 2)) {
			++attempts;
			// only check for existence if needed
			sqlMasterExists = sqlMasterExists || tableExists(handle);
			boolean success = sqlMasterExists && tableExists(handle, table, false);
			if (success) {
				if (logOutcome) {
					// The success event records how long the wait took.
					builder.setDuration(System.currentTimeMillis() - startTime).send();
				}
				return true;
			}
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				// keep the interrupt for the caller and stop waiting
				Thread.currentThread().interrupt();
				break;
			}
		}
		if (logOutcome) {
			// The failure event reuses the builder under another name and adds the attempt count.
			builder.setName("tablesNeverAppearedAfterWaiting").setDuration(System.currentTimeMillis() - startTime)
					.addInt("attempts", attempts).send();
		}
		return false;
	}

	@Override
	public void copyFromFile(File file, String database2) {
		SqlUtil.attachDatabase(file, database2, database);
	}

	/**
	 * @throws UnsupportedOperationException if a non-blank key is given
	 */
	@Override
	public void copyFromFileWithKey(File file, String key, String outputHandle) {
		// A key that TextHelper.isBlank accepts falls through to a plain attach of the file.
		if (!TextHelper.isBlank(key)) {
			throw new UnsupportedOperationException(
					"Base sqldb does not support encrypted database: " + file);
		}
		copyFromFile(file, outputHandle);
	}

	@Override
	public void beginTransaction() {
		database.beginTransaction();
	}

	@Override
	public void close() {
		database.close();
	}

	@Override
	public int countRows(String table, String distinctColumn) {
		return SqlUtil.countRows(table, distinctColumn, database);
	}

	@Override
	public int deleteRowsWithArgs(String table, String whereClause, String[] whereArgs) {
		return database.delete(table, whereClause, whereArgs);
	}

	@Override
	public void open() {
		List<Pair<String, String>> attachedDbs = database.getAttachedDbs();
		for (Pair<String, String> p : attachedDbs) {
			// p.first is the alias, p.second is the file path, we want to detach the alias
			detachDatabase(p.first);
		}
	}

	@Override
	public void endTransaction() {
		database.endTransaction();
	}

	@Override
	public void executeStatement(String sql) {
		database.execSQL(sql);
	}

	@Override
	public void execSql(String sql, Object[] bindArgs) {
		database.execSQL(sql, bindArgs);
	}

	@Override
	public File getDatabaseFile(String handle) {
		// Blank handles give null without a query; otherwise aliases from getAttachedDbs are
		// matched ignoring case, so "Dict" finds an attachment named "dict".
		if (TextHelper.isBlank(handle)) return null;
		List<Pair<String, String>> attachedDbs = database.getAttachedDbs();
		for (Pair<String, String> p : attachedDbs) {
			// p.first is the alias, p.second is the file path
			if (handle.equalsIgnoreCase(p.first)) {
				return new File(p.second);
			}
		}
		return null;
	}

	@Override
	public boolean isOpen() {
		return database.isOpen();
	}

	@Override
	public long insert(String table, String nullColumnHack, ContentValues values) {
		return database.insert(table, nullColumnHack, values);
	}

	@Override
	public boolean isReadOnly() {
		try {
			return database.isDatabaseIntegrityOk();
		} catch (Exception e) {
			// Any exception from the check is logged and gives false.
			AppLog.warningWithException(tag, "unable to check database integrity", e);
			return false;
		}
	}

	@Override
	public boolean isInTransaction() {
		return database.inTransaction();
	}

}
