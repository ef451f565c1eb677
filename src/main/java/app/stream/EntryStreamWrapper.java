/*
 * Forwards most stream calls unchanged to a wrapped stream. load and isRandomAccess are not
 * implemented here, so subclasses supply them along with any call they change.
 * SearchEntryStream.unwrap walks chains of these wrappers through getWrapped to reach the
 * innermost stream.
 */
package app.stream;

import android.database.DataSetObserver;
import android.net.Uri;

import app.dict.entry.Entry;
import app.search.AnkiCollection;

import com.lannora.dictroid.framework.AppContext;

import app.lookup.WordType;

/**
 * {@link EntryStreamWrapper} is the simplest and easiest way to 'wrap' an
 * existing {@link EntryStream} and add functionality.
 * 
 */
public abstract class EntryStreamWrapper implements EntryStream {

	protected final EntryStream wrapped;

	protected EntryStreamWrapper(EntryStream wrapped) {
		// There is no null check here, so a null wrapped stream fails only when a call is
		// forwarded to it.
		this.wrapped = wrapped;
	}

	public EntryStream getWrapped() {
		return wrapped;
	}

	@Override
	public void close() {
		// Closing the wrapper also closes the wrapped stream.
		wrapped.close();
	}

	@Override
	public AnkiCollection getSubject() {
		return wrapped.getSubject();
	}

	@Override
	public AppContext getAppContext() {
		return wrapped.getAppContext();
	}

	@Override
	public Uri getUri() {
		return wrapped.getUri();
	}

	@Override
	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	@Override
	public boolean isClosed() {
		return wrapped.isClosed();
	}

	@Override
	public boolean isDone() {
		return wrapped.isDone();
	}

	@Override
	public void cancelLoad() {
		wrapped.cancelLoad();
	}

	@Override
	public Entry getEntry(int position) {
		return wrapped.getEntry(position);
	}

	@Override
	public WordType getLookupResult() {
		return wrapped.getLookupResult();
	}

	@Override
	public boolean isLoadCancelled() {
		return wrapped.isLoadCancelled();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Observers are registered on the wrapped stream, so the wrapped stream's changes are what
		// notify them.
		wrapped.registerDataSetObserver(observer);
	}

	@Override
	public int size() {
		return wrapped.size();
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		wrapped.unregisterDataSetObserver(observer);
	}
}
