/*
 * Static, non-clickable row showing a fixed title, inflated from R.layout.header_menu_row unless
 * another layout is given. Clicks and long clicks are ignored.
 */
package app.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lannora.lib.common.R;

public class TextItem extends BaseItem {

    private CharSequence title;

    public TextItem(int titleResId, LayoutInflater inflater) {
        this(titleResId, R.layout.header_menu_row, inflater);
    }

    public TextItem(int titleResId, int layoutId, LayoutInflater inflater) {
        super(layoutId, inflater);
        // The title is read once at construction. A resource id of 0 shows the literal "Unknown"
        // instead of looking up a string.
        title = titleResId == 0 ? "Unknown" : inflater.getContext().getString(titleResId);
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public void bindView(View root) {
        ((TextView) root.findViewById(android.R.id.title)).setText(title);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onLongClick(View v) {
    }
}
