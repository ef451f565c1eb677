/*
 * List adapter contract for search results: handling clicks with an optional host, clearing
 * caches, and exposing the backing EntryStream, which the default methods use.
 */
package app.results;

import android.widget.ListAdapter;

import app.stream.EntryStream;
import com.lannora.dictroid.util.ActivityHost;

public interface ResultListAdapter extends ListAdapter {
    void onItemClick(int position, long id, ActivityHost elseHostOrNull);

    /**
     * Clear any cached data.
     */
    void clearCache();

    EntryStream getStream();

    default EntryStream getEntries() {
        return getStream();
    }

    default EntryStream getEntryStream() {
        return getStream();
    }

    /**
     * Stops the stream from loading further entries.
     */
    default void cancelLoad() {
        // Does nothing when no stream is attached.
        EntryStream stream = getStream();
        if (stream != null) {
            stream.cancelLoad();
        }
    }
}
