/*
 * Backs a stream with a database cursor: load runs the subclass query, forces it to execute by
 * counting rows, and keeps the cursor. Size, item ids and entries are then read from that cursor
 * by position. Entries built from a row are held in a small cache keyed by position, and close
 * releases the cursor.
 */
package app.stream;

import android.database.Cursor;
import android.os.SystemClock;

import app.dict.entry.Entry;
import app.search.AnkiCollection;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;

import java.util.Map;

public abstract class CursorEntryStream extends AbstractEntryStream {

	@SuppressWarnings("unused")
	private static final String TAG = "l";

	/**
	 * Cache of entries made by {@link #createEntry()}, keyed by position.
	 */
	protected final Map cache = AppUtils.createLruCache(20);

	protected Cursor cursor = null;

	protected final AnkiCollection subject;

	protected CursorEntryStream(AnkiCollection subject) {
		super(subject.getAppContext());
		this.subject = subject;
	}

	protected abstract Cursor queryCursor();

	protected abstract Entry createEntry();

	protected abstract long getRowId();

	@Override
	public void close() {
		super.close();
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	@Override
	public boolean loadEntries() {
		// isDone is true once the stream is loaded or closed, so a second load, or a load after
		// close, returns false without querying.
		if (isDone()) return false;
		final long startTime = SystemClock.uptimeMillis();
		FileLog.info(TAG, "createCursor()");
		Cursor cursor = queryCursor();
		if (cursor == null) return false;
		//getCount() makes the query run
		cursor.getCount();
		FileLog.info(TAG, "query cursor.getCount() took: " + (SystemClock.uptimeMillis() - startTime) + "ms");
		setCursor(cursor);

		return true;
	}

	@Override
	public long getItemId(int position) {
		if (cursor == null) {
			return -1;
		}
		// getRowId and createEntry read the cursor's current row, so the move has to come first;
		// the cursor is shared, so each call changes its position.
		cursor.moveToPosition(position);
		return getRowId();
	}

	@Override
	public Entry getEntry(int position) {
		if (cursor == null) {
			return null;
		}
		Entry rval = (Entry) cache.get(position);
		if (rval != null) {
			return rval;
		}

		cursor.moveToPosition(position);
		rval = createEntry();
		// Null entries are not cached, so a row that yields null is rebuilt on every call.
		if (rval != null) cache.put(position, rval);
		return rval;
	}

	@Override
	public boolean isRandomAccess() {
		return true;
	}

	protected void setCursor(Cursor cursor) {
		// Any earlier cursor is closed before it is replaced, so only the newest one stays open.
		if (this.cursor != null) {
			this.cursor.close();
		}
		this.cursor = cursor;
	}

	@Override
	public int size() {
		if (cursor == null) return 0;
		return cursor.getCount();
	}
}
