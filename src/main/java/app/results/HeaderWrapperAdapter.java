/*
 * Puts a header adapter in front of a results adapter and forwards the results-specific calls
 * (click, cache clearing, stream access) to the wrapped adapter. The shared Enableable given to
 * the superclass decides when the header is shown.
 */
package app.results;

import app.core.ChinesePrefs;

import android.content.Context;
import android.widget.ListAdapter;

import app.stream.EntryStream;
import com.lannora.dictroid.ui.HeaderListAdapter;
import com.lannora.dictroid.util.ActivityHost;
import com.lannora.dictroid.util.Enableable;

public abstract class HeaderWrapperAdapter extends HeaderListAdapter implements
        ResultListAdapter {

    public HeaderWrapperAdapter(ListAdapter headerAdapter,
                                ChinesePrefs sharedSettings, Enableable sharedHeaderState,
                                ResultListAdapter resultsAdapter, Context context) {
        super(headerAdapter, sharedHeaderState, resultsAdapter, context);
    }

    @Override
    public void onItemClick(int position, long id, ActivityHost hostOrNull) {
        if (position < 0) return;
        // While the header is shown, it takes the first positions. Clicks on header rows are
        // dropped, and later positions are shifted down before they are forwarded. For example,
        // with 2 header rows, position 5 reaches the results adapter as 3.
        if (headerVisible.get()) {
            int headerCount = headerAdapter.getCount();
            if (position < headerCount) {
                return;
            } else {
                position -= headerCount;
            }
        }
        ((ResultListAdapter) resultsAdapter).onItemClick(position, id,
                hostOrNull);
    }

    @Override
    public void clearCache() {
        ((ResultListAdapter) resultsAdapter).clearCache();

    }

    @Override
    public EntryStream getStream() {
        return ((ResultListAdapter) resultsAdapter).getStream();
    }

}
