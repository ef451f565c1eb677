package com.lannora.dictroid.util;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.util.Pair;

import app.analytics.AnalyticsFacade;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class SqlUtil {

	public static final String[] keyColumns = new String[] { "key1", "key2", "key3" };

	public static final String[] KEY_COLUMNS = keyColumns;

	private static final String tag = "o";

	/**
	 * Build a part of the where clause for the query, and add args to the param list
	 * 
	 * @throws IllegalArgumentException if less columns than keys specified
	 */
	public static void appendWhereClause(StringBuilder query, List<String> args,
			String[] columns, String... keys) {
		// Columns that have no matching key become IS NULL. For example, columns key1, key2, key3
		// with keys "a" give "key1=? AND key2 IS NULL AND key3 IS NULL" and args ["a"].
		if (columns.length < keys.length) {
			throw new IllegalArgumentException("less columns (" + columns.length
					+ ") than values (" + keys.length + ')');
		}
		for (int i = 0; i < columns.length; ++i) {
			String key = columns[i];
			String value = i < keys.length ? keys[i] : null;
			if (i == 0) {
				// A space is added only when the builder already has text that doesn't end in one.
				// No AND is added before the first clause.
				if (query.length() > 0 && query.charAt(query.length() - 1) != ' ') {
					query.append(' ');
				}
			} else {
				query.append(" AND ");
			}
			query.append(key);
			// A null key is written as IS NULL, because "=?" never matches NULL in SQL.
			if (value == null) {
				query.append(" IS NULL");
			} else {
				query.append("=?");
				args.add(value);
			}
		}
	}

	public static String[] appendKeySelection(StringBuilder query, String[] keys, String... values) {
		return buildWhereClause(query, keys, values);
	}

	public static String[] buildWhereClause(StringBuilder query, String[] keys, String... values) {
		List<String> paramList = new ArrayList<>();
		appendWhereClause(query, paramList, keys, values);
		// Args come back in the same order as the ? placeholders in query.
		return paramList.toArray(new String[paramList.size()]);
	}

	/**
	 * The database handle ("as") is subject to SQL injection.
	 * 
	 * @param handle the alias ("as") to give the file DB. Subject to SQL injection
	 * @throws SQLException if the database could not be attached
	 */
	public static void attachDatabase(File dbFile, String handle, SQLiteDatabase db) {
		AppLog.info(tag, "Attaching db: " + dbFile + " for handle: " + handle);
		// Only the file path is quoted and escaped. handle is inserted into the SQL as it is.
		String sql = "ATTACH DATABASE '" + escapeSql(dbFile.getAbsolutePath()) + "' AS " + handle;
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			String msg = e.getMessage();
			// Only "already in use" failures send a diagnostic, but every failure is rethrown.
			if (msg.contains("already in use")) {
				AnalyticsFacade.logCategoryParamsError(AnalyticsFacade.LogCategory.SQLITE,
						"attachDbError", e, handle);
			}
			throw e;
		}
	}

	/**
	 * @param column null to count all rows
	 * @return -1 if unknown/could not be counted
	 */
	public static int countRows(String table, String column, SQLiteDatabase db) {
		if (db == null) return -1;
		Cursor cursor = null;
		try {
			if (column == null) {
				// count all
				column = "*";
			}
			// column is inserted into count(...) without any escaping.
			cursor = db.query(table, new String[] { "count(" + column + ')' }, null, null, null,
					null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					return cursor.getInt(0);
				}
			}
		} catch (Exception e) {
			AppLog.warning(tag, "unable to count rows because: " + e.getMessage());
		} finally {
			if (cursor != null) cursor.close();
		}
		return -1;
	}

	/**
	 * @return null if no limit
	 */
	public static String limitClause(int limit, int offset) {
		// Results are in SQLite's "offset,count" form. For example, limit 10 with offset -3 gives
		// "0,10", and limit 10 with offset 5 gives "5,10".
		if (offset <= 0 && limit <= 0) {
			return null;
		} else if (limit <= 0) {
			return offset + ",-1";
		} else {
			if (offset < 0) {
				offset = 0;
			}
			return offset + "," + limit;
		}
	}

	/**
	 * Builds a prefix query on the key1 and key2 columns, ranking rows that match the keyword
	 * higher.
	 * 
	 * @param key1 used for the first code point match if not null, otherwise key2 is used
	 * @param secondaryOrderColumn a raw column name inserted into the ORDER BY clause (descending)
	 *        after the key matches; if null, rows are ordered by _id
	 * @return entry one is where clause (w/o WHERE, including ORDER BY), entry two is args
	 */
	public static Pair<String, String[]> buildPrefixQuery(String key1, String key2, String keyword,
			String secondaryOrderColumn) {
		String column;
		String value;
		if (key1 == null) {
			value = TextHelper.firstCodePoint(key2);
			column = "key2";
		} else {
			value = TextHelper.firstCodePoint(key1);
			column = "key1";
		}
		// match the first code point for the column, then refine further
		List<String> args = new ArrayList<>();
		// The pattern is the first code point plus '*'. For example, key1 "abc" gives "a*" and
		// matches any key1 starting with "a".
		StringBuilder buf = new StringBuilder(column).append(" GLOB ?");
		args.add(value + '*');
		// the given keys must start with the stored keys
		if (key1 != null) {
			// The GLOB is reversed, so the given key must start with the stored key1. For example,
			// a stored "ab" matches input "abc" because 'abc' GLOB 'ab*'.
			buf.append(" AND ? GLOB key1 || '*'");
			args.add(key1);
		}
		if (key2 != null) {
			buf.append(" AND ? GLOB key2 || '*'");
			args.add(key2);
		}
		// prefer longer key1 matches
		buf.append(" ORDER BY LENGTH(key1) DESC");
		if (keyword != null) {
			// wrap in spaces to get exact word matches
			buf.append(",(? GLOB key3 || '*') DESC");
			// The keyword is trimmed and padded with spaces. For example, " cat" becomes " cat ".
			args.add(' ' + keyword.trim() + ' ');
		}
		// then the secondary order
		buf.append(',');
		if (secondaryOrderColumn == null) {
			buf.append("_id ASC");
		} else {
			buf.append(secondaryOrderColumn).append(" DESC");
		}
		String rawQuery = buf.toString();
		// The args must stay in placeholder order: the first-code-point pattern, then key1, then
		// key2, then the keyword.
		return Pair.create(rawQuery, args.toArray(TextHelper.emptyArray));
	}

	/**
	 * Builds an exact match query on the key1 and/or key2 columns, ranking rows that match the
	 * keyword first. If neither key is given, key3 is matched against the keyword.
	 * 
	 * @throws IllegalArgumentException if no non-null key could be used
	 */
	public static Pair<String, String[]> buildKeyQuery(String key1, String key2, String keyword) {
		String rawQuery = "";
		List<String> args = new ArrayList<>();
		if (key1 == null && key2 == null) {
			rawQuery += "key3=?";
			// wrap in spaces to get exact word matches
			args.add(' ' + keyword.trim() + ' ');
		} else {
			// Rank keys in order, but allow null keys
			if (key1 != null) {
				rawQuery += "key1=?";
				args.add(key1);
			}
			if (key2 != null) {
				if (rawQuery.length() > 0) rawQuery += " AND ";
				rawQuery += "key2=?";
				args.add(key2);
			}
			if (rawQuery.length() == 0) {
				throw new IllegalArgumentException("There were no non-null keys");
			}
			// prefer rows matching the keyword
			if (!TextHelper.isBlank(keyword)) {
				// wrap in spaces to get exact word matches
				rawQuery += " ORDER BY (key3=?) DESC";
				args.add(' ' + keyword.trim() + ' ');
			}
		}
		return Pair.create(rawQuery, args.toArray(TextHelper.emptyArray));
	}

	/**
	 * Escapes single quotes for use inside an SQL string literal.
	 * 
	 * @return null if s is null, otherwise the escaped version (which could be the same String)
	 */
	public static String escapeSql(String s) {
		if (s == null) return null;
		// escape using single quote
		String replacement = "''";
		// If there are no quotes, the same instance is returned. For example, O'Brien becomes
		// O''Brien.
		if (s.indexOf('\'') < 0) return s;
		return s.replaceAll("'", replacement);
	}

	/**
	 * @param key the value in the column to search for
	 * @param column the column to search for the key in
	 */
	public static Pair<String, String[]> buildExactOrPrefixQuery(String key, String column) {
		String whereClause;
		String[] whereArgs;
		if (TextHelper.codePointCount(key) == 1) {
			// single code point, so use an exact match
			whereClause = column + "=?1";
			whereArgs = new String[] { key };
		} else {
			// first code point of the key for the prefix match
			String prefirstCodePoint = TextHelper.firstCodePoint(key);
			/*
			 * The second clause requires the key to start with the column value.
			 */
			whereClause = column + " GLOB ?1 AND ?2 GLOB " + column + " || '*'";
			// ?1 and ?2 are numbered parameters, so the array order must match them. For key
			// "abc", a column value "ab" matches, but "b" does not.
			whereArgs = new String[] { prefirstCodePoint + '*', key };
		}
		return Pair.create(whereClause, whereArgs);
	}

	/**
	 * @return true if exception related to disk IO or corruption, else false
	 */
	public static boolean isDiskIoError(Throwable t) {
		return isDiskOrCorruption(t);
	}

	public static boolean isDiskOrCorruption(Throwable t) {
		return t instanceof SQLiteDiskIOException || t instanceof SQLiteDatabaseCorruptException;
	}

	/*
	 * Helpers on a plain SQLiteDatabase, for index building and attached databases.
	 */

	/**
	 * Runs the statements in order, checking before each whether the work was cancelled.
	 *
	 * @return false if cancelled before all statements ran
	 */
	public static boolean runStatements(String[] statements, SQLiteDatabase db,
			boolean inTransaction, Validatable cancelSignal) {
		if (inTransaction) db.beginTransaction();
		try {
			for (String statement : statements) {
				if (cancelSignal != null && cancelSignal.isCancelled()) return false;
				db.execSQL(statement);
			}
			if (inTransaction) db.setTransactionSuccessful();
			return true;
		} finally {
			if (inTransaction) db.endTransaction();
		}
	}

	public static boolean tableExists(String table, SQLiteDatabase db, boolean reportErrors) {
		try (Cursor cursor = db.rawQuery(
				"SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table})) {
			return cursor.moveToFirst();
		} catch (SQLException e) {
			if (reportErrors) AppLog.warningWithException(tag, "Unable to check table: " + table, e);
			return false;
		}
	}

	public static void attach(String handle, File dbFile, SQLiteDatabase db) {
		attachDatabase(dbFile, handle, db);
	}

	public static void detach(String handle, SQLiteDatabase db) {
		if (getAttachedFile(handle, db) == null) return;
		AppLog.info(tag, "Detaching db for handle: " + handle);
		db.execSQL("DETACH DATABASE " + handle);
	}

	/**
	 * @return the file attached under the handle, or null
	 */
	public static File getAttachedFile(String handle, SQLiteDatabase db) {
		try (Cursor cursor = db.rawQuery("PRAGMA database_list", null)) {
			while (cursor.moveToNext()) {
				if (handle.equals(cursor.getString(1))) {
					final String path = cursor.getString(2);
					return TextHelper.isBlank(path) ? null : new File(path);
				}
			}
		}
		return null;
	}

	/**
	 * Detaches every attached database.
	 */
	public static void cleanUp(SQLiteDatabase db) {
		final List<String> handles = new ArrayList<>();
		try (Cursor cursor = db.rawQuery("PRAGMA database_list", null)) {
			while (cursor.moveToNext()) {
				final String name = cursor.getString(1);
				if (!"main".equals(name) && !"temp".equals(name)) handles.add(name);
			}
		}
		for (String handle : handles) detach(handle, db);
	}
}
