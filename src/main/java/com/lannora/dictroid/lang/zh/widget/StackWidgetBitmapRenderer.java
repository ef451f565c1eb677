/*
 * Draws a dictionary Word into a Bitmap sized for one home-screen widget. renderBitmap reads the
 * widget's WidgetConfig and builds one SyllableRendererFactory from the Chinese preferences and
 * that config. It turns the dp size from WidgetSizeHelper into pixels and gets a
 * WordBitmapRenderer from computeLayout, caching it by word length, and that renderer draws the
 * bitmap. The factory, the cached layouts and maxColumns are set on first use and stay fixed for
 * the life of the instance. The remote-views factory also calls WidgetSizeHelper to detect size
 * changes.
 */
package com.lannora.dictroid.lang.zh.widget;

import app.dict.words.Word;

import app.phonetic.PhoneticType;

import app.core.ChinesePrefs;
import app.core.Dictionary;
import app.core.ToneColors;

import com.lannora.dictroid.util.BitmapFiles;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.SparseArray;

import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.UserPreferences;
import com.lannora.dictroid.word.zh.view.SyllableRendererFactory;
import com.lannora.dictroid.word.zh.view.WordBitmapRenderer;

/**
 * Helper that renders words to bitmaps sized for a homescreen widget.
 */
public class StackWidgetBitmapRenderer {
	private static final String TAG = StackWidgetRemoteViewsFactory.class.getSimpleName();

	private WidgetConfig widgetState;

	private final int widgetId;
	private final Context context;
	private final UserPreferences themeManager;
	private SyllableRendererFactory imageRenderer;
	// layouts cached by word length
	private final SparseArray bitmapCache = new SparseArray();
	/** -1 if not yet computed */
	private int maxColumns = -1;
	/**
	 * Margin in dp, turned into pixels and taken off the width in renderBitmap; zero or less
	 * disables it.
	 */
	private final int horizontalMargin;

	public StackWidgetBitmapRenderer(int widgetId, int horizontalMargin, Context context) {
		this.context = context;
		themeManager = UserPreferences.getInstance(context);
		this.widgetId = widgetId;
		this.horizontalMargin = horizontalMargin;
		if (horizontalMargin > 0)
			AppLog.info(TAG, "using horizontal margin: " + horizontalMargin);
		loadWidgetState();
	}

