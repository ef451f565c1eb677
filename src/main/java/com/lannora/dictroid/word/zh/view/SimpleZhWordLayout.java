/*
 * Builds one child view per syllable of a word and flows the children into wrapped rows that are
 * centred horizontally. setWord, setHanziTextSize and setShowBothHanziTypes rebuild the children.
 * Each syllable gets a cell drawn by the primary renderer. When a secondary renderer exists and
 * the word has distinct forms, a bracketed run of secondary cells follows, with plain-flagged
 * syllables shown as a dash. A cell can open a lookup of a sub-word when tapped. When the stroke
 * package flag is set, a long press swaps the cell for a LockableCellView. onMeasure records the
 * content width that onLayout later uses for centring, so both must wrap rows the same way.
 */
package com.lannora.dictroid.word.zh.view;

import app.core.ChinesePrefs;
import app.core.ChineseText;
import app.core.ToneColors;
import app.dict.words.AnnotatedSyllableVisitor;
import app.dict.words.SingleSyllable;
import app.dict.words.Variant;
import app.dict.words.Word;
import app.dict.words.WordOps;
import app.phonetic.PhoneticUtils;
import app.phonetic.SyllableSequence;
import app.phonetic.Tonal;
import app.stroke.StrokeIndex;
import search.DictQuery;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;

import com.lannora.dictroid.ui.UiViewUtils;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.UriBuilder;
import com.lannora.dictroid.util.UserPreferences;
import com.lannora.lib.common.R;

import com.lannora.dictroid.util.BitmapFiles;

/** Lays out views representing a {@link Word} */
public class SimpleZhWordLayout extends ViewGroup {

	/**
	 * These are the gaps between cells in a row and between rows. The two-argument constructor
	 * passes -1, which selects the defaults.
	 */
	private final int horizontalSpacing, verticalSpacing;

	/**
	 * The hanzi type is read once from preferences. It gives the default for showing both scripts
	 * and the script used for the content description.
	 */
	private final ChinesePrefs.HanziType themeColors;

	private float hanziTextSize;

	private final int cellBackgroundResId;

	private final SyllableRendererFactory primaryFactory;
	/**
	 * The secondary factory is created only when both hanzi types are shown. While it is null,
	 * secondaryRenderer is null too.
	 */
	private SyllableRendererFactory secondaryFactory;

	private boolean showBothHanziTypes = true;

	/**
	 * Both renderers are sized for hanziTextSize. The primary one is created lazily whenever it is
	 * null. The secondary one is null whenever the second script is off.
	 */
	private SyllableRendererFactory.SyllableCell primaryRenderer;
	private SyllableRendererFactory.SyllableCell secondaryRenderer;

	/**
	 * Width of the widest row found by the last onMeasure, without padding. onLayout uses it to
	 * centre every row.
	 */
	private int measuredContentWidth;

	/** The word to draw */
	private Word word;

	/**
	 * Adds one primary cell for each syllable; returning true keeps the iteration going to the end
	 * of the word.
	 */
	private final AnnotatedSyllableVisitor primaryCellVisitor =
			new AnnotatedSyllableVisitor() {
				@Override
				public boolean visit(int index, SingleSyllable syllable) {
					if (primaryRenderer == null)
						throw new IllegalStateException("mCellRenderer null");
					addCell(index, syllable, primaryRenderer);
					return true;
				}
			};

	private final AnnotatedSyllableVisitor secondaryCellVisitor =
			new AnnotatedSyllableVisitor() {
				@Override
				public boolean visit(int index, SingleSyllable syllable) {
					if (secondaryRenderer == null)
						throw new IllegalStateException("mCellRenderer null");
					// A plain-flagged syllable becomes a "-" label instead of a cell. When tone
					// colours exist, the dash takes the tone's colour; a missing tone or tone
					// number 0 uses the theme text colour.
					if (WordOps.isPlainFlagged(syllable)) {
						TextPaint paint = secondaryRenderer.getPaint();
						// custom color
						ToneColors toneColors =
								primaryFactory.getHanziTones();
						if (toneColors != null) {
							Tonal tone = syllable.getTone();
							int color = tone != null && tone.getNumber() != 0
									? toneColors.getColor(tone.getNumber())
									: primaryFactory.getThemeTextColor();
							// Copying the paint leaves the shared renderer paint unchanged. The
							// alpha is saved and reapplied because setColor also replaces the
							// alpha with the colour's own.
							paint = new TextPaint(paint);
							int alpha = paint.getAlpha();
							paint.setColor(color);
							paint.setAlpha(alpha);
						}
						addTextLabel("-", paint, secondaryRenderer.getOriginY());
					} else {
						addCell(index, syllable, secondaryRenderer);
					}
					return true;
				}
			};

