package app.dict.entry;

import android.database.Cursor;

public abstract class VocabCursorHelper {
    /**
     * Returns a provider reading the vocab description columns, or null if the cursor lacks them
     */
    public static MeaningProvider fromCursor(Cursor c) {
        int vocabDefinitionIndex = c.getColumnIndex("vocab_description");
        if (vocabDefinitionIndex < 0) {
            return null;
        }

        final int vocabDefinitionSourceIndex = c.getColumnIndex("vocab_description_source");
        // The column indices are fixed now, but each call reads the cursor's current row, so the
        // cursor must stay open and be positioned correctly.
        return () -> Meaning.parse(c.getString(vocabDefinitionIndex), vocabDefinitionSourceIndex < 0? null : c.getString(vocabDefinitionSourceIndex));
    }
}
