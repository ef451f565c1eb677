/*
 * Base for clickable text spans that can tint link text and always set the underline flag; a fully
 * transparent color leaves the paint color unchanged, and subclasses supply the click handling.
 */
package com.lannora.dictroid.ui;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

import androidx.core.graphics.ColorUtils;

public abstract class ColoredClickableSpan extends ClickableSpan {

	private final int color;
	private final boolean underlined;
	private final boolean blendAlpha;

	public ColoredClickableSpan() {
		this(Color.TRANSPARENT);
	}

	public ColoredClickableSpan(final int color) {
		this(color, false, true);
	}

	private ColoredClickableSpan(final int color, final boolean underlined, final boolean blendAlpha) {
		this.color = color;
		this.underlined = underlined;
		this.blendAlpha = blendAlpha;
	}

	/**
	 * With blending, only the span color's RGB is used and the paint's current alpha is kept:
	 * color 0xFF2196F3 over paint 0x80000000 gives 0x802196F3. The public constructors always pass
	 * false, so underlining is turned off.
	 */
	@Override
	public void updateDrawState(final TextPaint ds) {
		if (Color.alpha(color) != Color.TRANSPARENT) {
			int blendedColor;
			if(blendAlpha) {
				// preserve existing alpha from prior operations
				final int existingColor = ds.getColor();
				blendedColor = ColorUtils.setAlphaComponent(color, Color.alpha(existingColor));
			}
			else {
				blendedColor = color;
			}
			ds.setColor(blendedColor);
		}

		ds.setUnderlineText(underlined);
	}
}
