package com.lannora.dictroid.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the app's main database: a private in-memory database into which each feature attaches
 * its own database file. Its schema version is kept in user_version.
 */
public class SqliteDatabaseManager extends SqliteDatabaseOpener {

    private static final String TAG = "SqliteDatabaseManager";

    private static final int VERSION = 1;

    private SqliteDatabase database;

    private SqliteDatabaseManager() {
        super(null);
    }

    public static SqliteDatabaseOpener createDefault(Context context) {
        return new SqliteDatabaseManager();
    }

    @Override
    public synchronized SqliteDatabase getWritableDatabase() {
        if (database == null || !database.isOpen()) {
            final SqliteDatabase db = new DatabaseWrapper(null, SQLiteDatabase.create(null));
            final int version = readVersion(db);
            if (version == 0) {
                onCreate(db);
            } else if (version < VERSION) {
                onUpgrade(db, version, VERSION);
            }
            database = db;
        }
        return database;
    }

    @Override
    public SqliteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    private static int readVersion(SqliteDatabase db) {
        final Cursor cursor = db.rawQuery("PRAGMA user_version", null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The main database has no tables of its own, so creating it only records the version.
     */
    @Override
    protected void onCreate(SqliteDatabase db) {
        AppLog.debug(TAG, "creating main database");
        db.executeStatement("PRAGMA user_version = " + VERSION);
    }

    @Override
    protected void onUpgrade(SqliteDatabase db, int oldVersion, int newVersion) {
        AppLog.debug(TAG, "upgrading main database from " + oldVersion + " to " + newVersion);
        db.executeStatement("PRAGMA user_version = " + newVersion);
    }
}
