/*
 * Shows a radical picker made of two grids swapped by a view animator: a top grid of radicals
 * indexed by stroke count, and a detail grid of the characters containing one radical, indexed by
 * added strokes. A click on a radical loads its characters into a new detail adapter and shows
 * that grid. A click on a character passes the character and its radical to the HanziClickListener
 * and switches back to the top grid. Both grids share one column width computed in the
 * constructor. The detail grid's tag holds the loaded radical so repeat requests skip the lookup.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.R;
import app.core.AppBase;
import app.core.ChinesePrefs;
import app.core.ToneColors;
import app.phonetic.PhoneticType;

import font.FontProvider;

import com.lannora.dictroid.util.BitmapFiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UriBuilder;
import com.lannora.dictroid.util.Verifiable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brisavik.common.ui.simpleflowlayoutmanager.FlowLayoutManager;

import galnorel.radicals.RadicalsDatabase;
import galnorel.radicals.RadicalsDatabase.RadicalCharacter;
import galnorel.radicals.RadicalsDatabase.RenderableCharacter;

/**
 * The scrollable panel of hanzi characters used to construct a radical search
 * or to display lists of characters associated with a particular radical.
 */
public class HanziPanelView extends LinearLayout implements Verifiable {
    private static final String TAG = "I1";

    /**
     * Serves as the predicate for getStrokeIndex and returns false for exactly the two listed
     * characters.
     */
    private static boolean isSelectable(final String s) {
        return !"\u2ecc".equals(s) && !"\u6237".equals(s);
    }

    private final RecyclerView detailGrid;
    private final RecyclerView hanziGrid;
    private final int textColor;
    private final Context context;
    private final ExtendedViewAnimator viewAnimator;
    private final RadicalsDatabase dataSource;
    private final int columnWidth;
    private ChinesePrefs zhPrefs;
    private HanziClickListener hanziClickListener;
    private View.OnClickListener closeRequestListener;

    /**
     * Constructor.
     *
     * @param context Context (activity) for inflation
     */
    public HanziPanelView(final Context context) {
        super(context);
        this.context = context;
        // White is used for every top-grid paint and as the starting color of the detail grid's
        // phonetic paint.
        this.textColor = androidx.core.content.ContextCompat.getColor(context, R.color.white);
        this.dataSource = AppBase.getInstance().getRadicalsDatabase();
        final View parent =
                LayoutInflater.from(context).inflate(R.layout.radical_panel, this, true);
        this.viewAnimator = (ExtendedViewAnimator) parent.findViewById(R.id.viewanim);
        ((FloatingActionButton) parent.findViewById(R.id.fab)).setOnClickListener(v -> onFabClick(v));
        this.zhPrefs = ChinesePrefs.getInstance(context);
        final float requestedPixelWidth = context.getResources().getDimension(R.dimen.hanzipanel_column_width);
        final float minimumWidth = BitmapFiles.dpToPx(40, context);
        final float maximumWidth = BitmapFiles.dpToPx(60, context);
        final float chosenWidth;
        // Clamps the dimension into the 40 to 60 dp range in pixels; at density 3, a requested 210
        // px becomes 180 px and 90 px becomes 120 px.
        if (requestedPixelWidth < minimumWidth) {
            chosenWidth = minimumWidth;
        } else if (requestedPixelWidth > maximumWidth) {
            chosenWidth = maximumWidth;
        } else {
            chosenWidth = requestedPixelWidth;
        }
        final Point screenSize = new Point();
        BitmapFiles.getDisplaySize(context, screenSize);
        // Using the shorter screen side gives the same column count in portrait and in landscape.
        int screenWidth = Math.min(screenSize.x, screenSize.y);
        // Dividing the side by a whole number of columns widens each column until they fill the
        // side: a 1080 px side with 150 px columns gives floor(7.2) = 7 columns of (int)(1080 / 7)
        // = 154 px.
        final int columnCount = (int) Math.floor(screenWidth / chosenWidth);
        this.columnWidth = (int) ((screenWidth * 1f) / columnCount);
        this.hanziGrid = (RecyclerView) findViewById(R.id.gridView1);
        final SparseArray rootChars =
                dataSource.getStrokeIndex(HanziPanelView::isSelectable);
        // The padding is columnWidth / 3 in integer arithmetic, so a width of 154 gives 51, not
        // 51.33.
        this.hanziGrid.setAdapter(new HanziGridAdapter(rootChars,
                columnWidth, (float) (columnWidth / 3), zhPrefs.getDictionary().getToneCount(),
                dataSource.getTypefaces(),
                context));
        // With auto-measure on, the RecyclerView takes its size from the layout of its items, so
        // the grid wraps its content.
        this.hanziGrid.setLayoutManager(new FlowLayoutManager() {
            @Override
            public boolean isAutoMeasureEnabled() {
                return true;
            }
        });

        this.detailGrid = (RecyclerView) findViewById(R.id.gridView2);
        this.detailGrid.setLayoutManager(new FlowLayoutManager() {
            @Override
            public boolean isAutoMeasureEnabled() {
                return true;
            }
        });
    }

