/*
 * Stream of at most one entry, which the subclass builds when load runs. Size is 0 before loading
 * or when the subclass returns null, and every position returns that entry with id 1.
 */
package app.stream;

import android.net.Uri;

import app.dict.DictSession;
import app.dict.entry.Entry;
import app.search.AnkiCollection;

import java.util.Set;

public abstract class SingleEntryStream extends AbstractEntryStream {

	protected final AnkiCollection subject;

	protected final Uri uri;

	private final DictSession primaryType;

	private Entry entry;

	public SingleEntryStream(Uri uri, AnkiCollection subject) {
		super(subject.getAppContext());
		this.uri = uri;
		this.subject = subject;
		Set<DictSession> dicts = subject.getDicts();
		// Takes the first dictionary the collection's set yields, or null when the set is empty.
		this.primaryType = dicts.isEmpty() ? null : dicts.iterator().next();
	}

	protected abstract Entry createEntry();

	@Override
	protected boolean loadEntries() {
		// A second load, or a load after close, returns false and keeps the current entry.
		if (isDone()) return false;
		entry = createEntry();

		return true;
	}

	@Override
	public AnkiCollection getSubject() {
		return subject;
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	@Override
	public long getItemId(int position) {
		return 1;
	}

	@Override
	public Entry getEntry(int position) {
		return entry;
	}

	@Override
	public boolean isRandomAccess() {
		return true; //always true (only ever one item)
	}

	@Override
	public int size() {
		return entry == null ? 0 : 1;
	}
}
