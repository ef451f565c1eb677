package app.stream;

import android.database.DataSetObserver;
import android.net.Uri;

import app.dict.entry.Entry;
import app.search.AnkiCollection;

import com.lannora.dictroid.framework.AppContext;

import app.lookup.WordType;

/**
 * {@link EntryStream} is the wrapper for anything that buffers a results set on
 * demand.
 * 
 * @see AbstractEntryStream
 * @see CursorEntryStream
 * 
 */
public interface EntryStream {

	void close();

	AnkiCollection getSubject();

	AppContext getAppContext();

	Uri getUri();

	long getItemId(int position);

	/**
	 * The listener is consulted while loading and told about a cancel or close.
	 */
	boolean load(StreamListener listener);

	boolean isDone();

	boolean isClosed();

	void cancelLoad();

	Entry getEntry(int position);

	boolean isRandomAccess();

	WordType getLookupResult();

	boolean isLoadCancelled();

	void registerDataSetObserver(DataSetObserver observer);

	int size();

	void unregisterDataSetObserver(DataSetObserver observer);

	default void cancel() {
		cancelLoad();
	}

	default boolean isCancelled() {
		return isLoadCancelled();
	}

	default boolean wasCancelled() {
		return isLoadCancelled();
	}

	/**
	 * The collection whose entries this stream lists.
	 */
	default AnkiCollection getStudyEntryCreator() {
		return getSubject();
	}

	public static interface StreamListener {

		void onCancelled();

		/**
		 * Returning false stops a load in progress.
		 */
		boolean canContinue();
	}

}