    /**
     * When the tag already equals this radical, the loaded grid is reused and only scrolled back
     * to the top. A null lookup shows the read-error toast and an empty one the not-found toast;
     * both return before the tag, the adapter or the displayed grid change.
     */
    private void showDetails(final RadicalCharacter radical) {
        if (radical.equals(detailGrid.getTag())) {
            detailGrid.scrollToPosition(0);
        } else {
            final SparseArray inChiChar = dataSource.findCharsForRadical(radical);
            if (inChiChar == null) {
                Toaster.showResToast(context, R.string.unable_to_read, "database");
                return;
            }
            if (inChiChar.size() == 0) {
                Toaster.showResToast(context, R.string.search_lookup_not_found);
                return;
            }
            // The tag is set only after a non-empty result, so a failed lookup runs again on the
            // next request.
            detailGrid.setTag(radical);
            final DetailGridAdapter adapter = new DetailGridAdapter(radical,
                    dataSource.findCharsForRadical(radical),
                    columnWidth, (float) (columnWidth / 3), zhPrefs.getDictionary().getToneCount(),
                    dataSource.getFallbackTypefaces(),
                    context);
            detailGrid.setAdapter(adapter);
            detailGrid.scrollToPosition(0);
        }
        viewAnimator.setDisplayedChildById(R.id.gridView2);
    }

    private void onFabClick(View v) {
        if (closeRequestListener != null) {
            closeRequestListener.onClick(v);
        }
    }

    /**
     * Handles a back step. On the top grid it asks the close listener to close the panel, passing
     * the top grid as the view; on the detail grid it returns to the top grid. Both cases return
     * true, and any other displayed child returns false.
     */
    @Override
    public boolean verify() {
        final int displayedId = this.viewAnimator.getDisplayedChildId();
        if (displayedId == R.id.gridView1) {
            if (closeRequestListener != null) {
                closeRequestListener.onClick(this.hanziGrid);
            }
            return true;
        } else if (displayedId == R.id.gridView2) {
            showHanziGrid(false);
            return true;
        }
        return false;
    }

    public void close() {
        this.dataSource.close();
    }

    /**
     * Show the top-level radicals grid.
     *
     * @param withAnim currently ignored
     */
    public void showHanziGrid(final boolean withAnim) {
        viewAnimator.setDisplayedChildById(R.id.gridView1);
    }

    /**
     * Clearing the tag defeats the same-radical shortcut in showDetails, so the detail adapter is
     * rebuilt. The rebuild happens now only if the detail grid is showing; otherwise the next
     * selection of that radical loads it again.
     */
    public void refreshDetails() {
        final RadicalCharacter radical = (RadicalCharacter) detailGrid.getTag();
        if (radical == null) return;
        detailGrid.setTag(null);
        if (viewAnimator.getDisplayedChildId() == R.id.gridView2) {
            showDetails(radical);
        }
    }

    public void setOnCloseRequestListener(final View.OnClickListener listener) {
        this.closeRequestListener = listener;
    }

    public void setOnHanziCharClickListener(final HanziClickListener listener) {
        this.hanziClickListener = listener;
    }

    /**
     * Style factories and renderers read this field when they run, so a new value affects cells
     * measured or drawn afterwards, while colorSource fields that are already built keep their
     * captured scheme.
     */
    public synchronized void setZhPrefs(final ChinesePrefs zhPrefs) {
        if (zhPrefs == null) {
            FileLog.w(TAG, "tried to set zhPrefs to null");
        }
        this.zhPrefs = zhPrefs;
    }

    public interface HanziClickListener {
        void onCharClick(RenderableCharacter hanzi, RadicalCharacter radical);
    }

    private class HanziGridAdapter extends CharacterGridAdapter {

        HanziGridAdapter(final SparseArray radicals,
                         final int gridWidth, final float padding,
                         final int numTones, final FontProvider fontProvider,
                         final Context context) {
            super(radicals, gridWidth, padding, numTones, fontProvider, context);
        }

        /**
         * Top-grid labels show the stroke count alone, such as 3, while detail labels show the
         * added strokes, such as +3.
         */
        @Override
        CharSequence indexLabel(int stroke) {
            return String.valueOf(stroke);
        }

