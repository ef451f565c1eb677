/*
 * Shows characters grouped by stroke count in a RecyclerView grid. The constructor flattens the
 * groups into one list, with an Integer header followed by that group's characters. Each tone has
 * a paint, a label renderer and a label height. styleIndex makes these on first use and caches
 * them in three arrays that share one index. getItemViewType and onCreateViewHolder pick a header
 * TextView or a CellView from the list entry. CellView measures its glyph plus its tone's label
 * height. It draws the glyph in the tone's paint and then has the renderer draw the label below
 * it.
 */
package com.lannora.dictroid.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import font.FontProvider;

import galnorel.radicals.RadicalsDatabase.RenderableCharacter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Grid of characters grouped by stroke count, as the keys of the given array: each group starts
 * with a header cell showing {@link #indexLabel(int)}, followed by one cell per character. A cell
 * draws its character in the first font that can show it, in the paint of its tone, with the label
 * of the tone's {@link CellRenderer} below it.
 */
abstract class CharacterGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CELL = 1;
    /**
     * Custom-layout cells get a view type of their own, so RecyclerView recycles them only among
     * themselves.
     */
    private static final int TYPE_CUSTOM_CELL = 2;

    /**
     * An Integer stroke count for each header, a RenderableCharacter for each cell.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Cell width in pixels; also a header's minimum height and, less the padding, the glyph text
     * size.
     */
    private final int gridWidth;
    private final FontProvider fontProvider;
    private final Context context;
    private final TextPaint basePaint;
    private final TextPaint[] tintedPaints;
    private final CellRenderer[] cellStyles;
    private final float[] labelHeights;
    /**
     * Made by the first styleIndex call and kept for every tone after that.
     */
    private CellStyleFactory styleFactory;

    /**
     * SparseArray.keyAt walks the keys in ascending order; for example {3: [A, B], 5: [C]} becomes
     * [3, A, B, 5, C].
     */
    CharacterGridAdapter(final SparseArray<? extends Collection<? extends RenderableCharacter>> chars,
                         final int gridWidth, final float padding, final int numTones,
                         final FontProvider fontProvider, final Context context) {
        for (int i = 0; i < chars.size(); i++) {
            // The key is boxed to an Integer, and getItemViewType tells headers apart because they
            // are not RenderableCharacters.
            items.add(chars.keyAt(i));
            items.addAll(chars.valueAt(i));
        }
        this.gridWidth = gridWidth;
        this.fontProvider = fontProvider;
        this.context = context;
        basePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // With centre alignment, the x passed to drawText is the middle of the glyph.
        basePaint.setTextAlign(Paint.Align.CENTER);
        // The padding is shared by both sides of the glyph.
        basePaint.setTextSize(gridWidth - padding);
        // Tones 0 to numTones each get a slot, so the arrays have numTones + 1 entries.
        tintedPaints = new TextPaint[numTones + 1];
        cellStyles = new CellRenderer[numTones + 1];
        labelHeights = new float[numTones + 1];
    }

    /**
     * @return the text of the header for the characters with this stroke count
     */
    abstract CharSequence indexLabel(int stroke);

    public abstract CellStyleFactory createStyleFactory();

    public abstract void onItemClick(RenderableCharacter item);

    public abstract boolean onItemLongClick(RenderableCharacter item);

    /**
     * Tones outside 0..numTones use the styles of tone 0. The styles are made on first use, once
     * the subclass is fully constructed.
     */
    private int styleIndex(final RenderableCharacter character) {
        final int tone = character.getResidualStrokes();
        // For example, with numTones 4 the length is 5: tone 3 uses slot 3, while tone 7 or -1
        // falls back to slot 0.
        final int index = tone >= 0 && tone < tintedPaints.length ? tone : 0;
        // A null paint marks a tone whose styles are not made yet; cellStyles cannot serve as the
        // marker because a tone may legitimately have no renderer.
        if (tintedPaints[index] == null) {
            if (styleFactory == null) {
                styleFactory = createStyleFactory();
            }
            tintedPaints[index] = styleFactory.createTintedPaint(index, basePaint);
            cellStyles[index] = styleFactory.createCellStyle(index);
            // A tone without a renderer adds no height, so its cells are only as tall as the
            // glyph.
            labelHeights[index] = cellStyles[index] == null ? 0
                    : cellStyles[index].measureHeight(gridWidth);
        }
        return index;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(final int position) {
        final Object item = items.get(position);
        if (!(item instanceof RenderableCharacter)) {
            return TYPE_HEADER;
        }
        // styleIndex also fills the tone's slot, so cellStyles is read only after it has been set.
        final CellRenderer style = cellStyles[styleIndex((RenderableCharacter) item)];
        return style != null && style.usesCustomLayout() ? TYPE_CUSTOM_CELL : TYPE_CELL;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view;
        if (viewType == TYPE_HEADER) {
            final TextView header = new TextView(context);
            header.setGravity(Gravity.CENTER);
            header.setTextColor(UiViewUtils.getSecondaryTextColor(context));
            header.setMinHeight(gridWidth);
            view = header;
        } else {
            view = new CellView(context);
        }
        // Every view is exactly one cell wide, and its height follows its content.
        view.setLayoutParams(new RecyclerView.LayoutParams(gridWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final Object item = items.get(position);
        // Both cell view types use CellView, so the view's class is enough to tell a cell from a
        // header.
        if (holder.itemView instanceof CellView) {
            ((CellView) holder.itemView).bind((RenderableCharacter) item);
        } else {
            ((TextView) holder.itemView).setText(indexLabel((Integer) item));
        }
    }

    private class CellView extends View {
        private RenderableCharacter character;

        CellView(final Context context) {
            super(context);
            // The listeners read the field when clicked, so a recycled view reports the character
            // it is bound to now.
            setOnClickListener(v -> onItemClick(character));
            setOnLongClickListener(v -> onItemLongClick(character));
        }

        void bind(final RenderableCharacter character) {
            this.character = character;
            // The height depends on the tone's label, so a rebound view must be measured again.
            requestLayout();
            invalidate();
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            // The glyph height comes from the base paint, so it is the same for cells of every
            // tone.
            final float glyphHeight = basePaint.descent() - basePaint.ascent();
            final float labelHeight = character == null ? 0 : labelHeights[styleIndex(character)];
            // For example, a glyph 40.4 px tall with a 12 px label gives ceil(52.4) = 53 px.
            setMeasuredDimension(gridWidth, (int) Math.ceil(glyphHeight + labelHeight));
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            if (character == null) {
                return;
            }
            final int index = styleIndex(character);
            final TextPaint paint = tintedPaints[index];
            final String text = character.getText();
            // No font showing the text leaves the system typeface.
            final AtomicReference<Typeface> typeface = fontProvider == null ? null
                    : fontProvider.resolve(text);
            // The tinted paint is shared by all cells of the tone, so the typeface is set on every
            // draw; null restores the default typeface.
            paint.setTypeface(typeface == null ? null : typeface.get());
            // With the baseline at -ascent, the top of the glyph sits at the top of the view.
            canvas.drawText(text, gridWidth / 2f, -paint.ascent(), paint);
            final CellRenderer style = cellStyles[index];
            if (style != null) {
                canvas.save();
                // The translation moves the origin to where CellRenderer expects it, just below
                // the glyph; save and restore undo it after the label is drawn.
                canvas.translate(gridWidth / 2f, paint.descent() - paint.ascent());
                style.drawCell(character, canvas);
                canvas.restore();
            }
        }
    }
}
