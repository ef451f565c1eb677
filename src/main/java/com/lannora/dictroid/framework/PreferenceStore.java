package com.lannora.dictroid.framework;

import android.app.Activity;
import android.content.Intent;

import app.lookup.LookupItem;

import java.util.LinkedHashSet;

public interface PreferenceStore {

	public abstract class MenuAction {

		public abstract boolean isEnabled();

		public abstract CharSequence getTitle();

		public abstract Intent createIntent(Activity context);

		/** Whether the page the link opens may be offered for sharing. */
		public boolean isShareable() {
			return true;
		}

	}

	/**
	 * Returns a LinkedHashSet, so callers get unique items in insertion order.
	 */
	public LinkedHashSet loadItems(LookupItem item, String focusArgJson);
}