        @Override
        public CellStyleFactory createStyleFactory() {
            return new CellStyleFactory() {
                // Ignores the tone index, and each call returns a new copy of the given paint in
                // the panel's white text color.
                @Override
                TextPaint createTintedPaint(int i, TextPaint paint) {
                    final TextPaint newPaint = new TextPaint(paint);
                    newPaint.setColor(textColor);
                    return newPaint;
                }

                @Override
                CellRenderer createCellStyle(int i) {
                    return new CellRenderer() {
                        private TextPaint paint;
                        private TextPaint scaledPaint;
                        private float maxWidth;

                        // Sizes the font so the word "second" spans the whole cell, then returns
                        // the line height. Here cellWidth / 6 is integer division, so 154 gives
                        // 25; if "second" measures 100 px at that size, the ratio is 1.54 and the
                        // final size is 38.5. A width of zero or less throws.
                        @Override
                        public float measureHeight(int cellWidth) {
                            paint = new TextPaint();
                            paint.setTextAlign(Paint.Align.CENTER);
                            paint.setColor(textColor);
                            paint.setAntiAlias(true);
                            maxWidth = cellWidth;
                            if (cellWidth <= 0) {
                                throw new IllegalArgumentException("Illegal width: " + cellWidth);
                            }
                            final float initialSize = cellWidth / 6;
                            paint.setTextSize(initialSize);
                            final float ratio = maxWidth / paint.measureText("second");
                            paint.setTextSize(initialSize * ratio);
                            // scaledPaint is copied once, from the first sizing, and later calls
                            // keep that copy.
                            if (scaledPaint == null) {
                                scaledPaint = new TextPaint(paint);
                            }
                            return paint.descent() - paint.ascent();
                        }

                        // Draws the radical's definition text. Strings of six characters or fewer
                        // use the main paint without measuring. Longer strings are measured, and
                        // if wider than the cell they are squeezed horizontally on scaledPaint:
                        // 200 px of text in a 154 px cell gets a scale of 0.77.
                        @Override
                        public void drawCell(RenderableCharacter renderer, Canvas canvas) {
                            final String rad = ((RadicalCharacter) renderer).getRadical().definition;
                            final TextPaint paint;
                            if (rad.length() > 6) {
                                float textWidth = this.paint.measureText(rad);
                                if (textWidth <= maxWidth) {
                                    paint = this.paint;
                                } else {
                                    paint = this.scaledPaint;
                                    paint.setTextScaleX(maxWidth / textWidth);
                                }
                            } else {
                                paint = this.paint;
                            }
                            // With center alignment, x = 0 centers the text on the canvas origin,
                            // and a baseline of -ascent places the top of the ascent at y = 0.
                            canvas.drawText(rad, 0, -paint.ascent(), paint);
                        }

                        @Override
                        public boolean usesCustomLayout() {
                            return false;
                        }
                    };
                }
            };
        }

        @Override
        public void onItemClick(final RenderableCharacter item) {
            showDetails((RadicalCharacter) item);
        }

        /**
         * Opens a search for the radical's text, returns focus to this panel, and returns true so
         * the long press is consumed.
         */
        @Override
        public boolean onItemLongClick(RenderableCharacter renderer) {
            // open a search for the long-clicked radical
            UriBuilder.canOpenDetails(UriBuilder.buildSearchUriFor(renderer.getText(), true,
                    AppBase.getInstance().getDictionaryInfo(), context), context);
            HanziPanelView.this.requestFocus();
            return true;
        }
    }

    /**
     * Adapter for showing detail grid; appending additional strokes to a particular subradical
     */
    private class DetailGridAdapter extends CharacterGridAdapter {
        /**
         * The radical whose characters this adapter lists; it is handed to the click listener with
         * each chosen character.
         */
        private final RadicalCharacter tag;

        public DetailGridAdapter(final RadicalCharacter tag,
                                 final SparseArray inChiChar,
                                 final int columnWidth, final float minimumStrokeThickness,
                                 final int numTones, final FontProvider fontProvider, final Context context) {
            super(inChiChar, columnWidth, minimumStrokeThickness, numTones, fontProvider, context);
            this.tag = tag;
        }

        @Override
        CharSequence indexLabel(final int stroke) {
            return "+" + stroke;
        }

