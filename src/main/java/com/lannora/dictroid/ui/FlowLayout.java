package com.lannora.dictroid.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The wrapping row layout, made with the framework's four-argument view constructor. The style
 * arguments are accepted for that signature; the layout has no styled attributes to read.
 */
public class FlowLayout extends com.lannora.dictroid.util.FlowLayout {

	public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs);
	}
}
