package com.lannora.dictroid.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter with a single row whose view is created the first time the list asks for it.
 */
public abstract class SingleLayoutAdapter extends SingleViewAdapter {

	public SingleLayoutAdapter(Context context) {
		super(null, context);
	}

	/**
	 * Creates the row's view; called once, with the list as parent.
	 */
	public abstract View createView(ViewGroup parent);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (view == null) {
			view = createView(parent);
		}
		return view;
	}
}
