/*
 * Registers itself as the long-click listener of the list view that the base fragment builds. On
 * each long press it looks up the adapter item at that position and hands the press to that item.
 */
package com.lannora.dictroid.ui;

import app.analytics.AnalyticsFacade;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Preference fragment which delegates long clicks on list items to the items that implement
 * {@link AdapterView.OnItemLongClickListener}.
 */
public class LongClickPreferenceFragment extends PreferenceFragment implements AdapterView.OnItemLongClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            final View listView = v.findViewById(android.R.id.list);
            // If there is no ListView under android.R.id.list, long presses are not hooked, and
            // the found class name, or null, is logged.
            if (listView instanceof ListView) {
                ((ListView) listView).setOnItemLongClickListener(this);
            } else {
                AnalyticsFacade.logCategoryErrorParams(AnalyticsFacade.LogCategory.SYSTEM, "preferenceFragmentListViewNotFound", listView == null ? null : listView.getClass().getName());
            }
        }
        return v;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        ListAdapter adapter = (ListAdapter) adapterView.getAdapter();
        Object item = adapter == null ? null : adapter.getItem(i);
        // Returns false, leaving the press unconsumed, when there is no adapter, the item is null,
        // or the item does not implement the interface.
        return item instanceof AdapterView.OnItemLongClickListener
                && ((AdapterView.OnItemLongClickListener) item).onItemLongClick(adapterView, view, i, l);
    }
}