	/**
	 * @param maxSyllables
	 *            number of syllables in the word to render
	 * @param width
	 *            available width in pixels
	 * @param height
	 *            available height in pixels
	 * @return WordBitmapRenderer laid out for the given size
	 */
	private WordBitmapRenderer computeLayout(int maxSyllables, int width, int height) {
		final int cellSize;
		final int indicatorHeight;

		// A widget under 75 dp in both directions that shows the app icon (or has no config) keeps
		// a 3 dp indicator strip, so the cells get the remaining height.
		final int appIconSizePx = BitmapFiles.dpToPx(75, context);
		if ((widgetState == null || widgetState.showAppIcon) && width < appIconSizePx && height < appIconSizePx) {
			indicatorHeight = BitmapFiles.dpToPx(3, context);
			height -= indicatorHeight;
		} else {
			indicatorHeight = 0;
		}

		// maxCellW and maxCellH are the largest cell sizes for one line: the width is divided by
		// 1.3 and the height by the renderer's line ratio; cellSize is further capped by the
		// renderer's own cell height.
		final float ratio = imageRenderer.getLineRatio();
		int maxCellW = (int) (width / 1.3F);
		int maxCellH = (int) (height / ratio);
		int maxCellSize = (int) ((double) imageRenderer.getCellHeight());
		cellSize = Math.min(maxCellSize, Math.min(maxCellW, maxCellH));

		// Computed on the first call only and reused for every later word length: whole cells down
		// times across, e.g. floor(200/80) × floor(300/80) = 2 × 3 = 6, so longer words are cut to
		// 6 cells.
		if (maxColumns < 0)
			maxColumns = (int) Math.floor(1.0D * maxCellH / cellSize) * (int) Math.floor(1.0D * maxCellW / cellSize);
		if (maxColumns < 1) // precaution
			maxColumns = 1;
		int cells = (maxSyllables > maxColumns ? maxColumns : maxSyllables);

		int columns;
		int rows = 1;

		if (cells == 1)
			columns = 1;
		else {
			// try spreading the cells over more rows while the cell size does not shrink
			double widthD = maxCellW * 1.0D;
			double cellsD = cells;
			int bestSize = (int) Math.floor(widthD / cellsD);
			int perRow = cells;
			int prevPerRow = perRow;
			int row = 1;
			// Each pass adds a row with ceil(cells/row) per row, skips passes where that count is
			// unchanged and stops at the first cell size min(width/perRow, height/row) below the
			// previous best. Example with 4 cells, maxCellW 300, maxCellH 200: one row gives 75,
			// 2×2 gives 100, three rows still hold 2 per row and are skipped, four rows give 50
			// and stop, leaving 2 columns by 2 rows.
			while (true) {
				int prevBest;
				if (perRow > 1) {
					row++;
					prevBest = bestSize;
					perRow = (int) Math.ceil(cellsD * 1.0D / row);
					columns = prevPerRow;
					if (perRow == columns)
						continue;
					prevPerRow = perRow;
					bestSize = (int) Math.min(widthD / perRow, maxCellH * 1.0D / row);
					if (bestSize >= prevBest) {
						rows = row;
						continue;
					}
				} else {
					prevBest = bestSize;
					columns = prevPerRow;
				}
				// If even the best arrangement is below cellSize, the grid becomes as many
				// cellSize cells as fit across and down, with at least one column.
				if (prevBest < cellSize) {
					int fitColumns = (int) Math.floor(widthD / cellSize);
					rows = 1;
					columns = fitColumns < 1 ? 1 : fitColumns;
					int fitRows = (int) Math.floor(maxCellH * 1.0D / cellSize);
					if (fitRows >= 1)
						rows = fitRows;
				}
				break;
			}
		}

		// Final cell edge fits both directions, e.g. min(300/2, 200/2) = 100 in the example above.
		final int xCell = (int) Math.min(maxCellW * 1.0D / columns, maxCellH * 1.0D / rows);
		return new WordBitmapRenderer(cells, xCell, columns, rows, 0, indicatorHeight, 0, 0, imageRenderer);
	}

	/**
	 * NONE when the widget hides phonetics; otherwise the user's choice, or what the language's
	 * getFirstSyllable returns when that choice is NONE or null.
	 */
	private static PhoneticType resolveScriptVariant(WidgetConfig widgetState, ChinesePrefs settings) {
		if (widgetState != null && !widgetState.showPhonetic)
			return PhoneticType.NONE;
		PhoneticType phoneticType = settings.getPhoneticType();
		if (phoneticType == PhoneticType.NONE || phoneticType == null)
			return ((Dictionary) settings.getLanguage()).getFirstSyllable();
		return phoneticType;
	}

	private boolean isDarkMode() {
		return (widgetState == null) ? false : widgetState.nightMode;
	}

	private void loadWidgetState() {
		widgetState = WidgetConfig.load(widgetId, themeManager);
	}

