package app.dict;

import android.database.Cursor;

import app.dict.entry.DictionaryEntry;

/**
 * Converts a database cursor into a {@link DictionaryEntry}.
 */
public interface CursorEntryFactory {
    /**
     * Implementations map the cursor's data to one DictionaryEntry.
     */
    DictionaryEntry create(Cursor cursor);
}
