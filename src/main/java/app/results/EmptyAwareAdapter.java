package app.results;

import android.content.Context;
import android.widget.ListAdapter;

import com.lannora.dictroid.util.Enableable;

/**
 * A results adapter wrapper that allows a header to be displayed iff the wrapped adapter is
 * currently empty
 */
public class EmptyAwareAdapter extends HeaderWrapperAdapter {

    public EmptyAwareAdapter(ListAdapter headerAdapter, final ResultListAdapter resultsAdapter, Context context) {
        // The header's enabled state is recomputed on each check, so it is shown exactly while the
        // wrapped adapter reports zero rows.
        super(headerAdapter, null, new Enableable() {
            @Override
            public boolean isEnabled() {
                return resultsAdapter.getCount() == 0;
            }
        }, resultsAdapter, context);
    }

}
