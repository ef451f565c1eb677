package app.dict.entry;

import android.database.DataSetObserver;
import android.widget.ListAdapter;

/**
 * List adapter that is also a flag listener and reports through hasMore() whether more rows exist.
 */
public interface EntryListAdapter extends ListAdapter, FlagListener {
    /**
     * Sets the observer told when rows beyond the first become available.
     */
    void setObserver(DataSetObserver observer);

    boolean hasMore();
}