	/**
	 * Renders the given word to a bitmap sized for this widget.
	 * 
	 * @return Bitmap description of word
	 * @param word
	 */
	public Bitmap renderBitmap(Word word) {
		// The config may have been missing at construction, so loading is retried on each call
		// until it exists.
		if (widgetState == null)
			loadWidgetState();
		AppWidgetManager manager = AppWidgetManager.getInstance(context);

		final ChinesePrefs settings = ChinesePrefs.getInstance(context);

		if (imageRenderer == null) {
			bitmapCache.clear();
			final ChinesePrefs.HanziType hanziType = settings.getHanziType();
			// Hanzi get tone colours only when colouring is on and either phonetics are hidden or
			// the type is HANZI; the phonetic line gets them only when colouring is on, phonetics
			// show and the type is PHONETIC.
			final ToneColors hanziToneColors = (widgetState == null || !widgetState.applyColoring
					|| (widgetState.showPhonetic && settings.getColoringType() != ChinesePrefs.ColoringStrategy.HANZI)) ? null : settings
					.getColorScheme();
			final ToneColors phoneticColors = (widgetState == null || !widgetState.applyColoring || !widgetState.showPhonetic || settings
					.getColoringType() != ChinesePrefs.ColoringStrategy.PHONETIC) ? null : settings.getColorScheme();
			PhoneticType phoneticFormat = resolveScriptVariant(widgetState, settings);

			imageRenderer = new SyllableRendererFactory(hanziType, hanziToneColors, phoneticColors, phoneticFormat, settings,
					isDarkMode() ? UserPreferences.Theme.DARK : UserPreferences.Theme.LIGHT, context);
		}

		Point widgetSizeDp = WidgetSizeHelper.getWidgetSize(widgetId, manager, false);
		int width = 0;
		int height = 0;
		// A size without area is logged again with debug output, and width and height stay zero so
		// the fixed fallback below applies.
		if (widgetSizeDp.x <= 0 || widgetSizeDp.y <= 0) {
			AppLog.warning(TAG, "Widget (" + widgetId + ") has no area: widthDp: " + widgetSizeDp.x + ", heightDp: " + widgetSizeDp.y);
			WidgetSizeHelper.getWidgetSize(widgetId, manager, true);
		} else {
			width = BitmapFiles.dpToPx(widgetSizeDp.x, context);
			height = BitmapFiles.dpToPx(widgetSizeDp.y, context);
		}
		if (width <= 0 || height <= 0) {
			AppLog.debug(TAG, "Widget (" + widgetId + ") has no specified size, so guessing: " + "width: 304" + ", height: 116");
			width = 608;
			height = 232;
		}
		// The margin is ignored when it would use up the whole width.
		if (horizontalMargin > 0) {
			int margin = BitmapFiles.dpToPx(horizontalMargin, context);
			if (margin < width)
				width -= margin;
		}

		final int maxSyllables = word.length();

		// Lookup is by syllable count only, so words of equal length share one layout.
		WordBitmapRenderer layout = (WordBitmapRenderer) bitmapCache.get(maxSyllables);
		if (layout == null) {
			// Caps new layouts near 512×512 pixels: 1216×464 gives scale ≈0.68, about 828×316;
			// cached layouts keep their size.
			final float MAX_TOTAL_PIXELS = 512 * 512;
			final float scale = (float) Math.sqrt(MAX_TOTAL_PIXELS / (width * height));
			if (scale < 1) {
				if (widgetState != null && widgetState.forceHighRes) {
					AppLog.debug(TAG, "not downscaling large widget because high-res forced");
				} else {
					AppLog.debug(TAG, "downscaling large widget image using scale: " + scale);
					// Compound assignment truncates the scaled value back to an int.
					width *= scale;
					height *= scale;
				}
			}

			layout = computeLayout(maxSyllables, width, height);
			bitmapCache.put(maxSyllables, layout);
		}
		return layout.renderBitmap(word);
	}

	abstract static class WidgetSizeHelper {

		/**
		 * Each dimension takes the smaller of its min and max options, or the larger when the
		 * smaller is not positive (min 0, max 250 gives 250); if either is still not positive, 100
		 * × 100 dp is returned.
		 */
		static Point getWidgetSize(int widgetId, AppWidgetManager appWidgetManager, boolean debug) {
			final Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);

			int minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			int maxWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
			int minHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
			int maxHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

			if (debug)
				AppLog.debug(TAG, "minWidth: " + minWidthDp + ", maxWidth: " + maxWidthDp + ", minHeight: " + minHeightDp + ", maxHeight: " + maxHeightDp);

			int widthDp = Math.min(minWidthDp, maxWidthDp);

			if (widthDp <= 0)
				widthDp = Math.max(minWidthDp, maxWidthDp);

			int heightDp = Math.min(minHeightDp, maxHeightDp);

			if (heightDp <= 0)
				heightDp = Math.max(minHeightDp, maxHeightDp);

			if (widthDp <= 0 || heightDp <= 0)
				return new Point(100, 100);

			return new Point(widthDp, heightDp);
		}

	}

}
