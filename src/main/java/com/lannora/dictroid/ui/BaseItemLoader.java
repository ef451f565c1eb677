package com.lannora.dictroid.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of an add-on list. fillLists sorts the rows into installed and not installed ones, and
 * the installed rows come first. The rows are loaded when the list first asks for them and again
 * on refresh.
 */
public abstract class BaseItemLoader extends ContextBaseAdapter {

	protected final FragmentActivity activity;
	/**
	 * The application context, for checks that do not need the activity.
	 */
	protected final Context listContext;
	private final List<ListItem> items = new ArrayList<>();
	private boolean loaded = false;

	protected BaseItemLoader(FragmentActivity activity) {
		super(activity);
		this.activity = activity;
		this.listContext = activity.getApplicationContext();
	}

	/**
	 * Adds a ListItem to one of the lists for each add-on to show.
	 */
	protected abstract void fillLists(List installed, List notInstalled);

	@SuppressWarnings("unchecked")
	public void refresh() {
		final List<ListItem> installed = new ArrayList<>();
		final List<ListItem> notInstalled = new ArrayList<>();
		fillLists(installed, notInstalled);
		items.clear();
		items.addAll(installed);
		items.addAll(notInstalled);
		loaded = true;
		notifyDataSetChanged();
	}

	/**
	 * @return the row at the position, or null if there is none
	 */
	public ListItem itemAt(int position) {
		return position >= 0 && position < getCount() ? items.get(position) : null;
	}

	@Override
	public int getCount() {
		if (!loaded) {
			refresh();
		}
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return itemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ListItem item = items.get(position);
		final View view = item.createView(parent, activity);
		setText(view, android.R.id.text1, item.title);
		setText(view, android.R.id.text2, item.subtitle);
		setText(view, android.R.id.summary, item.message);
		setText(view, android.R.id.button1, item.actionLabel);
		return view;
	}

	/**
	 * A view without the text view is left as it is; a null text hides it.
	 */
	private static void setText(View view, int id, CharSequence text) {
		final TextView textView = view.findViewById(id);
		if (textView == null) {
			return;
		}
		textView.setText(text);
		textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}
}
