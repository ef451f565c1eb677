/*
 * Presents one already-built entry as a finished one-item stream: load succeeds at once, it always
 * reports done and never closed, and closing, cancelling and observer registration do nothing.
 */
package app.stream;

import android.database.DataSetObserver;
import android.net.Uri;

import app.dict.entry.Entry;
import app.search.AnkiCollection;

import com.lannora.dictroid.framework.AppContext;

import app.lookup.WordType;

public class ConstantEntryStream implements EntryStream {

	private final Entry entry;

	private final Uri uri;

	public ConstantEntryStream(Entry entry) {
		this.entry = entry;
		// The URI is read once here, and getUri returns this stored value rather than asking the
		// entry again.
		this.uri = entry.getUri();
	}

	@Override
	public void close() {
		//ignore
	}

	@Override
	public AnkiCollection getSubject() {
		return entry.getSource();
	}

	@Override
	public AppContext getAppContext() {
		return entry.getSource().getAppContext();
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so with a size of 1 only position 0 is expected.
		return position;
	}

	@Override
	public boolean load(StreamListener listener) {
		return true;
	}

	@Override
	public boolean isClosed() {
		return false;
	}

	@Override
	public boolean isDone() {
		return true;
	}

	@Override
	public void cancelLoad() {
		//ignore
	}

	@Override
	public Entry getEntry(int position) {
		// The position is ignored: any index, even one out of range, yields the single entry.
		return entry;
	}

	@Override
	public boolean isRandomAccess() {
		return true;
	}

	@Override
	public WordType getLookupResult() {
		return null;
	}

	@Override
	public boolean isLoadCancelled() {
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		//ignore
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		//ignore
	}
}
