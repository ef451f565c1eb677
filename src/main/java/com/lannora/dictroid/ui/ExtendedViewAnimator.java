/*
 * A ViewAnimator that reads and switches the displayed child by view ID instead of by position.
 */
package com.lannora.dictroid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewAnimator;

public class ExtendedViewAnimator extends ViewAnimator {

	public ExtendedViewAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedViewAnimator(Context context) {
		super(context);
	}
	
	/**
	 * Needs at least one child, since the displayed child is looked up by its index.
	 */
	public int getDisplayedChildId() {
		return getChildAt(getDisplayedChild()).getId();
	}

	/**
	 * Scans from the last child down, so with duplicate IDs the highest-index match is shown. An
	 * ID that no child has throws IllegalArgumentException.
	 */
	public void setDisplayedChildById(final int id) {
		for (int i = getChildCount() - 1; i >= 0; --i) {
			if (getChildAt(i).getId() == id) {
				if (i != getDisplayedChild()) {
					setDisplayedChild(i);
				}
				return;
			}
		}
		throw new IllegalArgumentException("View with ID " + id
				+ " not found.");
	}
}
