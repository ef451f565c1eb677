package app.dict.entry;

import android.database.Cursor;

/**
 * Reader for {@link Meaning} from a cursor row
 */
public interface MeaningReader {
    /**
     * Column names whose cursor indices are passed back to readMeaning in the same order.
     */
    String[] getColumns();

    /**
     * Read values from cursor, and return a {@link Meaning}.
     *
     * @param cursor Database cursor, pointed to appropriate row
     * @param indices column indices for the columns of {@link MeaningReader#getColumns()}
     */
    Meaning readMeaning(Cursor cursor, int... indices);
}
