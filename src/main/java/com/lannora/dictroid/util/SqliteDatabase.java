package com.lannora.dictroid.util;

import app.analytics.AnalyticsFacade;
import app.analytics.AnalyticsFacade.LogCategory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.File;

public abstract class SqliteDatabase {

	private static final String TAG = "A";

	/**
	 * Shared by all instances and read without a lock; volatile makes the double-checked
	 * assignment in getSqliteVersion visible to other threads.
	 */
	private static volatile int[] cachedSqliteVersion;

	protected final File file;

	protected SqliteDatabase(File file) {
		this.file = file;
	}

	public abstract void open();

	public abstract void close();

	public abstract boolean isOpen();

	public abstract boolean isInTransaction();

	public abstract File getDatabaseFile(String dbHandle);

	public abstract void execSql(String sql, Object[] bindArgs);

	public abstract void setTransactionSuccessful();

	public abstract Cursor query(String tableName, String[] columnNames,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy);

	public abstract Cursor queryWithLimit(String tableName,
			String[] columnNames, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit);

	public abstract int updateRows(String tableName, ContentValues cvs,
			String selection, String[] selectionArgs);

	public abstract int deleteRowsWithArgs(String tableName, String selection,
			String[] selectionArgs);

	public abstract int countRows(String tableName, String column);

	public abstract void beginTransaction();

	public abstract boolean isReadOnly();

	public abstract Cursor rawQuery(String sql, String[] selectionArgs);

	public abstract void endTransaction();

	public abstract void copyFromFile(File fileToCopy, String destDbName);

	public abstract void copyFromFileWithKey(File fileToCopy, String destDbName, String key);

	public abstract long insert(String tableName, String nullColumnHacks,
			ContentValues initialValues);

	public abstract boolean attachDatabase(String identifier, String path,
					       boolean inMemory);

	public abstract void executeStatement(String sql);

	//this one allows cancellation
	public abstract Cursor rawQueryCancellable(String sql, String[] selectionArgs, CancellationSignal finishedSignal);

