/*
 * Reads rows from a cursor into entries and passes them to an appendable in batches of up to 30.
 * Before the first row it checks that the appendable still accepts entries, and any false answer
 * from the appendable stops reading; subclasses turn the current row into an entry.
 */
package app.stream;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import app.dict.entry.Entry;

import com.lannora.dictroid.util.FileLog;

import java.util.ArrayList;
import java.util.List;

public abstract class CursorEntryReader {

	private static final String TAG = "b";

	private final EntryAppendable appendable;

	public CursorEntryReader(EntryAppendable appendable) {
		if (appendable == null) throw new NullPointerException("entryAppendable null");
		this.appendable = appendable;
	}

	protected abstract Entry createEntry(Cursor cursor);

	public boolean readEntries(Cursor cursor) {
		if (cursor == null) {
			// A null cursor only polls the appendable, which callers use as a cancellation check.
			return appendable.append(null);
		}
		List<Entry> newEntries = new ArrayList<>();
		if (!appendable.append(null)) return false;
		while (cursor.moveToNext()) {
			Entry entry;
			try {
				entry = createEntry(cursor);
				// Rows that yield null are skipped; other non-database exceptions are logged and
				// skipped, while SQLiteException still stops the read.
				if (entry == null) continue;
			} catch (SQLiteException ex) {
				// database errors are not skipped
				throw ex;
			} catch (Exception ex) {
				FileLog.errorWithException(TAG, "Unable to read entry", ex);
				continue;
			}
			newEntries.add(entry);
			// After the last row the loop ends here, and the batch that remains is flushed below.
			if (cursor.getPosition() == cursor.getCount() - 1) break;
			if (newEntries.size() >= 30) {
				if (!appendable.appendAll(newEntries)) return false;
				newEntries.clear();
			}
		}

		if (!newEntries.isEmpty()) {
			if (!appendable.appendAll(newEntries)) return false;
			newEntries.clear();
		}

		return true;
	}
}
