/*
 * Abstract element that draws itself and holds a ZhMatcher source. Subclasses store their size in
 * measure and paint in draw, and the getters refuse to report a size until measure has stored one.
 */
package com.lannora.dictroid.word.zh.view;

import app.dict.words.ZhMatcher;

import android.graphics.Canvas;

/** Base class for elements that are able to draw themselves */
abstract public class BaseRenderer {
	protected int measuredWidth, measuredHeight;
	protected ZhMatcher source;

	public BaseRenderer() {
		measuredWidth = -1;
		measuredHeight = -1;
	}
	
	abstract public void draw(Canvas canvas);
	
	public int getMeasuredHeight() {
		if (measuredHeight < 0)
			throw new IllegalStateException("not yet measured!");
		return measuredHeight;
	}
	
	public int getMeasuredWidth() {
		if (measuredWidth < 0)
			throw new IllegalStateException("not yet measured!");
		return measuredWidth;
	}

	public ZhMatcher getSource() {
		return source;
	}

	public void setSource(ZhMatcher source) {
		this.source = source;
		// Changing the source resets both sizes to -1, so measure must run again before either
		// getter is called.
		measuredWidth = -1;
		measuredHeight = -1;
	}
	
	abstract public void measure(int widthMeasureSpec, int heightMeasureSpec);
}
