/*
 * Menu row showing a title and an optional summary, both taken from subclass getters each time the
 * row is bound. With no layout given it uses R.layout.double_menu_row.
 */
package app.menu;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lannora.lib.common.R;

public abstract class SummaryItem extends LayoutItem {

    /**
     * When true, the summary is held to one line and cut at the end. The other constructors set it
     * to false.
     */
    private final boolean singleLine;

    protected TextView summaryView = null;

    protected SummaryItem(LayoutInflater inflater) {
        this(R.layout.double_menu_row, inflater);
    }

    protected SummaryItem(int layoutId, LayoutInflater inflater) {
        this(layoutId, false, inflater);
    }

    protected SummaryItem(int layoutId, boolean singleLine, LayoutInflater inflater) {
        super(layoutId, inflater);
        this.singleLine = singleLine;
    }

    @Override
    public void bindView(View root) {
        ((TextView) root.findViewById(android.R.id.title)).setText(getTitle());
        // Kept in a field so subclasses can change the summary view after super.bindView returns,
        // as DataIntentItem does.
        summaryView = (TextView) root.findViewById(android.R.id.summary);
        if (singleLine) {
            summaryView.setSingleLine();
            summaryView.setEllipsize(TextUtils.TruncateAt.END);
        }

        CharSequence summary = getSummary();
        // A null summary hides the view with GONE. It is set back to VISIBLE on every non-null
        // bind, because recycled rows may carry the hidden state.
        if (summary == null) {
            summaryView.setVisibility(View.GONE);
        } else {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(summary);
        }
    }

    public abstract CharSequence getSummary();

    public abstract CharSequence getTitle();
}
