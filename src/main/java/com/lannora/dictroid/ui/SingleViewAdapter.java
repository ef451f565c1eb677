package com.lannora.dictroid.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter that always shows a single fixed view.
 */
public class SingleViewAdapter extends ContextBaseAdapter {

	/** @see #getItem(int) */
	protected View view;

	/**
	 * Controls both areAllItemsEnabled and isEnabled for the single row.
	 */
	private boolean enabled = true;

	public SingleViewAdapter(View view, Context context) {
		super(context);
		this.view = view;
	}


	/* (non-Javadoc)
	 * @see android.widget.Adapter#areAllItemsEnabled()
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return enabled;
	}


	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return 1;
	}


	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return view;
	}


	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// There is only ever one row, so the id is fixed.
		return 0;
	}


	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {
		return 0;
	}


	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns the same instance every time; convertView is never used.
		return view;
	}


	/* (non-Javadoc)
	 * @see android.widget.Adapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}


	/* (non-Javadoc)
	 * @see android.widget.Adapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position) {
		return enabled;
	}


	/**
	 * Sends no change notification, so the list sees the new value the next time it asks.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
