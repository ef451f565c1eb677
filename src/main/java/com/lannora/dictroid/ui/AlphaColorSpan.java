/*
 * Character span that redraws its text in the paint's current color with the alpha channel
 * replaced, not scaled, by a fixed value; the default 128 is about half of 255.
 */
package com.lannora.dictroid.ui;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

import androidx.core.graphics.ColorUtils;

public class AlphaColorSpan extends CharacterStyle {

	private final int alpha;

	public AlphaColorSpan() {
		this(128);
	}

	public AlphaColorSpan(int alpha) {
		this.alpha = alpha;
	}

	/* (non-Javadoc)
	 * @see android.text.style.CharacterStyle#updateDrawState(android.text.TextPaint)
	 */
	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setColor(ColorUtils.setAlphaComponent(tp.getColor(), alpha));
	}

}
