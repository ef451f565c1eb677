package com.lannora.dictroid.ui;

import android.graphics.Canvas;

import galnorel.radicals.RadicalsDatabase.RenderableCharacter;

/**
 * Draws the label shown under a character in a {@link CharacterGridAdapter} cell.
 */
public interface CellRenderer {
    /**
     * Sets the renderer up for cells of the given width.
     *
     * @return the height of the label in pixels
     */
    float measureHeight(int cellWidth);

    /**
     * Draws the label of the character; the canvas origin is the horizontal centre of the cell at
     * the top of the label area.
     */
    void drawCell(RenderableCharacter renderer, Canvas canvas);

    /**
     * @return whether the label is drawn in a typeface of its own, so its cells are not recycled
     * for cells of plain labels
     */
    boolean usesCustomLayout();
}
