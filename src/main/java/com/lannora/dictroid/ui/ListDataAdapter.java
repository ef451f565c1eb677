package com.lannora.dictroid.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Helper class to implement {@link android.widget.BaseAdapter} operating over a predefined list
 * of views.
 */
public class ListDataAdapter extends ContextBaseAdapter {

    /**
     * Entries are Views or null. A null entry is created by newView on first display and stored
     * back, so a list holding nulls must accept set().
     */
    protected final List items;

    public ListDataAdapter(final List items, final Context context) {
        super(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored; each position keeps its own view instance.
        View view = (View) items.get(position);
        if (view == null) {
            view = newView(position, parent);
            items.set(position, view);
        }
        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Every row is reported as disabled, so rows cannot be selected or clicked.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Each position is its own view type, so the list view never hands one position's view to
     * another.
     */
    @Override
    public int getViewTypeCount() {
        return Math.max(1, getCount());
    }

    /**
     * Create the view for a position whose list entry is still null. Subclasses must override this.
     *
     * @param position
     * @param parent
     * @return
     */
    protected View newView(int position, ViewGroup parent) {
        throw new RuntimeException("You must override newView()!");
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

}
