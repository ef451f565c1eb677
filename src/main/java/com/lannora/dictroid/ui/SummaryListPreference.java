package com.lannora.dictroid.ui;

import android.content.Context;
import android.preference.ListPreference;

/**
 * ListPreference that tells a summary set as a String apart from other summary values.
 */
public class SummaryListPreference extends ListPreference {

	/**
	 * Copy of the summary value last explicitely set.
	 *
	 * We need to keep a copy because there's no other way to differentiate between the programatically set summary,
	 * and the summary value derived from the entry.
	 */
	private CharSequence lastSetSummary;

	public SummaryListPreference(Context context) {
		super(context);
		// This calls the overridden getSummary while lastSetSummary is still null.
		lastSetSummary = getSummary();
	}

	/**
	 * Overriden to provide some default coolness where summary value will "follow" value.
	 */
	@Override
	public CharSequence getSummary() {
		final CharSequence entry = getEntry();
		// With no summary or no selected entry, the superclass value is returned unchanged.
		if(super.getSummary() == null || entry == null) {
			//no summary set
			return super.getSummary();
		} else {
			final CharSequence summary = lastSetSummary;
			// Only a String counts as set explicitly. Any other stored CharSequence is returned as
			// it is.
			if(summary instanceof String) {
				// summary explicitely set programatically
				return super.getSummary();
			} else {
				// summary was not set
				return lastSetSummary;
			}
		}
	}

	/**
	 * Overriden to track when summary is explicitely set.  This is required to differentiate
	 * between an explicitely set summary, and the summary value derived from the entry value.
	 */
	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary(summary);
		lastSetSummary = summary;
	}
}
