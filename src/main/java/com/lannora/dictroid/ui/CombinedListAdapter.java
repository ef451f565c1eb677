/*
 * Joins several ListAdapters into one list. Each global position is mapped to an adapter and a
 * local position by walking the adapters in order and subtracting their counts. View types stay
 * unique because each adapter gets an offset into a shared range. Adapters must be registered
 * through addAdapter or addView. Null entries are stored but skipped in counts and lookups. Most
 * reads lock on the adapters list.
 */
package com.lannora.dictroid.ui;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CombinedListAdapter extends ContextBaseAdapter {

	protected final ArrayList<ListAdapter> adapters = new ArrayList<>();
	/**
	 * Each adapter's offset is the total view types of the adapters added before it. Example: a
	 * first adapter with 2 types gets offset 0, and a second with 1 type gets offset 2, which
	 * makes viewTypeCount 3.
	 */
	private Map<ListAdapter, Integer> viewTypeOffsets = new HashMap<>();
	private int viewTypeCount = 0;

	public CombinedListAdapter(Context context) {
		super(context);
	}

	@Override
	public boolean areAllItemsEnabled() {
		synchronized (adapters) {
			for (ListAdapter adapter : adapters) {
				if (adapter == null) {
					continue;
				}
				if (!adapter.areAllItemsEnabled()) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public int getCount() {
		int count = 0;
		synchronized (adapters) {
			for (ListAdapter adapter : adapters) {
				if (adapter == null) {
					continue;
				}
				count += adapter.getCount();
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		synchronized (adapters) {
			Pair<ListAdapter, Integer> pair = resolvePosition(position);
			if (pair != null) {
				return pair.first.getItem(pair.second);
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Returns -1 when the position falls outside every adapter.
		Pair<ListAdapter, Integer> pair = resolvePosition(position);
		return pair == null ? -1 : pair.first.getItemId(pair.second);
	}

	@Override
	public int getItemViewType(int position) {
		synchronized (adapters) {
			Pair<ListAdapter, Integer> pair = resolvePosition(position);
			if (pair != null) {
				ListAdapter adapter = pair.first;
				Integer offset = viewTypeOffsets.get(adapter);
				if (offset == null) {
					// An adapter that was put into the list some other way than addAdapter has no
					// offset, and its view type could collide with another adapter's.
					throw new IllegalStateException("Nothing known about adapter at position: " + position);
				}
				int itemViewType = adapter.getItemViewType(pair.second);
				return offset + itemViewType;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Pair<ListAdapter, Integer> pair = resolvePosition(position);
		return pair == null ? null : pair.first.getView(pair.second,
				convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		// At least one view type must be reported, even with no adapters added
		return Math.max(viewTypeCount, 1);
	}

	@Override
	public boolean isEnabled(int position) {
		synchronized (adapters) {
			Pair<ListAdapter, Integer> pair = resolvePosition(position);
			if (pair != null) {
				return pair.first.isEnabled(pair.second);
			}
		}
		return false;
	}

	/**
	 * getViewTypeCount is read only once, here. A change to an adapter's type count afterwards
	 * does not move the offsets.
	 */
	public void addAdapter(ListAdapter adapter) {
		synchronized (adapters) {
			adapters.add(adapter);
			if (adapter != null) {
				int newOffset = viewTypeCount;
				viewTypeCount += adapter.getViewTypeCount();
				viewTypeOffsets.put(adapter, newOffset);
			}
		}
	}

	/** Add a single view to the list, accessible by concat index. */
	public SingleViewAdapter addView(View view) {
		SingleViewAdapter singleViewAdapter = new SingleViewAdapter(view,
				context);
		addAdapter(singleViewAdapter);
		return singleViewAdapter;
	}

	/**
	 * Resolve a concat index into the adapter holding it and the position
	 * within that adapter.
	 */
	public Pair<ListAdapter, Integer> resolvePosition(int position) {
		synchronized (adapters) {
			int adapterBegin = 0;
			for (ListAdapter adapter : adapters) {
				if (adapter == null) {
					continue;
				}
				int adaptersItemCount = adapter.getCount();
				// Example: with counts 3 and 4, position 5 fails the first check (5 < 3), then
				// passes 5 < 7, giving the second adapter at local position 2. Positions at or
				// past the total return null.
				if (position < (adapterBegin + adaptersItemCount)) {
					return Pair.create(adapter, position - adapterBegin);
				}
				adapterBegin += adaptersItemCount;
			}
		}
		return null;
	}
}
