package com.lannora.dictroid.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewAnimator;

/**
 * An extension of {@link ViewAnimator} that allows selecting the displayed
 * child by its ID rather than by index.
 */
public class ExtendedViewAnimator extends ViewAnimator {

	/**
	 * Constructor for programmatic use
	 */
	public ExtendedViewAnimator(final Context context) {
		super(context);
	}

	/**
	 * Constructor for inflation from XML
	 */
	public ExtendedViewAnimator(final Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Use the {@link View} with the passed ID as the current visible child.
	 * 
	 * @param id
	 * @throws IllegalArgumentException
	 *             if the passed id is not found amongst the children.
	 */
	public void setDisplayedChildById(final int id)
			throws IllegalArgumentException {
		// Searches from the last child, so with duplicate IDs the last matching child is shown.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			final View childAt = getChildAt(i);
			if (childAt.getId() == id) {
				// Already displayed, so setDisplayedChild is skipped.
				if (i == getDisplayedChild()) {
					return;
				}
				setDisplayedChild(i);
				return;
			}
		}
		throw new IllegalArgumentException("View with ID " + id
				+ " not found.");
	}

	/**
	 * @return the ID of the current child view shown
	 */
	public int getDisplayedChildId() {
		// Needs at least one child; a child without an ID yields View.NO_ID.
		final View child = getChildAt(getDisplayedChild());
		return child.getId();
	}
}
