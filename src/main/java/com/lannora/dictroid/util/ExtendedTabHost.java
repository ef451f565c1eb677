package com.lannora.dictroid.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * {@link TabHost} that ignores touch mode changes.
 */
public class ExtendedTabHost extends TabHost {

	/**
	 * Constructor for inflation from XML
	 */
	public ExtendedTabHost(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor for programmatic use
	 */
	public ExtendedTabHost(final Context context) {
		super(context);
	}

	/**
	 * Skips TabHost's own handling, so leaving touch mode does not move focus onto the current
	 * tab.
	 */
	@Override
	public void onTouchModeChanged(boolean isInTouchMode) {
		// intentionally no-op
	}

}