	/** Query for the table by querying the sqlite_master database. */
	private boolean queryTableExists(String dbHandle, String tableName,
			boolean reportErrors) {
		// Counts sqlite_master rows of type table with the given name, optionally in an attached
		// schema, so handle aux reads aux.sqlite_master. Any failure is logged (to analytics when
		// reportErrors is set, else to the app log) and answered with false, so false means
		// missing or undetermined.
		String table = "sqlite_master";
		if (dbHandle != null) {
			table = dbHandle + "." + table;
		}
		if (TextHelper.isBlank(tableName))
			throw new IllegalArgumentException("tableName blank");
		try {
			Cursor cursor = query(table, new String[] { "count(*)" },
					"type=? and name=?", new String[] { "table", tableName },
					null, null, null);
			try {
				cursor.moveToFirst();
				return cursor.getInt(0) > 0;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			if (reportErrors) {
				AnalyticsFacade.logCategoryParamsError(LogCategory.SQLITE, "checkTableError"
						, e, table);
			} else {
				AppLog.errorWithException(TAG, "Unable to check table exists: " + table, e);
			}
		}
		return false;
	}

	/** @return the parsed version (array of 3 components), or null if the version cannot be parsed */
	private static int[] parseVersion(String sqliteVersionString, Context context) {
		if (null == sqliteVersionString)
			return null;
		try {
			// Only the first three dot-separated parts are used: 3.32.2 gives {3, 32, 2}, 3.8
			// throws here, and a non-numeric part fails parseInt; both failures end as null.
			String[] versionComponentStrings = sqliteVersionString.split("\\.");
			if (versionComponentStrings.length < 3) {
				throw new IllegalArgumentException("version has less than 3 components");
			}
			int[] version = new int[3];
			for (int i = 0; i < version.length; ++i) {
				version[i] = Integer.parseInt(versionComponentStrings[i]);
			}
			return version;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isSqlCipherAvailable() {
		try {
			// Probes the classpath for the SQLCipher class; a failed lookup yields false.
			Class.forName("net.sqlcipher.database.SQLiteDatabase");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static enum JournalMode {
		DELETE,
		TRUNCATE,
		PERSIST,
		MEMORY,
		WAL,
		OFF,
	}

	protected String readSqliteVersion(Context context) {
		String sqliteVersionString = null;
		Cursor c = null;
		try {
			// Failures, including a query that yields no row, are swallowed and leave the result
			// null; the guarded close keeps a close error from escaping as well.
			c = rawQuery("select sqlite_version()", null);
			if (c == null || !c.moveToNext())
				throw new IllegalStateException("sqliteVersionFetchNoItemsError");
			sqliteVersionString = c.getString(0);
		} catch (Exception e) {
			boolean dontLog = false;
			if (context != null) {
				AppPreferences settings = AppPreferences.getInstance(context);
				String KEY = "alreadyReportedSQLiteVersionError";
				dontLog = settings.getBoolean(KEY, false);
				if (!dontLog) {
					dontLog = true;
					// mark as reported
					settings.edit().putBoolean(KEY, dontLog).apply();
				}
			}
			if (!dontLog) {
				// only log if we haven't already reported this error
				AnalyticsFacade.logCategoryParamsError(LogCategory.SQLITE, "readSQLiteVersion", e, null);
			}
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
					AppLog.errorWithException(TAG, "cursorCloseError", e);
				}
			}
		}
		return sqliteVersionString;
	}

	public boolean setJournalMode(JournalMode mode) {
		return setJournalModeForHandle(mode, null);
	}

	public boolean setJournalModeForHandle(JournalMode mode, String dbHandle) {
		try (Cursor cursor = rawQuery(new StringBuilder().append("PRAGMA ")
				.append(dbHandle == null ? "" : dbHandle + ".")
				.append("journal_mode = ").append(mode).toString(), null)) {
			if (cursor == null) {
				return false;
			}
			return cursor.moveToNext();
		}
	}

	public boolean tableExists(String dbHandle, String tableName, boolean reportErrors) {
		// Dotted names are rejected because the handle must be passed separately;
		// qualifiedTableExists accepts the combined form.
		if (TextHelper.isBlank(tableName) || tableName.contains(".")) {
			throw new IllegalArgumentException("invalid tableName: " + tableName);
		}
		return queryTableExists(dbHandle, tableName, reportErrors);
	}

	/** @param qualifiedTableName table name, optionally prefixed with the database handle and a dot */
	public boolean qualifiedTableExists(String qualifiedTableName, boolean reportErrors) {
		// Splits at the first dot: aux.words gives handle aux and table words, while words alone
		// queries the unqualified sqlite_master.
		int dotIndex = qualifiedTableName.indexOf('.');
		String dbHandle;
		if (dotIndex < 0) {
			dbHandle = null;
		} else {
			dbHandle = qualifiedTableName.substring(0, dotIndex);
			qualifiedTableName = qualifiedTableName.substring(dotIndex + 1);
		}
		return queryTableExists(dbHandle, qualifiedTableName, reportErrors);
	}

	public boolean tablesExist(String dbHandle, String... tableNames) {
		// Stops at the first missing table and never reports errors; an empty list yields true.
		for (String tableName : tableNames) {
			if (!tableExists(dbHandle, tableName, false)) {
				return false;
			}
		}
		return true;
	}

	public void detachDatabase(String dbHandle) {
		// SQLite does not allow the main schema to be detached, so it and blank handles are
		// skipped; a failed detach is logged to analytics, not thrown.
		if (!TextHelper.isBlank(dbHandle) && !"main".equalsIgnoreCase(dbHandle)) {
			try {
				AppLog.info(TAG, "Detaching db for handle: " + dbHandle);
				execSql("DETACH DATABASE " + dbHandle, new String[0]);
			} catch (Exception e) {
				AnalyticsFacade.logCategoryParamsError(LogCategory.SQLITE, "dbDetachError", e, dbHandle);
			}
		}
	}

	/** @return false if cancelled before all statements were executed */
	public boolean executeStatements(String[] statements, boolean inTransaction,
			Validatable cancellable) {
		// Runs the same list non-transactionally inside one transaction and marks it successful
		// only when not cancelled; endTransaction runs in finally, so a cancel or exception ends
		// it unmarked.
		if (inTransaction) {
			beginTransaction();
			boolean success;
			try {
				success = executeStatements(statements, false, cancellable);
				if (success) {
					setTransactionSuccessful();
				}
			} finally {
				endTransaction();
			}
			return success;
		}
		for (String statement : statements) {
			if (!TextHelper.isBlank(statement)) {
				// Cancellation is checked before each non-blank statement, so statements already
				// run stay applied unless a transaction wraps them.
				if (cancellable != null && cancellable.isCancelled()) {
					return false;
				}
				executeStatement(statement);
			}
		}
		return true;
	}

	public final int[] getSqliteVersion(Context context) {
		if (cachedSqliteVersion == null) {
			synchronized (SqliteDatabase.class) {
				if (cachedSqliteVersion == null) {
					// A null read or an unparsable string returns null without caching, so the
					// next call tries again; once set, the first successful result answers for
					// every instance.
					String sqliteVersionString = readSqliteVersion(context);
					if (sqliteVersionString == null) {
						AppLog.warning(TAG, "Unable to read sqlite version");
						return null;
					}
					if ((cachedSqliteVersion = parseVersion(sqliteVersionString, context)) == null) {
						AppLog.warning(TAG, "Unable to extract sqlite version from string: " + sqliteVersionString);
						return null;
					}
				}
			}
		}
		return cachedSqliteVersion;
	}

	public long insertInfo(String key, String value) {
		ContentValues values = new ContentValues();
		// Writes a key/value row into the info table, with _id as the null-column hack, and
		// returns whatever insert returns.
		values.put("key", key);
		values.put("value", value);
		return insert("info", "_id", values);
	}

	public boolean executeBatch(String[] statements, boolean inTransaction,
			Validatable cancellable) {
		return executeStatements(statements, inTransaction, cancellable);
	}

	public long putInfo(String key, String value) {
		return insertInfo(key, value);
	}

	public boolean hasTables(String dbHandle, String... tableNames) {
		return tablesExist(dbHandle, tableNames);
	}

	public boolean hasDatabaseFile(String dbHandle) {
		return isAttached(dbHandle);
	}

	public boolean isAttached(String dbHandle) {
		// Relies on getDatabaseFile returning null for a handle that is not attached.
		return getDatabaseFile(dbHandle) != null;
	}

}
