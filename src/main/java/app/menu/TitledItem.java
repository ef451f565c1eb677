package app.menu;

import android.app.Activity;
import android.view.LayoutInflater;

/**
 * Common base class for summary items that have title text
 */
public abstract class TitledItem extends SummaryItem {

    protected final Activity context;

    CharSequence summary;
    CharSequence title;

    /**
     * Constructor
     * 
     * @param summaryResId
     *            resource id for summary, or 0 for none
     */
    public TitledItem(int titleResId, int summaryResId, Activity context) {
        super(LayoutInflater.from(context));
        this.context = context;
        // The title id is always looked up and must exist; only the summary accepts 0.
        title = context.getString(titleResId);
        // Both strings are resolved once here, not on every bind. A null summary is hidden by
        // SummaryItem.
        summary = summaryResId == 0 ? null : context.getString(summaryResId);
    }

    @Override
    public CharSequence getSummary() {
        return summary;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }
}
