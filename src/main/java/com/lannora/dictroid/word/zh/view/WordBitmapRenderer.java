/*
 * Renders a word into a bitmap as a grid of fixed-size syllable cells, filling a row left to right
 * and then moving down by lineHeight. The bitmap size is fixed at construction from the origin
 * offset, the grid size and the extra width and height. drawWord can also draw into any canvas.
 * When the word has more syllables than maxSyllables, the last allowed cell is drawn squeezed with
 * an ellipsis and the remaining syllables are skipped.
 */
package com.lannora.dictroid.word.zh.view;

import app.dict.words.AnnotatedSyllableVisitor;
import app.dict.words.SingleSyllable;
import app.dict.words.Word;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

public class WordBitmapRenderer {

	private int bitmapWidth, bitmapHeight;
	private final int originX, originY;
	private int cellWidth, lineHeight, columns, rows;
	private final SyllableRendererFactory.SyllableCell renderer;

	private final int maxSyllables;

	public WordBitmapRenderer(int maxSyllables, int cellWidth,
			int columns, int rows, int originX, int originY, int width, int height,
			SyllableRendererFactory rendererFactory) {
		this.maxSyllables = maxSyllables;
		this.cellWidth = cellWidth;
		this.columns = columns;
		this.rows = rows;
		this.originX = originX;
		this.originY = originY;
		// Line height is the factory's line ratio times the cell width; ratio 1.5 with cellWidth
		// 40 gives 60. The bitmap width adds the origin, the grid and the extra width; originX 4,
		// 3 columns of 40 and width 4 give 128.
		lineHeight = (int)(rendererFactory.getLineRatio() * cellWidth);
		this.renderer = rendererFactory.getCachedRenderer(cellWidth);
		bitmapWidth = originX + this.columns * this.cellWidth + width;
		bitmapHeight = originY + this.rows * lineHeight + height;
	}

	public Bitmap renderBitmap(Word word) {
		return renderBitmapWithBackground(word, 0);
	}

	public Bitmap renderBitmapWithBackground(Word word, int backgroundColor) {
		// If either computed size is negative, the method returns null.
		if (bitmapWidth < 0 || bitmapHeight < 0)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// A background colour with zero alpha, including the 0 passed by renderBitmap, leaves the
		// bitmap transparent.
		if (Color.alpha(backgroundColor) != 0)
			canvas.drawColor(backgroundColor);
		// drawWord leaves its origin translation and the save for the current row pending, so
		// restoring to this count undoes every change it makes.
		int initialState = canvas.save();
		drawWord(word, canvas);
		canvas.restoreToCount(initialState);
		return bitmap;
	}

	public void drawWord(final Word word, final Canvas canvas) {
		// This translation is not undone inside drawWord, so a caller passing its own canvas keeps
		// the offset afterwards.
		if (originX != 0 || originY != 0)
			canvas.translate(originX, (float)originY);
		canvas.save();
		word.forEachIndexed(new AnnotatedSyllableVisitor() {
			@Override
			public boolean visit(int index, SingleSyllable syllable) {
				// This branch runs only at index maxSyllables − 1 and only when the word is
				// longer. With maxSyllables 4 and six syllables, three normal cells are drawn and
				// then the squeezed fourth; returning false stops the visit.
				if (index == maxSyllables - 1 && word.length() > maxSyllables) {
					// draw an ellipsis indicator in place of the remaining syllables
					canvas.save();
					// In a single column with more than one allowed syllable, the cell is squeezed
					// to 80% of its height around its vertical centre, and a rotated ellipsis is
					// placed near its bottom. Otherwise the cell is squeezed to 80% of its width,
					// and the ellipsis is right-aligned at the cell's right edge, halfway down.
					if (columns == 1 && maxSyllables > 1) {
						canvas.scale(1, .80f, 0,
								WordBitmapRenderer.this.renderer.getHeight() / 2);
						canvas.translate(0, WordBitmapRenderer.this.renderer.getWidth() * -.1f);
						WordBitmapRenderer.this.renderer.drawFull(syllable, canvas);
						canvas.restore();
						Paint paint = new TextPaint();
						paint.setAntiAlias(true);
						paint.setTextSize(1f * WordBitmapRenderer.this.renderer.getWidth() / 2.5f);
						paint.setTextAlign(Paint.Align.CENTER);
						paint.setColor(WordBitmapRenderer.this.renderer.getThemeColor());
						canvas.save();
						canvas.translate((float)WordBitmapRenderer.this.renderer.getWidth() / 2, WordBitmapRenderer.this.renderer.getHeight()
								- paint.descent() * 1.5f);
						canvas.rotate(90);
						canvas.drawText("\u2026", 0, 0, paint);
						canvas.restore();
					} else {
						canvas.scale(.80f, 1, WordBitmapRenderer.this.renderer.getWidth() / 2, 0);
						canvas.translate(WordBitmapRenderer.this.renderer.getWidth() * -.1f, 0);
						WordBitmapRenderer.this.renderer.drawFull(syllable, canvas);
						canvas.restore();
						Paint paint = new TextPaint();
						paint.setAntiAlias(true);
						paint.setTextSize(1f * WordBitmapRenderer.this.renderer.getWidth() / 2.5f);
						paint.setTextAlign(Paint.Align.RIGHT);
						paint.setColor(WordBitmapRenderer.this.renderer.getThemeColor());
						canvas.drawText("\u2026", WordBitmapRenderer.this.renderer.getWidth(),
								WordBitmapRenderer.this.renderer.getHeight() / 2, paint);
					}
					return false;
				}
				WordBitmapRenderer.this.renderer.drawFull(syllable, canvas);
				// After the last column of a row (with 3 columns, indices 2, 5 and 8), restoring
				// returns to the row's left edge; the canvas then moves down one line and saves
				// again for the next row.
				if (index % columns == columns - 1) {
					canvas.restore();
					canvas.translate(0, lineHeight);
					canvas.save();
				} else {
					canvas.translate(cellWidth, 0);
				}
				return true;
			}
		});
	}
}
