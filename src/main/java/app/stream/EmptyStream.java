/*
 * Stream with no entries that is ready at once: load succeeds immediately, size is zero and
 * getEntry returns null for any position. Close, cancel and observer calls do nothing. It is built
 * either from an app context alone, which leaves the subject null, or from a collection, which
 * also supplies the context.
 */
package app.stream;

import android.database.DataSetObserver;
import android.net.Uri;

import app.dict.entry.Entry;
import app.search.AnkiCollection;

import com.lannora.dictroid.framework.AppContext;

import app.lookup.WordType;

/**
 * {@link EmptyStream} is an {@link EntryStream} that is always zero-length.
 */
public class EmptyStream implements EntryStream {

	private final AppContext appContext;

	private final AnkiCollection subject;
	
	public EmptyStream(AppContext appContext) {
		// Null arguments are rejected here, so getAppContext never returns null.
		if (appContext == null) throw new NullPointerException("appContext null");
		this.subject = null;
		this.appContext = appContext;
	}

	public EmptyStream(AnkiCollection subject) {
		if (subject == null) throw new NullPointerException("subject null");
		this.subject = subject;
		this.appContext = subject.getAppContext();
	}

	@Override
	public void close() {
	}

	@Override
	public AnkiCollection getSubject() {
		return subject;
	}

	@Override
	public AppContext getAppContext() {
		return appContext;
	}

	@Override
	public Uri getUri() {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every position returns id 0, since there are no rows to identify.
		return 0;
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
		// The stream is always done and never closed, even after close, since close keeps no
		// state.
		return true;
	}

	@Override
	public void cancelLoad() {
	}

	@Override
	public Entry getEntry(int position) {
		return null;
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
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
