/*
 * Hosts an AnimatedSyllableRenderer as a view. Measuring passes the parent's limits, minus
 * padding, to the renderer, then centres the drawing in whatever space the parent grants. A tap
 * acts on up to two stroke players held by the renderer: it either restarts their animation or
 * syncs them to the current stroke setting. Detaching from the window releases the renderer.
 */
package com.lannora.dictroid.word.zh.view;

import app.core.ChinesePrefs;
import app.dict.words.WordOps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import com.lannora.dictroid.ui.UiViewUtils;
import com.lannora.dictroid.util.FileLog;

public class RendererView extends View {
	static final String TAG = "a";
	private final SyllableRendererFactory.AnimatedSyllableRenderer renderer;
	private final Point offset = new Point();

	public RendererView(SyllableRendererFactory.AnimatedSyllableRenderer renderer, Context context) {
		super(context);
		this.renderer = renderer;
		setContentDescription(WordOps.romanizeForLocale(
				renderer.source, context));
		setBackgroundResource(UiViewUtils.getStyledResourceId(context, true));
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The stroke mode is read again on each tap, so a changed setting takes effect
				// without rebuilding the view. Any mode other than ANIMATED syncs the players
				// instead of restarting them.
				boolean immediateMode = ChinesePrefs.getInstance(RendererView.this.getContext())
						.getStrokeMode() != ChinesePrefs.StrokeMode.ANIMATED;
				if (RendererView.this.renderer.firstPlayer != null) {
					if (immediateMode)
						RendererView.this.renderer.firstPlayer.syncWithSettings();
					else
						RendererView.this.renderer.firstPlayer.startAnimation(0);
				}
				if (RendererView.this.renderer.secondPlayer != null) {
					if (immediateMode)
						RendererView.this.renderer.secondPlayer.syncWithSettings();
					else
						RendererView.this.renderer.secondPlayer.startAnimation(0);
				}
			}
		});
	}

	/**
	 * Keeps the parent's mode and subtracts the padding from its size; for example, AT_MOST 300
	 * with 16 + 16 padding becomes AT_MOST 268.
	 */
	private static int shrinkMeasureSpec(int original, int decrease) {
		int newSize = MeasureSpec.getSize(original) - decrease;
		return MeasureSpec.makeMeasureSpec(newSize, MeasureSpec.getMode(original));
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		FileLog.debug(TAG, "detached from window: " + renderer.getSource());
		renderer.release();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (renderer == null)
			throw new IllegalStateException("renderer has not been set");
		canvas.save();
		canvas.translate(offset.x + getPaddingLeft(),
				offset.y + getPaddingTop());
		renderer.draw(canvas);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (renderer == null)
			throw new IllegalStateException("renderer has not been set");
		// The renderer must be measured before its getters are read below, or they throw.
		renderer.measure(
				shrinkMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight()),
				shrinkMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom()));
		int drawingWidth = renderer.getMeasuredWidth();
		int drawingHeight = renderer.getMeasuredHeight();
		int width = resolveSize(drawingWidth + getPaddingLeft() + getPaddingRight(),
				widthMeasureSpec);
		int height = resolveSize(drawingHeight + getPaddingTop() + getPaddingBottom(),
				heightMeasureSpec);
		int availWidth = width - getPaddingLeft() - getPaddingRight();
		int availHeight = height - getPaddingTop() - getPaddingBottom();
		// When the resolved space is larger than the drawing, the surplus is split evenly; for
		// example, 300 available for a 200-wide drawing gives offset 50. When the parent grants no
		// more than the drawing, the offset is 0 and the drawing starts at the padding edge.
		offset.x = availWidth <= drawingWidth ? 0 : (availWidth - drawingWidth) / 2;
		offset.y = availHeight <= drawingHeight ? 0 : (availHeight - drawingHeight) / 2;
		setMeasuredDimension(width, height);
	}
}
