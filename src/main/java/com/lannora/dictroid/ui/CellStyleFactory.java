package com.lannora.dictroid.ui;

import android.text.TextPaint;

/**
 * Supplies a {@link CharacterGridAdapter} with the paint and the label renderer for the cells of
 * each tone; tone 0 also serves characters without a tone.
 */
public abstract class CellStyleFactory {
    /**
     * @return the paint for characters of the tone, made from the adapter's base paint
     */
    abstract TextPaint createTintedPaint(int tone, TextPaint paint);

    /**
     * @return the label renderer for characters of the tone, or null for cells without a label
     */
    abstract CellRenderer createCellStyle(int tone);
}
