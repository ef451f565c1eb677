/*
 * Declares the five column names the dictionary queries select, plus a shared empty cursor with
 * those columns.
 */
package app.dictionary;

import android.database.Cursor;
import android.database.MatrixCursor;

public interface EntryColumns {

    public static final String[] COLUMNS={
            "_id",
            "key1",
            "key2",
            "key3",
            "description"
    };
    public static final Cursor EMPTY_CURSOR = new MatrixCursor(COLUMNS);
}
