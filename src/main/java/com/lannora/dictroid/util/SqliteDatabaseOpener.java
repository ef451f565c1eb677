package com.lannora.dictroid.util;

import java.io.File;

/**
 * Supplies SqliteDatabase instances for one file. Subclasses define creation and upgrade through
 * onCreate2 and onUpgrade2.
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

    protected abstract void onCreate2(SqliteDatabase db);

    protected abstract void onUpgrade2(SqliteDatabase db, int oldVersion, int newVersion);

}