	/**
	 * Creates a cell, sets its background only for a positive resource id and attaches the tap
	 * lookup. When the stroke package flag is set and the phonetic text is exactly one code point,
	 * it also attaches a long-press handler that receives that code point.
	 */
	private void addCell(final int index, final SingleSyllable syllable,
	                     SyllableRendererFactory.SyllableCell cellRenderer) {
		final SyllableView view = new SyllableView(cellRenderer, getContext());
		view.setSyllable(syllable);
		if (cellBackgroundResId > 0) {
			view.setBackgroundResource(cellBackgroundResId);
		}
		attachClickListener(syllable, index, view);
		if (StrokeIndex.isPackageFlagged(getContext())) {
			final String phoneticText = cellRenderer.getOwner()
					.getPhoneticText(syllable.getVariant());
			// add a long click listener for animation, if applicable
			if (TextHelper.codePointCount(phoneticText) == 1) {
				final int codePoint = phoneticText.codePointAt(0);
				view.setOnLongClickListener(
						v -> handleLongClick(codePoint, view, syllable,
								cellRenderer, index, v)
				);
			}
		}
		addView(view);
	}

	private void addTextLabel(final String text,
	                          final TextPaint paint, int baseline) {
		TextLabelView labelView = new TextLabelView(paint, baseline, getContext());
		labelView.setText(text);
		addView(labelView);
	}

	/**
	 * Does nothing without a word. Children are added in the order they are laid out: the primary
	 * cells first; then, only if there is a secondary renderer and the word has distinct forms, an
	 * opening bracket (with a leading space unless the word has one syllable), the secondary cells
	 * or dashes, and a closing bracket.
	 */
	private void rebuildViews() {
		if (word == null)
			return;
		removeAllViews();
		if (primaryRenderer == null)
			updateRenderers();
		word.forEachIndexed(primaryCellVisitor);
		if (secondaryRenderer != null && WordOps.hasDistinctForms(word)) {
			addTextLabel(word.length() == 1 ? "[" : " [",
					secondaryRenderer.getPaint(), secondaryRenderer.getOriginY());
			word.forEachIndexed(secondaryCellVisitor);
			addTextLabel("]",
					secondaryRenderer.getPaint(), secondaryRenderer.getOriginY());
		}
	}

	/**
	 * Long press on an already swapped cell replays its stroke animation with delay 500 and
	 * consumes the event.
	 */
	private static boolean startUnlockAnimation(LockableCellView cellView,
	                                            View view) {
		cellView.startAnimation(500);
		return true;
	}

