/*
 * Draws one syllable in full with a fixed cell renderer, offset by the padding. It sizes itself to
 * the renderer's cell plus padding, whatever the parent allows. The syllable is set after
 * construction, and until then onDraw only logs.
 */
package com.lannora.dictroid.word.zh.view;

import app.dict.words.SingleSyllable;
import app.dict.words.WordOps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.lannora.dictroid.util.FileLog;

/** Provides a view on a {@link SingleSyllable} */
public class SyllableView extends View {
	private static final String TAG = "c";

	private final SyllableRendererFactory.SyllableCell renderer;

	// there is no reason to expect this to be set initially
	private SingleSyllable syllable;

	public SyllableView(SyllableRendererFactory.SyllableCell renderer, Context context) {
		super(context);
		this.renderer = renderer;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (syllable == null) {
			FileLog.debug(TAG, "Not drawing syllable because syllable not set");
			return;
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		renderer.drawFull(syllable, canvas);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored, so a parent cannot shrink the cell; SimpleZhWordLayout
		// handles a wide word by wrapping cells into new rows.
		setMeasuredDimension(getPaddingLeft() + renderer.getWidth() +
				getPaddingRight(),
				getPaddingTop() + renderer.getHeight() + getPaddingBottom());
	}

	public void setSyllable(SingleSyllable syllable) {
		// Setting the syllable updates the content description but does not invalidate the view or
		// request layout.
		this.syllable = syllable;
		setContentDescription(WordOps.romanizeForLocale(this.syllable,
				getContext()));
	}
}