        @Override
        public CellStyleFactory createStyleFactory() {
            return new CellStyleFactory() {
                // Glyphs are tone-colored only under the HANZI strategy, and that choice is read
                // once, when the factory is made.
                private ToneColors colorSource = zhPrefs.getColoringType() == ChinesePrefs.ColoringStrategy.HANZI
                        ? zhPrefs.getColorScheme() : null;
                private TextPaint cachedPaint = null;

                // Without tone colors, all tones share one cached paint, copied from the first
                // paint passed in and set to the theme's primary text color. With colors, each
                // call makes a new paint colored for the given tone value.
                @Override
                TextPaint createTintedPaint(final int tones, final TextPaint paint) {
                    if (colorSource == null) {
                        if (cachedPaint == null) {
                            cachedPaint = new TextPaint(paint);
                            final int primaryColor = UiViewUtils.getPrimaryTextColor(context);
                            cachedPaint.setColor(primaryColor);
                        }
                        return cachedPaint;
                    } else {
                        final TextPaint newPaint = new TextPaint(paint);
                        newPaint.setColor(colorSource.getColor(tones));
                        return newPaint;
                    }
                }

                @Override
                CellRenderer createCellStyle(final int tones) {
                    // The phonetic type is read once per cell style and kept by the renderer, so a
                    // later preference change reaches cells only through a newly created style.
                    final PhoneticType phoneticType = zhPrefs.getPhoneticType();
                    if (phoneticType == PhoneticType.NONE) return null;
                    return new CellRenderer() {
                        private TextPaint paint;
                        private TextPaint fallbackPaint;
                        private int textLength;
                        private float cellWidth;
                        // Phonetic text is colored only under the PHONETIC strategy, so glyph
                        // coloring and phonetic coloring never apply together.
                        private ToneColors colorSource = zhPrefs.getColoringType() == ChinesePrefs.ColoringStrategy.PHONETIC
                                ? zhPrefs.getColorScheme() : null;

                        // Starts at a quarter of the cell width, measures the prefix, scales by
                        // cell width over measured width, and floors the result. For a 154 px
                        // cell, a 77 px prefix at 38.5 gives floor(38.5 * 2) = 77.
                        private void fitTextSize(final TextPaint paint, final PhoneticType type) {
                            if (type == PhoneticType.NONE) return;
                            float widthEst = cellWidth / 4;
                            paint.setTextSize(widthEst);
                            float measuredWidth = paint.measureText(type.getPrefix());
                            paint.setTextSize((int) Math.floor(widthEst * (cellWidth / measuredWidth)));
                        }

                        // Uses the phonetic typeface when one exists and fits the size to the
                        // prefix. The sized paint is copied as fallbackPaint for squeezing, and
                        // textLength records the prefix length that drawCell uses as its
                        // no-measure threshold.
                        @Override
                        public float measureHeight(final int width) {
                            this.cellWidth = width;
                            paint = new TextPaint();
                            final Typeface tf = phoneticType.getTypeface(context);
                            if (tf != null) {
                                paint.setTypeface(tf);
                            }
                            paint.setTextAlign(Paint.Align.CENTER);
                            paint.setColor(textColor);
                            paint.setAntiAlias(true);
                            textLength = phoneticType.getPrefix().length();
                            fitTextSize(paint, phoneticType);
                            fallbackPaint = new TextPaint(paint);
                            return paint.descent() - paint.ascent();
                        }

                        @Override
                        public void drawCell(final RenderableCharacter renderer, final Canvas canvas) {
                            final CharSequence pn = renderer.render(zhPrefs);
                            if (TextHelper.isBlank(pn)) return;
                            final TextPaint paint;
                            // Text no longer than the prefix uses the main paint unmeasured, since
                            // the prefix was sized to fit the cell. Longer text is measured and,
                            // if it is too wide, squeezed on fallbackPaint: 231 px in a 154 px
                            // cell gets a scale of about 0.67.
                            if (pn.length() <= textLength) {
                                paint = this.paint;
                            } else {
                                float numPx = this.paint.measureText(pn, 0, pn.length());
                                if (numPx <= cellWidth) {
                                    paint = this.paint;
                                } else {
                                    paint = this.fallbackPaint;
                                    paint.setTextScaleX(cellWidth / numPx);
                                }
                            }
                            if (colorSource != null) {
                                // Sets the color only when a scheme is active and
                                // getResidualStrokes is above zero.
                                int strokeColor = renderer.getResidualStrokes();
                                if (strokeColor > 0) {
                                    paint.setColor(colorSource.getColor(strokeColor));
                                }
                            }
                            canvas.drawText(pn, 0, pn.length(), 0, -paint.ascent(), paint);
                        }

                        @Override
                        public boolean usesCustomLayout() {
                            return phoneticType.usesTypeface();
                        }
                    };
                }
            };
        }

        @Override
        public void onItemClick(RenderableCharacter item) {
            if (hanziClickListener == null) {
                FileLog.w(TAG, "HanziChar click listener not set");
            }
            hanziClickListener.onCharClick(item, this.tag);
            showHanziGrid(false);
        }

        @Override
        public boolean onItemLongClick(RenderableCharacter renderer) {
            // open a search for the long-clicked character
            UriBuilder.canOpenDetails(UriBuilder.buildSearchUriFor(renderer.getText(), true,
                    AppBase.getInstance().getDictionaryInfo(), context), context);
            HanziPanelView.this.requestFocus();
            return true;
        }
    }

}
