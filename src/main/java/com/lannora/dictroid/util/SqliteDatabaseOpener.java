package com.lannora.dictroid.util;

import java.io.File;

/**
 * Supplies SqliteDatabase instances for one file. Subclasses define creation and upgrade through
 * onCreate and onUpgrade.
 */
public abstract class SqliteDatabaseOpener {
    protected final File file;

    protected SqliteDatabaseOpener(File file) {
        this.file = file;
    }

    public File getFile() {
        return this.file;
    }

    public abstract SqliteDatabase getWritableDatabase();

    public abstract SqliteDatabase getReadableDatabase();

    protected abstract void onCreate(SqliteDatabase db);

    protected abstract void onUpgrade(SqliteDatabase db, int oldVersion, int newVersion);

}
