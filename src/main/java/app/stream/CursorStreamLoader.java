/*
 * Runs each cursor source in a query queue, taking results in pages of 100, and feeds each page to
 * a cursor entry reader that forwards entries to the given appendable. Cancellation is checked by
 * asking the reader to read a null cursor, which only polls the appendable. This check runs before
 * the loop and before each source, and the source also receives it as a validatable along with the
 * appendable's cancellation signal.
 */
package app.stream;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.util.Pair;

import app.dict.entry.Entry;

import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Validatable;

import search.CursorSource;
import search.QueryQueue;

public abstract class CursorStreamLoader {

	private static final String TAG = "k";

	private final CursorEntryReader entryReader;
	private final CancellationSignal cancellationSignal;

	public CursorStreamLoader(EntryAppendable appendable) {
		this.entryReader = new CursorEntryReader(appendable) {
			@Override
			protected Entry createEntry(Cursor cursor) {
				return CursorStreamLoader.this.createEntry(cursor);
			}
		};
		this.cancellationSignal = appendable.getCancellationSignal();
	}

	private boolean isCancelled() {
		//i.e. if readEntries returns false, then cancelled is true
		return !entryReader.readEntries(null);
	}

	protected abstract Entry createEntry(Cursor cursor);

	public boolean loadQueries(QueryQueue queryQueue) {
		if (!entryReader.readEntries(null)) return false;
		Validatable cancelledValidatable = () -> isCancelled();
		for (CursorSource cursorSource : queryQueue.items) {
			// isValid here means cancelled, so a true result stops loading.
			if (cancelledValidatable.isValid()) return false;
			Pair<Cursor, Boolean> pair = null;
			do {
				try {
					pair = cursorSource.runQuery(100,
							cancelledValidatable, cancellationSignal);
				} catch (OperationCanceledException dontCare) {
					FileLog.debug(TAG, "Operation cancelled");
					return false;
				}
				if (pair == null) return false;
				// try-with-resources closes each page's cursor, even when reading stops early.
				try (Cursor cursor = pair.first) {
					//If the operation is cancelled, return false
					if (!entryReader.readEntries(cursor)) return false;
				}
			} while (pair.second); //hasMore true
		}

		return true;
	}


}
