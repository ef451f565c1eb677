/*
 * Shared base for list menu rows. It inflates a row layout, or reuses a recycled row, then has the
 * subclass fill it through bindView. Long clicks do nothing by default.
 */
package app.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseItem implements ListItem {

    private final LayoutInflater inflater;
    private final int layoutId;

    protected View view;

    public BaseItem(int layoutId, LayoutInflater inflater) {
        this.layoutId = layoutId;
        this.inflater = inflater;
    }

    @Override
    public final View inflate(View convertView, ViewGroup parent) {
        // A non-null convertView is reused as is, so bindView must reset every field it sets, not
        // only the ones that differ from the layout's defaults.
        View result = convertView == null ? inflater.inflate(layoutId, parent, false) : convertView;
        // view always holds the row most recently bound by this item.
        this.view = result;
        bindView(result);
        return result;
    }

    @Override
    public void onLongClick(View v) {
    }

    protected abstract void bindView(View root);
}
