/*
 * Arranges visible children in rows that wrap at the content width: onMeasure sizes every child
 * and the container, and onLayout then places children using the measured sizes. onMeasure also
 * stores rowHeight, so it has to run before onLayout. Every row after the first is pushed down by
 * that single value, the tallest child plus verticalSpacing, rather than by the height of its own
 * row.
 */
package com.lannora.dictroid.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out children from left to right, wrapping to a new row when the
 * available width is exceeded.
 */
public class FlowLayout extends ViewGroup {
	private int horizontalSpacing = 2;
	private int verticalSpacing = 0;

	/**
	 * Tallest visible child's measured height plus verticalSpacing, written by onMeasure and used
	 * by onLayout as the step between consecutive rows.
	 */
	private int rowHeight;

	public FlowLayout(Context context) {
		this(context, 2, 0);
	}

	public FlowLayout(Context context, int horizontalSpacing, int verticalSpacing) {
		super(context);
		this.horizontalSpacing = horizontalSpacing;
		this.verticalSpacing = verticalSpacing;
	}

	public FlowLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Wrapping needs a width bound to compare against, so an unbounded width is not expected
		// here.
		assert widthMode != MeasureSpec.UNSPECIFIED;

		int widthSize = MeasureSpec.getSize(widthMeasureSpec)
				- getPaddingLeft() - getPaddingRight();
		int heightSize = MeasureSpec.getSize(heightMeasureSpec)
				- getPaddingTop() - getPaddingBottom();

		int height = heightSize;
		int childCount = getChildCount();

		int lineHeight = 0;
		int childHeightMeasureSpec;
		// Children get the parent's height limit only under AT_MOST; under EXACTLY or UNSPECIFIED
		// they are measured with no height bound.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize,
					MeasureSpec.AT_MOST);
		} else {
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}

		int xpos = 0;
		int ypos = 0;
		int maxChildWidth = -1;
		for (int index = 0; index < childCount; index++) {
			final View child = getChildAt(index);
			if (child.getVisibility() == GONE) {
				continue;
			}

			// A child may be at most the content width wide, so a child wider than a row still
			// fits on a row of its own.
			child.measure(MeasureSpec.makeMeasureSpec(widthSize,
					MeasureSpec.AT_MOST), childHeightMeasureSpec);
			int childWidth = child.getMeasuredWidth();
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight()
					+ verticalSpacing);

			// With widthSize 100, horizontalSpacing 2 and children 40 wide, the second child
			// starts at 42 and fits, but the third starts at 84 and 124 > 100, so it wraps to x 0.
			if (xpos + childWidth > widthSize) { // if line overflow
				xpos = 0;
				ypos += lineHeight; // position for new text line
			}

			// Right edge of the widest row, without the trailing spacing; it stays -1 only when
			// every child is GONE.
			maxChildWidth = Math.max(xpos + childWidth, maxChildWidth);
			xpos += childWidth + horizontalSpacing;
		}

		this.rowHeight = lineHeight;
		// No visible children: only padding remains.
		if (maxChildWidth == -1) { // if there are no visible children
			maxChildWidth = 0;
			height = 0;
		} else {
			// An EXACTLY width reports the full content width even when every row is narrower.
			if (widthMode == MeasureSpec.EXACTLY) {
				maxChildWidth = widthSize; // fill the exact width
			}
			// Under EXACTLY the height stays at heightSize; otherwise it covers all rows, capped
			// at heightSize under AT_MOST.
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
				height = ypos + lineHeight;
			} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				height = Math.min(ypos + lineHeight, heightSize);
			}
		}
		setMeasuredDimension(maxChildWidth + getPaddingLeft()
				+ getPaddingRight(), height + getPaddingTop()
				+ getPaddingBottom());
	}

	@Override
	public void addView(View child) {
		// The zero sizes are never read, because onMeasure gives each child its own measure specs
		// instead of consulting layout params.
		super.addView(child, new ViewGroup.LayoutParams(0, 0));
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(2, 0);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof ViewGroup.LayoutParams;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int childCount = getChildCount();
		// The right limit keeps the left padding, because xpos starts at paddingLeft, so the wrap
		// test matches the content width that onMeasure used.
		final int width = r - l - getPaddingRight();
		int xpos = getPaddingLeft();
		int ypos = getPaddingTop();

		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				int childWidth = child.getMeasuredWidth();
				int childHeight = child.getMeasuredHeight();

				// Same wrap test as onMeasure, offset by paddingLeft, so rows break at the same
				// children that were measured there.
				if (xpos + childWidth > width) {
					xpos = getPaddingLeft();
					ypos += rowHeight;
				}

                child.layout(xpos, ypos, xpos + childWidth, ypos + childHeight);
				xpos += childWidth + horizontalSpacing;
			}
		}
	}
}
