/*
 * Checkbox preference that uses the checkboxWidget layout resource for its widget, with an
 * abstract subclass that also takes list item long clicks.
 */
package com.lannora.dictroid.ui;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.widget.AdapterView;

import com.lannora.lib.common.AppResources;

public class LayoutCheckBoxPreference extends CheckBoxPreference {

	/**
	 * Subclasses must implement onItemLongClick and keep the custom checkbox widget layout.
	 */
	public static abstract class LongClickCheckBoxPreference extends
			LayoutCheckBoxPreference implements AdapterView.OnItemLongClickListener {

		public LongClickCheckBoxPreference(Context context) {
			super(context);
		}
	}

	public LayoutCheckBoxPreference(Context context) {
		super(context);

		setWidgetLayoutResource(AppResources.LayoutRes.checkboxWidget);
	}
}
