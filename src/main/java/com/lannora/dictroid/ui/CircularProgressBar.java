/*
 * Square ring progress indicator: a full circle in the chosen color at 30% of its alpha, overlaid
 * by an arc sweeping progress/max of 360 degrees from the top. init reads stroke width and color
 * from styled attributes, and onMeasure fixes the square size and the stroke-inset bounds that
 * onDraw uses. Progress can be set directly or animated through the "progress" property.
 */
package com.lannora.dictroid.ui;

import app.ui.theme.StyleableAttrIds;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class CircularProgressBar extends View {
	private Paint backPaint;
	private Paint progressPaint;
	private float strokeWidth = 4;
	private float progress = 0;
	private int min = 0;
	private int max = 100;
	/**
	 * -90 degrees is 12 o'clock in Canvas angles, so the arc grows clockwise from the top.
	 */
	private int startAngle = -90;
	private int color = Color.DKGRAY;

	/**
	 * Recomputed on every onMeasure; only valid after a measure pass.
	 */
	private RectF progressBounds;

	private ObjectAnimator animator = null;

	public CircularProgressBar(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init(context, attributeSet);
	}


	private void init(Context context, AttributeSet attributeSet) {
		progressBounds = new RectF();

		TypedArray a = context.obtainStyledAttributes(
				attributeSet,
				StyleableAttrIds.circularProgressBar,
				0,
				0
		);
		try {
			// Indices follow the StyleableAttrIds array: 1 is the stroke width and 0 the color. A
			// missing attribute keeps the field's default.
			strokeWidth = a.getDimension(1, strokeWidth);
			color = a.getInt(0, color);
		} finally {
			a.recycle();
		}

		backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backPaint.setColor(alphaColor(color, 0.3f));
		backPaint.setStyle(Paint.Style.STROKE);
		backPaint.setStrokeWidth(strokeWidth);

		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setColor(color);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(strokeWidth);
	}


	public int alphaColor(int color, float fraction) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		// Only alpha is scaled: DKGRAY (alpha 255) with 0.3 gives round(76.5) = 77.
		int alpha = Math.round(Color.alpha(color) * fraction);
		return Color.argb(alpha, red, green, blue);
	}

	public void animateProgress(float startValue, long durationMillis) {
		// Cancelling the previous run keeps two animators from writing progress at once.
		if (null != animator && animator.isRunning()) {
			animator.cancel();
		}
		// With a single value, the animator takes its start from getProgress and animates to the
		// given value through setProgress, which invalidates on each frame.
		animator = ObjectAnimator.ofFloat(this, "progress", startValue);
		animator.setDuration(durationMillis);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.start();
	}

	public int getColor() {
		return color;
	}

	public int getMax() {
		return max;
	}

	public int getMin() {
		return min;
	}

	public float getProgress() {
		return progress;
	}

	/**
	 * @return the stroke's width in pixels.
	 */
	public float getStrokeWidth() {
		return strokeWidth;
	}



	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawOval(progressBounds, backPaint);
		// Example: progress 25 with max 100 sweeps 90 degrees, from 12 to 3 o'clock. max must be
		// non-zero.
		float angle = 360 * progress / max;
		canvas.drawArc(progressBounds, startAngle, angle, false, progressPaint);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = getDefaultSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// Uses the smaller side: for 200×150 with stroke 4 the view is 150×150 and the bounds are
		// (2,2,148,148), inset by half the stroke so the stroke isn't clipped.
		int min = Math.min(width, height);
		setMeasuredDimension(min, min);
		progressBounds.set(0 + strokeWidth / 2, 0 + strokeWidth / 2, min
				- strokeWidth / 2, min - strokeWidth / 2);
	}


	public void setColor(int color) {
		this.color = color;
		backPaint.setColor(alphaColor(color, 0.3f));
		progressPaint.setColor(color);
		invalidate();
		requestLayout();
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setMin(int min) {
		this.min = min;
		invalidate();
	}

	/**
	 * Set the progress to a specific value
	 */
	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	/**
	 * Set the progress to a specific value,
	 * the bar will smoothly animate until that value
	 */
	public void setProgressWithAnimation(float progress) {
		animateProgress(progress, 1500);
	}

	/**
	 * Set the progress bar's width in pixels. Remember that this will not
	 * effect the bar's actual size set in the layout (xml).
	 * 
	 * @param strokeWidth
	 *            - the stroke's width in pixels.
	 */
	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		backPaint.setStrokeWidth(strokeWidth);
		progressPaint.setStrokeWidth(strokeWidth);
		invalidate();
		// requestLayout reruns onMeasure, which is where progressBounds is re-inset for the new
		// width.
		requestLayout();
	}

}