	/**
	 * Returns true on every path, so the long press is always consumed. For AVAILABLE strokes, the
	 * pressed child is replaced at the same child index by a LockableCellView with the same tap
	 * lookup, which keeps its place in the row. If v is no longer a child, the index is -1 and
	 * nothing is swapped. The three locked states show an unlock snackbar, and any other status
	 * does nothing.
	 */
	private boolean handleLongClick(int codePoint, View view,
	                                final SingleSyllable syllable,
	                                SyllableRendererFactory.SyllableCell cellRenderer,
	                                int index, View v) {
		StrokeIndex idx = StrokeIndex.getInstance(getContext());
		if (idx == null)
			return true;
		StrokeIndex.StrokeAvailability status = idx.getAvailability(codePoint);
		switch (status) {
			case AVAILABLE:
				int i = indexOfChild(v);
				if (i >= 0) {
					view.performHapticFeedback(
							HapticFeedbackConstants.VIRTUAL_KEY);
					removeView(v);
					LockableCellView cell = new LockableCellView(syllable,
							cellRenderer, codePoint, getContext());
					attachClickListener(syllable, index, cell);
					cell.setOnLongClickListener(
							cellView -> startUnlockAnimation(cell, cellView)
					);
					addView(cell, i);
					StrokeIndex.setUserKnowsLongPress(true, getContext());
				}
				break;
			case UNLOCKABLE:
			case PRO_BASE:
			case PRO_UNLOCKABLE:
				StrokeIndex.showUnlockSnackbar(status, getContext());
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Index 0 passes bounds 0 and length − 1; any other index passes bounds from that index to
	 * length. For a four-syllable word, tapping index 2 looks up from syllable 2 to the end. A
	 * sub-word with no phonetic sequence sends an empty phonetic string.
	 */
	private void lookupSubword(final int index, final View v) {
		if (word == null) return;
		Word subword;
		if (index == 0)
			subword = WordOps.substring(word, 0, word.length() - 1);
		else
			subword = WordOps.substring(word, index, word.length());
		final SyllableSequence syllableSequence = subword.getPhonetic();
		String traditionalText =
				syllableSequence == null ? "" :
						PhoneticUtils.toPlainText(syllableSequence);
		UriBuilder.canOpenDetails(subword.getContext().getStore().buildDictWordUri(
				DictQuery.SearchType.INVERSE_PREFIX_DEEP,
				subword.getTraditional(), subword.getSimplified(), traditionalText), v.getContext());
	}

	/**
	 * Both renderers are replaced together, so callers must rebuild the children afterwards,
	 * because existing cells still hold the old renderers.
	 */
	private void updateRenderers() {
		primaryRenderer = primaryFactory.getRendererForWidth(hanziTextSize);
		secondaryRenderer = !showBothHanziTypes || secondaryFactory == null ? null :
				secondaryFactory.getRendererForWidth(hanziTextSize);
	}

	/**
	 * Reads word.length(), so the layout's word must already be set. Both callers run only after
	 * that, during a rebuild or a long press.
	 */
	private void attachClickListener(final SingleSyllable syllable,
	                                 final int index, View view) {
		Variant variant = syllable.getVariant();
		// no lookups for ambiguous or annotated variants
		if (variant.isAmbiguous() || variant.hasAnnotation())
			return;
		String hanziText
				= syllable.isTraditionalOnly() ? syllable.getTraditional() : syllable.getSimplified();
		// no lookups for punctuation
		if (hanziText != null && !ChineseText.containsHanzi(hanziText))
			return;
		// for single syllable entries there are no lookups necessary
		if (word.length() == 1)
			return;
		view.setOnClickListener(v -> lookupSubword(index, v));
	}

	public SimpleZhWordLayout(Context context, AttributeSet attrs) {
		this(context, attrs, -1, -1);
	}

	public SimpleZhWordLayout(Context context, AttributeSet attrs,
	                          int horizontalSpacing, int verticalSpacing) {
		super(context, attrs);
		// A negative spacing selects the default: 2 dp horizontally and 0 vertically.
		this.horizontalSpacing =
				horizontalSpacing < 0 ? BitmapFiles.dpToPixels(2, context) :
						horizontalSpacing;
		this.verticalSpacing = verticalSpacing < 0 ? 0 : verticalSpacing;

		ChinesePrefs prefs = ChinesePrefs.getInstance(context);
		themeColors = prefs.getHanziType();

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SimpleZhWordLayout, 0, 0);
		Resources r = context.getResources();
		hanziTextSize = a.getDimension(R.styleable.SimpleZhWordLayout_hanziTextSize,
				r.getDimension(R.dimen.hanzi_text_size));
		// The layout attribute wins; without it, the default is whether the hanzi type is dual
		// script.
		showBothHanziTypes = a.getBoolean(R.styleable.SimpleZhWordLayout_showBothHanziTypes,
				themeColors.isDualScript());
		a.recycle();

		primaryFactory = SyllableRendererFactory.create(prefs,
				UserPreferences.Theme.getCurrent(context),
				context);
		if (showBothHanziTypes)
			secondaryFactory = primaryFactory.createPlainCopy();

		cellBackgroundResId = UiViewUtils.getStyledResourceId(context, true);
	}

	@Override
	public void addView(View child) {
		// Every child added here gets 0×0 layout params, and checkLayoutParams accepts any params.
		// Children size themselves in their own onMeasure.
		super.addView(child, new LayoutParams(0, 0));
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return true;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(BitmapFiles.dpToPixels(1, getContext()), 0);
	}

	public Word getWord() {
		return word;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		int width = r - l; // width doesn't change
		int horizontalPadding = getPaddingLeft();
		int verticalPadding = getPaddingTop();
		// center on horizontal axis
		int horizontalMargin = (getMeasuredWidth() - getPaddingLeft() -
				getPaddingRight() - measuredContentWidth) / 2;
		int x = horizontalPadding + horizontalMargin, y = verticalPadding;
		int rowHeight = 0;
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			if (view.getVisibility() == GONE)
				continue;
			int cellW = view.getMeasuredWidth(),
					cellH = view.getMeasuredHeight();
			// see if we need to move to the next row
			if (x + cellW > width) {
				x = getPaddingLeft() + horizontalMargin;
				y += rowHeight + verticalSpacing;
				rowHeight = cellH;
			} else {
				rowHeight = Math.max(cellH, rowHeight);
			}
			view.layout(x, y, x + cellW, y + cellH);
			x += cellW + horizontalSpacing;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A missing or empty word measures 0×0 without measuring any children.
		if (word == null || word.length() == 0) {
			setMeasuredDimension(0,0);
			return;
		}
		if (primaryRenderer == null)
			updateRenderers();
		int width = 0, height = 0;
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec)
				- getPaddingLeft() - getPaddingRight();
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec)
				- getPaddingTop() - getPaddingBottom();
		int count = getChildCount();
		int childHeightMeasureSpec;
		// Children are limited in height only when the parent gives AT_MOST; otherwise their
		// height is unspecified. Width is always capped at the inner width.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			childHeightMeasureSpec =
					MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
		} else {
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		int x = 0, y = 0, w, h;
		int rowHeight = 0;
		int maxRowWidth = -1;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			child.measure(MeasureSpec.makeMeasureSpec(maxWidth,
					MeasureSpec.AT_MOST), childHeightMeasureSpec);
			w = child.getMeasuredWidth();
			h = child.getMeasuredHeight();
			// Uses the same wrapping as onLayout, and height sums the finished rows. With inner
			// width 100, 40-wide cells and spacing 2, x runs 0, 42, 84; the third cell wraps
			// because 84 + 40 > 100, so maxRowWidth becomes 82.
			if (x + w > maxWidth) {
				height += rowHeight + verticalSpacing;
				rowHeight = h;
				x = 0;
			} else {
				rowHeight = Math.max(h, rowHeight);
			}
			maxRowWidth = Math.max(x + w, maxRowWidth);
			x += w + horizontalSpacing;
		}
		measuredContentWidth = maxRowWidth;
		// A word whose children are not built yet measures to padding only, and
		// measuredContentWidth stays -1.
		if (count == 0) {
			w = h = 0;
		} else {
			if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
				w = maxWidth;
			else
				w = maxRowWidth;

			// An unspecified height adds the last row plus one extra verticalSpacing to the
			// finished rows. AT_MOST caps that total at the inner maxHeight, and EXACTLY uses
			// maxHeight. An EXACTLY width takes the full inner width; any other mode takes the
			// widest row.
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
				h = height + rowHeight + verticalSpacing;
			} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				h = Math.min(height + rowHeight + verticalSpacing, maxHeight);
			} else {
				h = maxHeight;
			}
		}
		width = w + getPaddingLeft() + getPaddingRight();
		height = h + getPaddingTop() + getPaddingBottom();

		setMeasuredDimension(width, height);
	}

	/**
	 * An unchanged size is ignored. Otherwise the renderers are recreated for the new size and the
	 * children rebuilt, since each child keeps the renderer it was built with.
	 */
	public void setHanziTextSize(float textSize) {
		if (textSize == hanziTextSize)
			return;
		hanziTextSize = textSize;
		updateRenderers();
		rebuildViews();
		requestLayout();
		invalidate();
	}

	public void setShowBothHanziTypes(boolean showBoth) {
		if (showBoth == showBothHanziTypes)
			return;
		showBothHanziTypes = showBoth;
		// The secondary factory is created the first time both types are switched on and is kept
		// afterwards.
		if (showBoth && secondaryFactory == null)
			secondaryFactory = primaryFactory.createPlainCopy();
		updateRenderers();
		removeAllViews();
		rebuildViews();
		requestLayout();
		invalidate();
	}

	public void setWord(Word word) {
		// A word equal to the current one keeps the existing children and description.
		if (AppUtils.equalsNullSafe(word, this.word))
			return;
		this.word = word;
		setContentDescription(WordOps.romanize(word, themeColors.toBaseScript()));
		rebuildViews();
		requestLayout();
		invalidate();
	}

	/**
	 * Draws one string at a fixed baseline shared with the cells. It measures itself to the text's
	 * advance width and font height, ignoring the parent's specs.
	 */
	private static class TextLabelView extends View {
		private static final String TAG = "SimpleZhWordLayout$d";
		private final TextPaint paint;
		private final int baseline;

		private String text;

		public TextLabelView(TextPaint paint, int baseline, Context context) {
			super(context);
			this.paint = paint;
			this.baseline = baseline;
		}

		public void setText(String text) { this.text = text; }

		@Override
		public void onDraw(Canvas canvas) {
			if (text == null) {
				FileLog.debug(TAG, "Not drawing text because text not set");
				return;
			}
			// x is half the measured width, so the text's horizontal placement depends on the
			// paint's alignment; y is the cell baseline handed in at construction.
			canvas.drawText(this.text, getMeasuredWidth() / 2, baseline, paint);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			if (text == null) {
				setMeasuredDimension(0,0);
			} else {
				setMeasuredDimension((int)paint.measureText(text),
						(int)(paint.descent() - paint.ascent()));
			}
		}
	}
}
