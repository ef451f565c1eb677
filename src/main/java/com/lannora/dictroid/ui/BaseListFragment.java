/*
 * Base list fragment whose subclass supplies a BaseItemLoader that serves as both the list adapter
 * and the source of ListItems. The loader is created once in onActivityCreated and kept
 * afterwards. Taps and long presses look up the row's ListItem and call its click or long-click
 * listener if one is set.
 */
package com.lannora.dictroid.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.fragment.app.FragmentActivity;

import com.lannora.lib.common.R;

public abstract class BaseListFragment extends ListFragment {

	final static String logTag = "A";

	private BaseItemLoader settings = null;

	protected BaseListFragment() {
	}

	protected abstract BaseItemLoader createSettings(
			FragmentActivity activity);

	@Override
	public void onListItemClick(ListView lv, View v, int position,
			long listId) {
		ListItem item = settings.itemAt(position);
		if (item == null) {
			return;
		}
		View.OnClickListener clickListener = item.clickListener;
		if (clickListener != null) {
			clickListener.onClick(v);
		}
	}

	/**
	 * Reloads the loader's items; onActivityCreated must have run first, since settings is null
	 * before then.
	 */
	public void refreshItems(Context context) {
		settings.refresh();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// Created only on the first call, so later calls reuse the existing loader instead of
		// rebuilding its items.
		if (settings == null) {
			settings = createSettings(getActivity());
		}
		ListView listView = getListView();

		listView.setAdapter(settings);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView,
					View view, int position, long id) {
				ListItem item = settings.itemAt(position);
				if (item == null) {
					return false;
				}
				View.OnLongClickListener clickListener = item.longClickListener;
				// Returning false leaves a long press on a row without a listener unconsumed.
				if (clickListener == null) {
					return false;
				}
				return clickListener.onLongClick(view);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(
				R.layout.list_fragment,
				container, false);
	}

}
