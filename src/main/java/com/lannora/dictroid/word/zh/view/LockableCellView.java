/*
 * Shows one syllable cell that asks the shared StrokeIndex for stroke data for a code point when
 * it is built. Once the data arrives, the cell switches from a half-transparent static glyph to a
 * stroke animation drawn over it. The constructor registers the view as the listener, and onLoaded
 * builds the animator. startAnimation plays it, and detaching from the window stops it and cancels
 * any pending request. The cell's size is the cell renderer's size plus padding.
 */
package com.lannora.dictroid.word.zh.view;

import app.core.ChinesePrefs;
import app.dict.words.SingleSyllable;
import app.stroke.AbstractStrokeAnimator;
import app.stroke.StrokeData;
import app.stroke.StrokeIndex;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.lannora.dictroid.ui.UiViewUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.TextHelper;

/** A view that displays a stroke animation for a single syllable */
public class LockableCellView extends View implements
		StrokeIndex.StrokeListener {
	private static final String TAG = "b";
	private final StrokeIndex unlockManager;
	private final SingleSyllable syllable;
	/** Access to the animation */
	private AbstractStrokeAnimator animation;
	/**
	 * Used to make sure views aren't still trying to initialize once they
	 * are no longer visible
	 */
	private boolean detached = false;
	private final SyllableRendererFactory.SyllableCell renderer;

	public LockableCellView(final SingleSyllable syllable,
	                        final SyllableRendererFactory.SyllableCell renderer,
	                        int codePoint,
	                        Context context) {
		super(context);
		setBackgroundResource(UiViewUtils.getStyledResourceId(context, true));
		this.syllable = syllable;
		setContentDescription(TextHelper.codePointToString(codePoint));
		this.renderer = renderer;
		unlockManager = StrokeIndex.getInstance(context);
		// The request starts inside the constructor, so onLoaded may arrive at any later time,
		// even after the view has left the window; the detached flag covers that case.
		unlockManager.requestStrokes(codePoint, this);
	}

	@Override
	public void onLoaded(final int codePoint, final StrokeData strokes) {
		// A callback after detach, or one with null strokes, leaves animation null. onDraw then
		// keeps the faded glyph, and startAnimation does nothing.
		if (detached)
			return;
		if (strokes == null)
			return;
		int color = renderer.getOwner().getToneColor(syllable.getTone());
		// The animator takes its size from the cell renderer's metrics and invalidates this view
		// when it finishes, so the final frame is redrawn.
		animation = new AbstractStrokeAnimator(strokes, color,
				ChinesePrefs.StrokeMode.ANIMATED,
				500, getContext()) {
			@Override
			public int getHeight() {
				return LockableCellView.this.renderer.getMetrics().getHeight();
			}
			@Override
			public int getWidth() {
				return LockableCellView.this.renderer.getMetrics().getWidth();
			}
			@Override
			protected void onComplete() {
				LockableCellView.this.invalidate();
			}
		};
		invalidate();
	}

	public void startAnimation(long delay) {
		if (animation == null)
			return;
		animation.startAnimation(delay);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		detached = true;
		FileLog.debug(TAG, "detached from window: " + this.syllable);
		if (animation != null)
			animation.stopAnimation();
		unlockManager.cancelRequest(this);
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		if (animation == null) {
			// Without strokes the glyph is drawn at alpha 127, about half of 255. With an
			// animation the base glyph gets alpha 0 and the animator paints the strokes on top of
			// it.
			renderer.drawWithAlpha(syllable, 127, canvas);
		} else {
			renderer.drawWithAlpha(syllable, 0, canvas);
			animation.drawFrame(canvas);
		}
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getPaddingLeft() + renderer.getWidth() +
				getPaddingRight(),
				getPaddingTop() + renderer.getHeight() + getPaddingBottom());
	}
}
