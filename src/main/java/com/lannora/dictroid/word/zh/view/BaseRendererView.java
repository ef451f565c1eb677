/*
 * Shows one BaseRenderer inside this view's padding: onMeasure hands the renderer the space left
 * after padding, sizes the view around the renderer's result, and stores in offset how far to
 * shift it to center any spare room. onDraw then shifts the canvas by that offset plus the padding
 * and lets the renderer paint. Measuring, drawing and setWord all need a renderer to be set first.
 * The content description follows the romanized text of the current word.
 */
package com.lannora.dictroid.word.zh.view;

import app.dict.words.WordOps;
import app.dict.words.ZhMatcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

public class BaseRendererView extends View {

	private final Point offset = new Point();

	private BaseRenderer renderer;

	public BaseRendererView(BaseRenderer renderer, Context context) {
		super(context);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		// The renderer is dereferenced here before the field is assigned, so a null renderer fails
		// at this line.
		setContentDescription(WordOps.romanizeForLocale(renderer.source, context));
		this.renderer = renderer;
	}

	// subtracts the given amount (padding) from the size of a measure spec
	private static int shrinkMeasureSpec(int measureSpec, int minus) {
		// Only the size changes and the mode is kept, so an AT_MOST 300 spec with 20 padding
		// becomes AT_MOST 280.
		return MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(measureSpec) - minus, MeasureSpec.getMode(measureSpec));
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (renderer == null) {
			throw new IllegalStateException("renderer has not been set");
		}
		canvas.save();
		// offset is only written in onMeasure, so drawing uses the centering from the most recent
		// measure pass.
		final int left = offset.x + getPaddingLeft();
		final int top = offset.y + getPaddingTop();
		canvas.translate(left, top);
		renderer.draw(canvas);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (renderer == null) {
			throw new IllegalStateException("renderer has not been set");
		}
		final int widthMeasureSpecShrunk =
				shrinkMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight());
		final int heightMeasureSpecShrunk =
				shrinkMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom());
		renderer.measure(widthMeasureSpecShrunk, heightMeasureSpecShrunk);
		final int widthParent = renderer.getMeasuredWidth();
		final int heightParent = renderer.getMeasuredHeight();
		// resolveSize keeps the wanted size unless the spec limits it, so an EXACTLY or AT_MOST
		// bound can make the view smaller or larger than its content.
		final int width =
				resolveSize(widthParent + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		final int height =
				resolveSize(heightParent + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		final int widthFree = width - getPaddingLeft() - getPaddingRight();
		final int heightFree = height - getPaddingTop() - getPaddingBottom();
		// center the rendered content within the free space
		offset.x = (widthFree <= widthParent ? 0 : (widthFree - widthParent) / 2);
		offset.y = (heightFree <= heightParent ? 0 : (heightFree - heightParent) / 2);
		setMeasuredDimension(width, height);
	}

	public void setRenderer(BaseRenderer renderer) {
		this.renderer = renderer;
		// A new renderer may have a different size, so layout must run again before the redraw.
		requestLayout();
		invalidate();
	}

	public void setWord(ZhMatcher word) {
		if (renderer == null) {
			throw new IllegalStateException("renderer has not been set");
		}
		renderer.setSource(word);
		setContentDescription(WordOps.romanizeForLocale(word, getContext()));
		requestLayout();
		invalidate();
	}

}
