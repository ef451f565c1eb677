/*
 * Shows a list of about-screen rows built once in onCreate: MenuFactory's default items, optional
 * buy-apps and share items, and a legal notices entry. Each row is a ListItem that inflates its
 * own view and handles its own click and long click. If a row's action throws, a toast is shown
 * and the exception is logged to analytics. onResume refreshes the billing inventory only while
 * pendingRefresh is set, and any key press clears that flag.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.R;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics.AnalyticsFacade;
import app.menu.IntentItem;
import app.menu.ListItem;
import app.menu.MenuFactory;
import billing.iab.BillingHelperBase;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.util.NewsletterSubscriber;
import com.lannora.dictroid.util.Toaster;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends AppCompatActivity {

	private class AboutAdapter extends ContextBaseAdapter {
		
		public AboutAdapter() {
			super(AboutActivity.this);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItem item = (ListItem) items.get(position);
			return item.inflate(convertView, parent);
		}

		/**
		 * One view type per row, matching getItemViewType returning the position, so ListView only
		 * gives a row back a view it inflated itself.
		 */
		@Override
		public int getViewTypeCount() {
			return getCount();
		}
		
		/**
		 * Rows that are not clickable are reported as disabled, so ListView does not treat them as
		 * selectable.
		 */
		@Override
		public boolean isEnabled(int position) {
			return ((ListItem) items.get(position)).isClickable();
		}

		@Override
		public ListItem getItem(int position) {
			return (ListItem) items.get(position);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}

	private boolean pendingRefresh = false;

	private List items;

	private List buildItems() {
		List items = new ArrayList();
		MenuFactory.addDefaultItems(1, items, this);
		ListItem buyAppsItem = MenuFactory.createBuyAppsItem(this);
		if (buyAppsItem != null) {
			items.add(buyAppsItem);
		}
		ListItem shareItem = MenuFactory.createShareItem(this);
		if (shareItem != null) {
			items.add(shareItem);
		}
		Intent legalNoticesIntent = new Intent(this, LegalNoticesActivity.class);
		items.add(new IntentItem(R.string.legal_notices, 0,
				legalNoticesIntent, this));
		return items;
	}

	private void onItemClick(AdapterView l, View v, int position, long id) {
		ListItem item = (ListItem) items.get(position);
		if (!item.isClickable()) {
			return;
		}

		try {
			item.onClick(v);
		} catch (Exception ex) {
			Toaster.showResToast(this, R.string.could_not_start_activity);
			AnalyticsFacade.logException("aboutStartActivity", ex);
		}
	}

	/**
	 * Returns true for clickable rows, even if onLongClick throws, so the long press is consumed
	 * and no normal click follows.
	 */
	private boolean onItemLongClick(AdapterView l, View v, int position, long id) {
		ListItem item = (ListItem) items.get(position);
		if (!item.isClickable()) {
			return false;
		}
		
		try {
			item.onLongClick(v);
		} catch (Exception ex) {
			Toaster.showResToast(this, R.string.could_not_start_activity);
			AnalyticsFacade.logException("aboutStartActivity", ex);
		}
		return true;
	}

	/**
	 * Does nothing when AppContext has no billing helper.
	 */
	private void refreshAppContext() {
		BillingHelperBase billingHelper = AppContext
				.getDictManager();
		if (billingHelper == null) {
			return;
		}
		billingHelper.refreshInventory();
	}

	/**
	 * Only request code 1 is handled, by passing the result to NewsletterSubscriber; other results
	 * are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			NewsletterSubscriber.handleAccountPicked(resultCode, data, this);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		UiViewUtils.setActionBarElevation(getSupportActionBar());
		setTitle(getString(R.string.about));

		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener((l, v, pos, id) -> onItemClick(l, v, pos, id));
		listView.setOnItemLongClickListener((l, v, pos, id) -> onItemLongClick(l, v, pos, id));
		listView.setCacheColorHint(0);

		// Items must be built before the adapter is attached, since every adapter method reads
		// items.
		items = buildItems();

		listView.setAdapter(new AboutAdapter());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super is called first so its return value still decides whether the key is consumed; the
		// pending refresh is then dropped.
		boolean propagate = super.onKeyDown(keyCode, event);
		pendingRefresh = false;
		return propagate;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (pendingRefresh) {
			pendingRefresh = false;
			refreshAppContext();
		}
	}

}
