/*
 * A TabHost whose onTouchModeChanged is empty, so the base handling of touch-mode changes never
 * runs.
 */
package com.lannora.dictroid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class ExtendedTabHost extends TabHost {

	public ExtendedTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onTouchModeChanged(boolean isInTouchMode) {
		// touch mode changes are deliberately ignored
	}

}
