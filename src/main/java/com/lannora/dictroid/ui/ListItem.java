package com.lannora.dictroid.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

/**
 * A row of an add-on list. The row's view comes from createView; {@link BaseItemLoader} binds the
 * texts set here into it, and the list calls the listeners.
 */
public abstract class ListItem {
	public final String id;
	public CharSequence title;
	public CharSequence subtitle;
	/**
	 * Status line, such as the installed version.
	 */
	public CharSequence message;
	/**
	 * What a click on the row does, such as "Update"; null for none.
	 */
	public CharSequence actionLabel;
	public boolean installed;
	public Drawable icon;
	public View.OnClickListener clickListener;
	public View.OnLongClickListener longClickListener;

	public ListItem(String id) {
		this.id = id;
	}

	abstract View createView(ViewGroup parent, FragmentActivity activity);
}
