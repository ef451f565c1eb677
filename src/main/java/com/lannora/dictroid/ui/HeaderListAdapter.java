/*
 * Wraps two ListAdapters into one list: the header adapter's rows come first while a visibility
 * flag is set, then all result rows. The flag is read from an Enableable when the adapter is built
 * and again on every change or invalidation of the results adapter, which is the only adapter
 * observed. Each position-based method subtracts the header count before delegating, and result
 * view types are shifted past the header's types so the two ranges never overlap.
 */
package com.lannora.dictroid.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.lannora.dictroid.util.Enableable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * List adapter that shows a header as first view.  The header is visible when last query resulted
 * in no results, hidden otherwise.
 */
public abstract class HeaderListAdapter extends ContextBaseAdapter {
	/**
	 * Header rows are counted and returned only while headerVisible is true.
	 */
	protected final ListAdapter headerAdapter;
	public final ListAdapter resultsAdapter;
	/** Atomic boolean used to store whether or not header is visible. */
	protected final AtomicBoolean headerVisible;

	/**
	 * All three arguments are required; null throws NullPointerException before any state is set.
	 */
	public HeaderListAdapter(ListAdapter noResultsHeaderAdapter,
							 final Enableable showHeaderCheckable,
	                         ListAdapter rawQueryResultsAdapter, Context context) {
		super(context);
		if (noResultsHeaderAdapter == null) {
			throw new NullPointerException("noResultsHeaderAdapter is null");
		}
		if (showHeaderCheckable == null) {
			throw new NullPointerException("showHeaderCheckable is null");
		}
		if (rawQueryResultsAdapter == null) {
			throw new NullPointerException("rawQueryResultsAdapter is null");
		}
		this.headerAdapter = noResultsHeaderAdapter;
		this.headerVisible = new AtomicBoolean(showHeaderCheckable.isEnabled());
		this.resultsAdapter = rawQueryResultsAdapter;
		// The header flag is refreshed before this adapter notifies, so the list recomputes its
		// counts with the new visibility; header adapter changes are not observed.
		this.dataSetObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				headerVisible.set(showHeaderCheckable.isEnabled());
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				headerVisible.set(showHeaderCheckable.isEnabled());
				notifyDataSetInvalidated();
			}
		};
		resultsAdapter.registerDataSetObserver(dataSetObserver);
	}

	private final DataSetObserver dataSetObserver;

	@Override
	public boolean areAllItemsEnabled() {
		if (headerVisible.get() && !headerAdapter.areAllItemsEnabled()) {
			return false;
		}
		return resultsAdapter.areAllItemsEnabled();
	}

	@Override
	public int getCount() {
		int itemCount = 0;
		if (headerVisible.get()) {
			itemCount += headerAdapter.getCount();
		}
		return itemCount + resultsAdapter.getCount();
	}

	@Override
	public Object getItem(int i) {
		if (i < 0) {
			return null;
		}

		// Positions below the header count go to the header adapter; later ones are shifted, so
		// with 2 header rows, position 3 becomes result index 1.
		if (headerVisible.get()) {
			final int headerCount = headerAdapter.getCount();
			if (i < headerCount) {
				return headerAdapter.getItem(i);
			}
			i -= headerCount;
		}
		return resultsAdapter.getItem(i);
	}

	@Override
	public long getItemId(int i) {
		if (i < 0) {
			return -1;
		}

		if (headerVisible.get()) {
			final int headerCount = headerAdapter.getCount();
			if (i < headerCount) {
				return headerAdapter.getItemId(i);
			}
			i -= headerCount;
		}
		return resultsAdapter.getItemId(i);
	}

	@Override
	public int getItemViewType(int i) {
		if (i < 0) {
			return -1;
		}

		if (headerVisible.get()) {
			final int headerCount = headerAdapter.getCount();
			if (i < headerCount) {
				// TODO: headerAdapter viewType should indicate different types in array?
				return headerAdapter.getItemViewType(i);
			}
			i -= headerCount;
		}
		// negative value indicates error
		final int viewType = resultsAdapter.getItemViewType(i);
		// Result types are offset by the header type count, so with one header type a result type
		// 0 becomes 1; a negative type is passed through unchanged.
		return viewType < 0 ? viewType : viewType + headerAdapter.getViewTypeCount();
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		if (i < 0) {
			return null;
		}

		if (headerVisible.get()) {
			final int headerCount = headerAdapter.getCount();
			if (i < headerCount) {
				return headerAdapter.getView(i, convertView, viewGroup);
			}
			i -= headerCount;
		}
		return resultsAdapter.getView(i, convertView, viewGroup);
	}

	@Override
	public int getViewTypeCount() {
		// The count sums both adapters whether or not the header is shown, so the list sees a
		// fixed number of view types.
		return headerAdapter.getViewTypeCount() + resultsAdapter.getViewTypeCount();
	}

	@Override
	public boolean hasStableIds() {
		if (headerVisible.get() && !headerAdapter.hasStableIds()) {
			return false;
		}
		return resultsAdapter.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		// While the header is shown, any header rows make the whole adapter non-empty, even with
		// no results.
		if (headerVisible.get() && !headerAdapter.isEmpty()) {
			return false;
		}
		return resultsAdapter.isEmpty();
	}

	@Override
	public boolean isEnabled(int i) {
		if (i < 0) {
			return false;
		}

		if (headerVisible.get()) {
			final int headerCount = headerAdapter.getCount();
			if (i < headerCount) {
				return headerAdapter.isEnabled(i);
			}
			i -= headerCount;
		}
		return resultsAdapter.isEnabled(i);
	}
}
