package com.brisavik.common.ui.simpleflowlayoutmanager;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays a RecyclerView's items out in rows, left to right, starting a new row when the next item
 * does not fit, and scrolls vertically. Every item is laid out, which suits lists of a few hundred
 * small items such as tags or characters.
 */
public class FlowLayoutManager extends RecyclerView.LayoutManager {

    private Alignment alignment = Alignment.LEFT;
    /**
     * How far the content is scrolled up, in pixels.
     */
    private int scrollOffset = 0;
    /**
     * Height of all rows plus the vertical padding, as of the last layout.
     */
    private int contentHeight = 0;
    /**
     * Unscrolled top of each item's row, as of the last layout.
     */
    private int[] itemTops = new int[0];

    public void setAlignment(final Alignment alignment) {
        this.alignment = alignment;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        final int left = getPaddingLeft();
        final int right = getWidth() - getPaddingRight();
        final int itemCount = state.getItemCount();
        itemTops = new int[itemCount];
        final List<View> row = new ArrayList<>();
        int rowWidth = 0;
        int rowHeight = 0;
        int top = getPaddingTop();
        for (int i = 0; i < itemCount; i++) {
            final View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            final int width = outerWidth(child);
            // An item wider than the row still gets a row of its own.
            if (!row.isEmpty() && rowWidth + width > right - left) {
                layoutRow(row, top, rowWidth, left, right);
                top += rowHeight;
                row.clear();
                rowWidth = 0;
                rowHeight = 0;
            }
            row.add(child);
            itemTops[i] = top;
            rowWidth += width;
            rowHeight = Math.max(rowHeight, outerHeight(child));
        }
        if (!row.isEmpty()) {
            layoutRow(row, top, rowWidth, left, right);
            top += rowHeight;
        }
        contentHeight = top + getPaddingBottom();
        scrollOffset = Math.max(0, Math.min(scrollOffset, contentHeight - getHeight()));
        offsetChildrenVertical(-scrollOffset);
    }

    private void layoutRow(final List<View> row, final int top, final int rowWidth, final int left,
                           final int right) {
        int x = alignment == Alignment.CENTER ? left + (right - left - rowWidth) / 2 : left;
        for (View child : row) {
            final ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            final int childLeft = x + lp.leftMargin;
            final int childTop = top + lp.topMargin;
            layoutDecorated(child, childLeft, childTop,
                    childLeft + getDecoratedMeasuredWidth(child),
                    childTop + getDecoratedMeasuredHeight(child));
            x += outerWidth(child);
        }
    }

    private int outerWidth(final View child) {
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        return getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
    }

    private int outerHeight(final View child) {
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        return getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(final int dy, final RecyclerView.Recycler recycler,
                                  final RecyclerView.State state) {
        final int maxOffset = Math.max(0, contentHeight - getHeight());
        final int newOffset = Math.max(0, Math.min(maxOffset, scrollOffset + dy));
        final int consumed = newOffset - scrollOffset;
        scrollOffset = newOffset;
        offsetChildrenVertical(-consumed);
        return consumed;
    }

    /**
     * Scrolls so that the row holding the item is at the top; the offset is clamped at the next
     * layout.
     */
    @Override
    public void scrollToPosition(final int position) {
        scrollOffset = position >= 0 && position < itemTops.length
                ? itemTops[position] - getPaddingTop() : 0;
        requestLayout();
    }
}
