/*
 * Builds and caches renderers that draw one Chinese character per cell, with its phonetic reading
 * either in a vertical zhuyin column to the right or in a pinyin row below, coloring hanzi or
 * phonetic text by tone when a color scheme is given. The factory reads script, phonetic and
 * coloring prefs, tries to load a custom typeface with a timeout, retries that load later from
 * drawing code, and derives a dips-to-pixels scale, a line ratio and a cell height from text
 * metrics. SyllableCell objects come from a cache keyed by pixel width. The renderers from
 * createSingleRenderer must be measured before they are drawn, because layoutAt sets the sizes,
 * hanzi metrics and phonetic renderers that draw reads. All nested renderers share the factory's
 * tone colors, tone count, glyph checker and theme-wrapped context, and an animated subclass swaps
 * in stroke animators once stroke data arrives.
 */
package com.lannora.dictroid.word.zh.view;

import app.dict.words.ElementVisitor;
import app.dict.words.SingleHanziWord;
import app.dict.words.SingleSyllable;
import app.dict.words.Segment;
import app.dict.words.Variant;
import app.dict.words.Word;
import app.dict.words.WordItem;
import app.dict.words.WordOps;
import app.dict.words.ZhMatcher;
import app.dict.words.ZhWord;

import app.phonetic.AbstractComplexPhonetic;
import app.phonetic.PhoneticType;
import app.phonetic.PhoneticUtils;
import app.phonetic.SequencePredicate;
import app.phonetic.Syllable;
import app.phonetic.SyllableSequence;
import app.phonetic.Tonal;
import app.phonetic.UnknownSyllable;

import app.mandarin.PinyinSystem;
import app.mandarin.ToneData;

import app.core.ChinesePrefs;
import app.core.Dictionary;
import app.core.ToneColors;

import app.analytics.AnalyticsFacade;

import app.stroke.AbstractStrokeAnimator;
import app.stroke.StrokeData;
import app.stroke.StrokeIndex;

import font.FontLoader;
import font.GlyphChecker;
import font.GlyphCheckerCache;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.lannora.dictroid.ui.UiViewUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.PrefsSource;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.UserPreferences;
import com.lannora.lib.common.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates renderers that draw a hanzi syllable together with its phonetic annotation (pinyin or
 * zhuyin), optionally colored by tone using {@link ToneColors}.
 */
public class SyllableRendererFactory {

    private static final String TAG = "e";

    /**
     * -1 means the custom typeface is in use and no more load attempts are made; a value of 0 or
     * more keeps loadCustomTypeface retrying and counts the failed attempts, starting at 1 after a
     * constructor timeout.
     */
    private int customFontRetries = 0;

    /** If non-null, cell bounds are outlined with this paint. */
    private static Paint debugPaint;

    // cache cell renderers by width in pixels
    private final SparseArray cache = new SparseArray();

    /**
     * isTraditional picks which form is primary, and isDualScript turns on drawing the alternate
     * form beside the main hanzi.
     */
    final ChinesePrefs.HanziType settings;
    /**
     * When null, hanzi are drawn in the theme text color; otherwise TextRenderer builds one paint
     * per tone from it.
     */
    final ToneColors hanziTones;
    /**
     * When null, phonetic text uses a single paint and PhoneticUtils.toText; otherwise each tone
     * gets its own paint and the text comes from renderRaw.
     */
    private final ToneColors phoneticTones;
    /**
     * NONE draws hanzi only, ZHUYIN_MARKED adds a vertical column to the right of the hanzi, and
     * any other type adds a row below it.
     */
    final PhoneticType renderMode;
    final PrefsSource dictionary;
    private final UserPreferences.Theme preferences;
    private final FontLoader fontLoader;
    // some canvas renderers ignore the normal theme, so we set our own
    private final Context themedContext;

    /**
     * Tone paint arrays have maxToneIndex + 1 entries, so tone numbers 1..maxToneIndex index them
     * directly and slot 0 serves as the default.
     */
    private final int maxToneIndex;

    /**
     * Stays null until the custom font loads; fontHolder must be replaced together with it so
     * glyph checks match the font actually drawn.
     */
    private Typeface typeface;
    private GlyphChecker fontHolder;

    /**
     * Factor from dips to pixels: 1 except in zhuyin mode, where it adds width for the phonetic
     * column.
     */
    private final float scale;
    private final float lineRatio;
    /**
     * Derived from scale once in the constructor, e.g. 35 with scale 1 and 52 with scale 1.5 after
     * truncation.
     */
    private final int cellHeight;

    /**
     * Stroke-only dark gray outline used for the box drawn when the font has no glyph for the
     * text.
     */
    private static Paint borderPaint;
    static {
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.DKGRAY);
    }

    /**
     * Static cache shared by all factories: the scale is measured again only when a paint with a
     * different Typeface instance arrives; -1 forces the first measurement.
     * ZhuyinMarkedRenderer.layout reads cachedScale directly.
     */
    private static Typeface cachedTypeface = null;
    private static float cachedScale = -1;

    /**
     * Computes the width of a zhuyin syllable plus its tone mark, relative to the width of a
     * single zhuyin symbol. The result is cached per typeface.
     */
    private static float measureScale(TextPaint paint) {
        // Without a paint the width ratio falls back to 2.0, i.e. a tone mark as wide as a symbol,
        // and the cache is reset so the next real paint is measured.
        if (paint == null) {
            cachedTypeface = null;
            cachedScale = 2.0f;
            return 2.0f;
        }
        // Typefaces are compared by identity, so an equal but distinct Typeface object also
        // triggers a new measurement.
        if ((cachedTypeface == paint.getTypeface()) && (cachedScale > 0)) return cachedScale;

        // the typeface changed, so the scale is computed again
        float width = paint.measureText(String.valueOf(ToneData.Letter.B.symbol));
        // Ratio example: a symbol 20 px wide and a tone mark 10 px wide give (10 + 20) / 20 = 1.5
        // symbol widths.
        float width2 = paint.measureText(String.valueOf(ToneData.ZHUYIN_TONE_MARKS[2]));
        cachedTypeface = paint.getTypeface();
        cachedScale = (width2 + width) / width;
        return cachedScale;
    }

    /**
     * Uses the FontLoader instance obtained for these prefs; the other constructor accepts any
     * loader, which createPlainCopy uses to share the same one.
     */
    public SyllableRendererFactory(ChinesePrefs.HanziType settings, ToneColors hanziTones,
            ToneColors phoneticTones, PhoneticType renderMode, ChinesePrefs dictionary,
            UserPreferences.Theme preferences, Context context) {
        this(settings, hanziTones, phoneticTones, renderMode, dictionary, preferences, FontLoader
                .getInstance(dictionary), context);
    }

    public SyllableRendererFactory(ChinesePrefs.HanziType settings, ToneColors hanziTones,
            ToneColors phoneticTones, PhoneticType renderMode, PrefsSource dictionary,
            UserPreferences.Theme preferences, FontLoader fontLoader, Context context) {
        this.settings = settings;
        this.hanziTones = hanziTones;
        this.phoneticTones = phoneticTones;
        this.renderMode = renderMode;
        this.dictionary = dictionary;
        this.preferences = preferences;
        this.fontLoader = fontLoader;

        // Choosing the theme by night mode here makes every color read later through themedContext
        // follow that mode.
        int appTheme;
        if (preferences.isNightMode(context)) {
            appTheme = R.style.Theme_Dark;
        } else {
            appTheme = R.style.Theme_Light;
        }
        this.themedContext = new ContextThemeWrapper(context, appTheme);

        // Tone count comes from the prefs' language, cast to Dictionary; it sizes every tone paint
        // array and bounds the tone range in getToneColor.
        this.maxToneIndex = ((Dictionary) dictionary.getLanguage()).getToneCount();

        // The first load waits with a timeout argument of 500; on success retries stop (-1),
        // otherwise the retry counter starts at 1 and later draws try again.
        boolean loaded = fontLoader.applyTo(null, 500);
        if (loaded) {
            this.typeface = fontLoader.getTypeface();
            this.customFontRetries = -1;
        } else {
            this.typeface = null;
            this.customFontRetries = 1;
        }
        // The glyph checker comes from a shared cache for the current typeface, which is still
        // null when the load timed out.
        fontHolder = GlyphCheckerCache.getChecker(typeface);

        // These renderers exist only to measure metrics for scale and lineRatio and are not kept.
        TextRenderer pl = createTextRenderer();
        PhoneticRendererBase psr = null;
        if (renderMode != PhoneticType.NONE) {
            if (renderMode == PinyinSystem.ZHUYIN_MARKED) {
                psr = new ZhuyinMarkedRenderer();
            } else {
                psr = new PinyinRenderer();
            }
        }

        this.scale = computeScale(pl, psr);
        // Base size 300 divided by scale, e.g. scale 1.5 gives 200, so the ratio below describes a
        // cell whose pixel width is 300.
        final int attributeBaseSize = (int) (300 * 1.0f / scale);
        if (renderMode == PhoneticType.NONE || renderMode == PinyinSystem.ZHUYIN_MARKED || psr == null) {
            // Without a pinyin row the ratio is the hanzi text height over 300, e.g. a 348 px high
            // line gives 1.16.
            lineRatio = 1.0f * pl.setTextSize(attributeBaseSize) / 300;
        } else {
            // With pinyin, the row height laid out for a 300 px width is added before dividing, so
            // the ratio covers hanzi plus phonetic row.
            lineRatio = 1.0f * (pl.setTextSize(attributeBaseSize) + psr.layout(300))
                    / 300;
        }
        cellHeight = (int) (scale * 35.0f);
    }

    private Typeface loadCustomTypeface() {
        // A negative counter means the font is already applied; the method then only returns the
        // current typeface, which can still be null.
        if (customFontRetries >= 0) {
            // The timeout argument here is 10 instead of the constructor's 500, since this runs
            // again from drawSyllable during drawing.
            if (fontLoader.applyTo(null, 10)) {
                FileLog.info(TAG, "Successfully updated factory typeface after earlier timeout");
                this.typeface = fontLoader.getTypeface();
                this.fontHolder = GlyphCheckerCache.getChecker(typeface);
                customFontRetries = -1;
            } else {
                FileLog.debug(TAG, "setCustomFontIfNecessary for factory base paint, timed out again");
                customFontRetries++;
                // The failure count goes to analytics on each failed retry.
                AnalyticsFacade.logCategoryValue(AnalyticsFacade.LogCategory.FONT, "customFontTimeoutInRendererFactory", customFontRetries);
            }
        }

        return typeface;
    }

    private TextRenderer createTextRenderer() {
        Typeface typeface = loadCustomTypeface();
        // When the font is still missing, the renderer is told to retry at draw time and to swap
        // its paints once a typeface arrives.
        return new TextRenderer(typeface, customFontRetries >= 0);
    }

    /**
     * Lays out one cell for a pixel width; the Point passed on is where SyllableCell translates
     * before drawing the phonetic, not the hanzi origin.
     */
    private SyllableCell createRenderer(int width) {
        Point hanziOffset = new Point();
        TextRenderer pl = createTextRenderer();
        int height;
        PhoneticRendererBase psr;
        // Hanzi only: the text size equals the width and the cell height is the text height.
        if (renderMode == PhoneticType.NONE) {
            height = pl.setTextSize(width);
            hanziOffset.set(0, 0);
            psr = null;
        } else if (renderMode == PinyinSystem.ZHUYIN_MARKED) {
            psr = new ZhuyinMarkedRenderer();
            // the hanzi is shrunk so that the zhuyin column fits beside it
            final int phoneticWidth = (int) (width * 1.0f / scale);

            // In zhuyin mode the hanzi shrinks to width / scale, e.g. 150 px with scale 1.5 gives
            // a 100 px hanzi, leaving the remaining 50 px for the column.
            height = pl.setTextSize(phoneticWidth);
            // The column is laid out for the hanzi height so up to three symbols fit beside it.
            psr.layout(height);
            // the zhuyin column starts right of the hanzi
            final int originX = phoneticWidth;
            // The column starts at the right edge of the shrunken hanzi.
            hanziOffset.set(originX, 0);
        } else {
            psr = new PinyinRenderer();
            // setTextSize returns the hanzi line height, not the text size, so 0.95 of it below
            // puts the row slightly overlapping the hanzi's descent.
            final int fontSize = pl.setTextSize(width);
            final int height1 = psr.layout(width);

            // the pinyin row starts just below the hanzi
            final float vertical = fontSize * 0.95f;
            // Example: a 117 px hanzi line puts the pinyin row at y = 111, and the cell height
            // becomes 111 plus the row height.
            final int originY = (int) vertical;
            hanziOffset.set(0, originY);

            height = originY + height1;
        }
        return new SyllableCell(width, height, hanziOffset, pl, psr);
    }

    /**
     * Reads phonetic type and coloring strategy from the prefs and hands the resulting color
     * schemes to the constructor.
     */
    public static SyllableRendererFactory create(ChinesePrefs dictionary,
            UserPreferences.Theme preferences, Context context) {
        final PhoneticType renderMode = dictionary.getPhoneticType();
        ToneColors hanziTones, phoneticTones;

        // Hanzi get tone colors with HANZI coloring, and also with PHONETIC coloring when no
        // phonetic is shown, so the colors still appear somewhere.
        if (dictionary.getColoringType() == ChinesePrefs.ColoringStrategy.HANZI
                || (dictionary.getColoringType() == ChinesePrefs.ColoringStrategy.PHONETIC && renderMode == PhoneticType.NONE)) {
            hanziTones = dictionary.getColorScheme();
        } else {
            hanziTones = null;
        }

        // Phonetic colors are set only for PHONETIC coloring; with NONE phonetic no phonetic
        // renderer reads them.
        if (dictionary.getColoringType() == ChinesePrefs.ColoringStrategy.PHONETIC) {
            phoneticTones = dictionary.getColorScheme();
        } else {
            phoneticTones = null;
        }

        return new SyllableRendererFactory(dictionary.getHanziType(), hanziTones, phoneticTones,
                renderMode, dictionary, preferences, context);
    }

    /**
     * @return the given item as a {@link SingleHanziWord}, or null if it is not one
     */
    public static SingleHanziWord asMultiWord(ZhMatcher ie) {
        // Lets createSingleRenderer check whether a word can go to CompoundRenderer, whose
        // getSyllables casts to SingleHanziWord.
        if (ie instanceof SingleHanziWord) {
            return (SingleHanziWord) ie;
        } else {
            return null;
        }
    }

    /**
     * Returns the form opposite to the traditional setting: traditional when the settings are not
     * traditional, simplified otherwise; drawSecondary and getUnsupportedText use it as the
     * alternate form.
     */
    public String getPinyinText(Variant variant) {
        if (!settings.isTraditional()) {
            return variant.getTraditional();
        } else {
            return variant.getSimplified();
        }
    }

    /**
     * Synchronized so concurrent callers share one cell per width; each new pixel width builds a
     * new cell with its own TextRenderer, and no code here removes entries.
     */
    public synchronized SyllableCell getCachedRenderer(int width) {
        SyllableCell attributes = (SyllableCell) this.cache.get(width);
        if (attributes == null) {
            attributes = createRenderer(width);
            cache.put(width, attributes);
        }

        return attributes;
    }

    /**
     * @param displayWidthDips a width in DIPS, converted to pixels with {@link #toPixels(float)}
     */
    public synchronized SyllableCell getRendererForWidth(float displayWidthDips) {
        // Dips are converted with this factory's scale before lookup, so the same dip width maps
        // to different cache keys in zhuyin and pinyin factories.
        return getCachedRenderer(toPixels(displayWidthDips));
    }

    /**
     * Returns the hanzi color for a syllable's tone, or the theme text color for a null syllable,
     * for a tone outside 1..maxToneIndex, or when hanzi are not colored; with 5 tones, tone 5 is
     * colored and tone 6 is not.
     */
    public int getToneColor(Syllable syllable) {
        int tone = syllable == null ? 0 : syllable.getNumber();
        // verify tone is valid
        if (tone < 1 || tone > this.maxToneIndex || hanziTones == null) {
            return getThemeTextColor();
        } else {
            return hanziTones.getColor(tone);
        }
    }

    /**
     * Read from the theme-wrapped context, so it follows the night-mode choice made in the
     * constructor.
     */
    public int getThemeTextColor() {
        return UiViewUtils.getPrimaryTextColor(themedContext);
    }

    /**
     * @return true if the {@link WordItem} is a simple word, or if its compound word is
     *         unambiguous for the current script settings
     */
    public boolean shouldRenderPlain(WordItem ie) {
        // Simple words always render plain; compound words do so only when they are unambiguous
        // for the scripts shown.
        if (WordOps.isSimpleWord(ie)) {
            return true;
        } else {
            ZhWord word = WordOps.asCompoundWord(ie);

            boolean traditional, simplified;
            // In dual-script mode both forms are visible, so ambiguity is checked against both.
            if (settings.isDualScript()) {
                traditional = true;
                simplified = true;
            } else {
                traditional = settings.isTraditional();
                simplified = !traditional;
            }

            // The phonetic is part of the check only when it is drawn; with NONE, words differing
            // only in reading still count as unambiguous.
            return word.isUnambiguous(traditional, simplified, renderMode != PhoneticType.NONE);
        }
    }

    /**
     * Rounds up, e.g. 40 dips at scale 1.5 give 60 px and 40.1 dips at scale 1 give 41 px.
     */
    public int toPixels(float dips) {
        return (int) Math.ceil(dips * scale);
    }

    /**
     * @return the factor between dips and pixels used by this factory. Only zhuyin needs extra
     *         width for its phonetic column; all other types use 1.0
     */
    public float computeScale(TextRenderer pl, PhoneticRendererBase psr) {
        // In zhuyin mode psr is the ZhuyinMarkedRenderer the constructor built, so psr.paint is
        // not null there.
        final float computedScale;
        if (renderMode == PinyinSystem.ZHUYIN_MARKED) {
            float phoneticScale = measureScale(psr.paint);
            // The column holds 3.3 symbol heights of the hanzi height, so its relative width is
            // phoneticScale * lineSpacing / (sizeRatio * 3.3); e.g. 1.5 * 1.2 / (1.2 * 3.3) ≈ 0.45
            // gives a scale of about 1.45.
            computedScale = 1 + ((phoneticScale * pl.lineSpacing) / (psr.sizeRatio * 3.3f));
        } else {
            computedScale = 1;
        }
        return computedScale;
    }

    /**
     * Creates a new factory that renders hanzi only, still using the hanzi colors of the original
     * prefs.
     */
    public SyllableRendererFactory createPlainCopy() {
        // The copy shares prefs, font loader and hanzi colors but draws no phonetic; it is built
        // from themedContext, which the constructor wraps in a theme again.
        return new SyllableRendererFactory(settings, hanziTones,
                // no phonetic colors, because no phonetic is drawn
                null, PhoneticType.NONE, dictionary, preferences, fontLoader, themedContext) {

            @Override
            public String getPhoneticText(Variant variant) {
                // The anonymous override changes what TextRenderer.drawMain and getUnsupportedText
                // take as main text: the alternate form when the forms differ, else "-", which
                // drawSyllable replaces with a placeholder character.
                if (WordOps.hasDistinctForms(variant)) {
                    if (!settings.isTraditional()) {
                        return variant.getTraditional();
                    } else {
                        return variant.getSimplified();
                    }
                } else {
                    return "-";
                }
            }
        };
    }

    /**
     * @param word the word to be rendered, may be null
     * @return a {@link BaseRenderer} for a single-syllable word, or null if the word is not one
     */
    public BaseRenderer createSingleRenderer(ZhMatcher word) {
        // Returns null for a null word, for anything but one syllable of length one, and for a
        // non-plain word that is not a SingleHanziWord.
        if (word == null) {
            return null;
        } else if (WordOps.syllableCountOf(word) != 1 || WordOps.lengthOf(word) != 1) {
            return null;
        } else if (shouldRenderPlain(word)) {
            // Plain words use the first annotated syllable of the first simple word, which
            // SingleSyllableRenderer.getSyllables casts to SingleSyllable.
            final SingleSyllable ie = WordOps.firstAnnotated(WordOps.firstSimpleWord(word));
            SyllableRendererBase renderer = new SingleSyllableRenderer();
            renderer.setSource(ie);
            return (BaseRenderer) renderer;
        } else {
            // Ambiguous words need all their readings, which CompoundRenderer collects from the
            // SingleHanziWord's alternative phonetics.
            ZhMatcher p2 = asMultiWord(word);
            if (p2 == null) {
                return null;
            } else {
                SyllableRendererBase renderer = new CompoundRenderer();
                renderer.setSource(p2);
                return renderer;
            }
        }
    }

    /**
     * Returns the distinct tone syllables of a word, empty when no phonetic is drawn or the word
     * has none.
     */
    public List getPhoneticList(ZhMatcher ie) {
        if (renderMode == PhoneticType.NONE || !ie.hasPhonetic()) {
            return Collections.emptyList();
        } else if (WordOps.isSimpleWord(ie)) {
            // Simple words give at most one entry; a missing annotation gives an empty list.
            final SingleSyllable singleEntry = WordOps.firstAnnotated(WordOps.firstSimpleWord(ie));
            return singleEntry == null ? Collections.emptyList() : Collections.singletonList(singleEntry.getTone());
        } else {
            // Compound words are visited word by word, keeping the first-seen order.
            final List phonetics = new ArrayList();
            WordOps.asCompoundWord(ie).forEachWord(new ElementVisitor(){
                @Override
                public boolean visit(Word word) {
                    final SingleSyllable singleSyllable = WordOps.firstAnnotated(word);
                    final Syllable tone = singleSyllable == null ? null : singleSyllable.getTone();

                    // Nulls are skipped and duplicates removed with contains, so each syllable
                    // equal by equals appears once.
                    if (tone != null && !phonetics.contains(tone)) {
                        phonetics.add(tone);
                    }
                    return true;
                }
            });
            return phonetics;
        }
    }

    /**
     * Returns the first simple word when the item renders the same way for the shown scripts
     * regardless of reading, otherwise null.
     */
    public Segment getSyllableWord(WordItem ie) {
        final boolean uniqueRendering;
        if (WordOps.isSimpleWord(ie)) {
            uniqueRendering = true;
        } else {
            ZhWord word = WordOps.asCompoundWord(ie);

            boolean traditional, simplified;
            if (settings.isDualScript()) {
                traditional = true;
                simplified = true;
            } else {
                traditional = settings.isTraditional();
                simplified = !traditional;
            }

            // Unlike shouldRenderPlain, the phonetic is never part of this check.
            uniqueRendering = word
                    .isUnambiguous(traditional, simplified, false);
        }

        return uniqueRendering ? WordOps.firstSimpleWord(ie) : null;
    }

    /**
     * Returns the primary form: simplified only when the settings are not traditional and the
     * variant has a simplified form; traditional settings, or a missing simplified form, give
     * traditional.
     */
    String getPhoneticText(Variant variant) {
        final String primary;

        // Traditional is the default form. Only simplified settings combined with an alternate
        // form switch to simplified.
        if (!settings.isTraditional() && WordOps.hasSimplified(variant)) {
            primary = variant.getSimplified();
        } else {
            primary = variant.getTraditional();
        }
        return primary;
    }

    /**
     * Null when hanzi are drawn uncolored, as decided in create.
     */
    public ToneColors getHanziTones() {
        return hanziTones;
    }

    /**
     * Line height relative to cell width, computed once in the constructor from the 300 px layout.
     */
    public float getLineRatio() {
        return lineRatio;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    /** Draws the hanzi text of a syllable, colored by tone if hanzi tone colors are set */
    private class TextRenderer implements SyllableDrawable {
        /**
         * Width and height of the laid-out hanzi line; both are 0 until setTextSize runs.
         */
        private int width;
        private int height;

        /**
         * Indexed by tone number with slot 0 in the theme color; null when hanzi are not
         * tone-colored.
         */
        private TextPaint[] tonePaints = null;

        private final Point origin = new Point();
        /**
         * Starts at size 64 so lineSpacing can be measured before any layout.
         */
        private final TextPaint paint = new TextPaint();
        /**
         * Copied before the custom typeface is set, so fadedPaint and labelPaint keep the default
         * typeface; fadedPaint draws at half alpha.
         */
        private final TextPaint fadedPaint;
        // paint for the "no font support" label
        private final TextPaint labelPaint;
        /** ratio of line height to text size */
        private final float lineSpacing;

        /**
         * customMissing tells the renderer to keep trying to load the custom font on each draw.
         */
        private TextRenderer(Typeface typeface, boolean customMissing) {
            this.customFontPending = customMissing;

            this.paint.setTextSize(64);
            this.paint.setTextAlign(Align.CENTER);
            this.paint.setAntiAlias(true);
            this.paint.setColor(getThemeTextColor());

            this.fadedPaint = new TextPaint(paint);
            this.fadedPaint.setAlpha(127);

            this.labelPaint = new TextPaint(paint);
            labelPaint.setColor(Color.DKGRAY);

            if (typeface != null) {
                this.paint.setTypeface(typeface);
            }

            if (hanziTones == null) {
                tonePaints = null;
            } else {
                tonePaints = new TextPaint[maxToneIndex + 1];
                for (int i = 0; i < tonePaints.length; i++) {
                    TextPaint tonePaint = new TextPaint(paint);
                    // tone 0 uses the theme text color
                    tonePaint.setColor(i == 0 ? getThemeTextColor() : hanziTones
                            .getColor(i));
                    // Each tone paint copies the main paint after the typeface is applied, so only
                    // the color differs.
                    tonePaints[i] = tonePaint;
                }
            }

            // Measured at size 64, e.g. ascent -59 and descent 15 give (15 + 59) / 64 ≈ 1.16;
            // computeScale uses this ratio.
            FontMetrics fontMetrics = paint.getFontMetrics();
            this.lineSpacing = (fontMetrics.descent - fontMetrics.ascent) / 64.0f;
        }

        /** @return height of the text for the given width */
        public int setTextSize(int inputWidth) {
            // The text size equals the cell width so one hanzi fills a square; the returned value
            // is the line height from the font metrics.
            this.width = inputWidth;
            this.paint.setTextSize(inputWidth);
            this.fadedPaint.setTextSize(inputWidth);
            if (tonePaints != null) {
                for (TextPaint tonePaint : tonePaints) {
                    tonePaint.setTextSize(inputWidth);
                }
            }

            // fit the label text into 80% of the width
            float labelWidth = this.labelPaint.measureText("support");
            // The label is rescaled from its current size so "support" spans 80% of the width,
            // e.g. width 100 and a 200 px label give ratio 0.4; the zero check avoids dividing by
            // zero.
            if (labelWidth > 0) {
                float widthRatio = inputWidth * 0.8f / labelWidth;
                this.labelPaint.setTextSize(this.labelPaint.getTextSize() * widthRatio);
            }

            updateMetrics(paint.getFontMetrics());
            return height;
        }

        private void updateMetrics(FontMetrics fontMetrics) {
            // With center alignment x is the middle of the cell; y = -ascent puts the baseline so
            // the top of the line touches the top of the cell.
            origin.set(Math.round(width / 2), (int) -fontMetrics.ascent);
            height = (int) (fontMetrics.descent - fontMetrics.ascent);
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        /** tracks if we need to apply a custom font after an earlier timeout */
        private boolean customFontPending;

        /** @return top offset of the scaled-down text */
        @Override
        public int drawSecondary(Variant variant, int toneIndex, int alpha,
                Canvas canvas) {
            // Draws the alternate form at 70% size, shifted down by 15% of the width, e.g. 15 px
            // for a 100 px cell; horizontal placement comes from the caller's canvas translation.
            final float scale = 0.7f;
            final int textOffset = (int) (width * (1.0f - scale) / 2);

            if (alpha > 0) {
                canvas.save();
                canvas.translate(0, textOffset);
                canvas.scale(scale, scale);
                drawSyllable(getPinyinText(variant), toneIndex, alpha, canvas);
                canvas.restore();
            }
            // The offset is returned even when alpha is 0, which lets AnimatedSyllableRenderer
            // place its stroke frame at the same spot without drawing text.
            return textOffset;
        }

        /**
         * The main text comes from getPhoneticText, so createPlainCopy's override changes what is
         * drawn here.
         */
        @Override
        public void drawMain(Variant variant, int toneIndex, int alpha,
                Canvas canvas) {
            drawSyllable(getPhoneticText(variant), toneIndex, alpha, canvas);
        }

        /**
         * The debug outline is drawn before the alpha check, so even invisible cells are outlined.
         */
        private void drawSyllable(String text, int toneIndex, int alpha, Canvas canvas) {
            if (debugPaint != null) {
                canvas.drawRect(0, 0, width - 1, height - 1, debugPaint);
            }

            if (alpha <= 0) return;

            // A late custom font is applied once here, on the first draw after it becomes
            // available, and the flag is cleared.
            if (customFontPending) {
                final Typeface loaded = loadCustomTypeface();
                if (loaded != null) {
                    applyCustomFont(loaded);
                    customFontPending = false;
                }
            }

            canvas.save();
            // Text the font cannot draw goes to the fallback box instead of rendering missing
            // glyphs.
            if (fontHolder.hasGlyph(text)) {
                Paint actualPaint = getTonePaint(toneIndex);
                // Only texts of more than one code point are measured, since a single hanzi
                // already fits its square text size.
                final int charCount = TextHelper.codePointCount(text);
                if (charCount > 1) {
                    float actualWidth = actualPaint.measureText(text, 0,
                                                                text.length());

                    int availableWidth = width;
                    // Example: a 100 px cell and a 180 px text give a horizontal scale of about
                    // 0.56.
                    if (actualWidth > availableWidth) {
                        // shrink horizontally so that the text fits the cell
                        float scale = 1.0f * availableWidth / actualWidth;
                        FileLog.debug(TAG, "scaling down hanzi syllable: " + text
                                                        + " (scale: " + scale + ")");

                        // The scaled paint is a copy, so the shared tone paint keeps its normal
                        // horizontal scale for later draws.
                        actualPaint = new TextPaint(actualPaint);
                        actualPaint.setTextScaleX(scale);
                    }

                }
                // Alpha is written into the chosen paint on each draw, because the same paint
                // serves every draw of this renderer.
                actualPaint.setAlpha(alpha);
                canvas.translate(origin.x, origin.y);
                // A null or "-" text is drawn as a placeholder character.
                canvas.drawText(text == null || "-".equals(text) ? "\uff1f" : text, 0, 0,
                        actualPaint);
            } else {
                // the font cannot draw this text, so draw a box with a label and the code point
                final int borderMargin = width / 20;
                // The box is inset by width / 20 on each side, e.g. 5 px for a 100 px cell.
                canvas.drawRect(borderMargin, borderMargin, width - 1 - borderMargin, height - 1
                        - borderMargin, borderPaint);
                final FontMetrics labelMetrics = this.labelPaint.getFontMetrics();
                float bottom = labelMetrics.descent;
                int heightPerLine = (int) (bottom - labelMetrics.ascent);
                // Places three label lines around the middle: height 120, descent 5 and line
                // height 25 give baselines at 43, 68 and 93.
                canvas.translate(origin.x, height / 2 - bottom - heightPerLine / 2);
                canvas.drawText("no font", 0, 0, labelPaint);
                canvas.translate(0, heightPerLine);
                canvas.drawText("support", 0, 0, labelPaint);
                if (text != null) {
                    canvas.translate(0, heightPerLine);
                    int codePoint = text.codePointAt(0);
                    canvas.drawText(Integer.toHexString(codePoint), 0, 0, labelPaint);
                }
            }
            canvas.restore();
        }

        /** @return if the operation was a success */
        private boolean applyCustomFont(Typeface typeface) {
            // The typeface changes ascent and descent, so origin and height are recomputed; the
            // width and text size stay the same.
            this.paint.setTypeface(typeface);
            updateMetrics(this.paint.getFontMetrics());
            FileLog.info(TAG, "Successfully set custom font in draw() after initial attempt timed-out");
            if (tonePaints != null) {
                for (TextPaint tonePaint : tonePaints) {
                    tonePaint.setTypeface(typeface);
                }
            }
            return true;
        }

        /**
         * Out-of-range tones, such as -1 for a missing tone, fall back to slot 0, the theme color.
         */
        public TextPaint getTonePaint(int toneIndex) {
            return tonePaints == null ? paint
                    : tonePaints[(toneIndex >= 0 && toneIndex < tonePaints.length) ? toneIndex : 0];
        }

    }

    /**
     * Common interface for hanzi drawing: TextRenderer draws text, SpacerRenderer only reserves
     * the square when stroke animators draw instead.
     */
    interface SyllableDrawable {

        /** @return draw origin */
        int drawSecondary(Variant syllable, int toneIndex, int maxAlpha, Canvas canvas);

        void drawMain(Variant syllable, int toneIndex, int maxAlpha, Canvas canvas);

        int getHeight();

        int getWidth();

    }

    /**
     * Holds a laid-out cell: its size, the point where the phonetic starts, and the hanzi and
     * phonetic renderers built for it.
     */
    public abstract class RenderedSyllable implements PhoneticDrawable {
        protected int width;

        protected int height;

        /** where the phonetic is drawn, relative to the cell */
        protected final Point origin;

        protected final TextRenderer textRenderer;

        protected final PhoneticRendererBase phoneticRenderer;

        /**
         * The renderers are handed over, not copied, so a cell owns its TextRenderer and phonetic
         * renderer.
         */
        private RenderedSyllable(int width, int height, Point origin, TextRenderer pl,
                PhoneticRendererBase psr) {
            this.width = width;
            this.height = height;
            this.origin = origin;
            this.textRenderer = pl;
            this.phoneticRenderer = psr;
        }

        SyllableRendererFactory getOwner() {
            return SyllableRendererFactory.this;
        }

        /**
         * @return the baseline of the hanzi text
         */
        public int getOriginY() {
            // The baseline of the hanzi, i.e. -ascent of its current font.
            return this.textRenderer.origin.y;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        public SyllableDrawable getMetrics() {
            return this.textRenderer;
        }

        /**
         * @return the faded paint of the hanzi text, in the theme's default color
         */
        public TextPaint getPaint() {
            // Half-alpha copy of the base paint, created before any custom typeface was applied.
            return textRenderer.fadedPaint;
        }
    }

    /** A cell that draws a hanzi syllable and its phonetic */
    public class SyllableCell extends RenderedSyllable {

        /**
         * Only the factory creates cells, through createRenderer.
         */
        private SyllableCell(int width, int height, Point origin, TextRenderer pl,
                PhoneticRendererBase psr) {
            super(width, height, origin, pl, psr);
        }

        /** @param alpha from 0-255 (0 for invisible, 255 for fully visible) */
        public void drawWithAlpha(SingleSyllable ins, int alpha, Canvas canvas) {
            // The debug outline covers the whole cell, including the phonetic area.
            if (debugPaint != null) {
                canvas.drawRect(0, 0, width - 1, height - 1, debugPaint);
            }

            if (alpha > 0) {
                Tonal syllable = ins.getTone();
                // A missing tone becomes -1, which getTonePaint maps to the theme-colored slot.
                int tone = syllable == null ? -1 : syllable.getNumber();
                textRenderer.drawMain(ins.getVariant(), tone, alpha, canvas);
            }

            // the phonetic is only drawn for unambiguous variants
            if (!ins.getVariant().isAmbiguous() && phoneticRenderer != null) {
                // The phonetic is drawn at full opacity whatever alpha is; it is skipped for
                // ambiguous variants, with NONE phonetic, or when the syllable has no tone.
                Syllable s1 = ins.getTone();
                if (s1 != null) {
                    canvas.save();
                    canvas.translate(origin.x, origin.y);

                    phoneticRenderer.draw(s1, canvas);
                    canvas.restore();
                }
            }
        }

        public void drawFull(SingleSyllable ins, Canvas canvas) {
            drawWithAlpha(ins, 255, canvas);
        }

        @Override
        public void draw(Object syllable, Canvas canvas) {
            // The object must be a SingleSyllable, or the cast throws.
            drawFull((SingleSyllable) syllable, canvas);
        }

        public int getThemeColor() {
            return SyllableRendererFactory.this.getThemeTextColor();
        }
    }

    /**
     * Implemented by cells and phonetic renderers; draw takes an Object that each implementation
     * casts to its own type.
     */
    interface PhoneticDrawable {
        void draw(Object syllable, Canvas canvas);

        int getHeight();

        int getWidth();
    }

    /** Renders phonetic text in the typeface of the phonetic type */
    private abstract class PhoneticRendererBase extends RenderTextBase
            implements PhoneticDrawable {

        /**
         * Phonetic text uses the typeface that the phonetic type gives for the themed context, not
         * the hanzi font.
         */
        public PhoneticRendererBase(Align ALIGN) {
            super(renderMode.getTypeface(themedContext), ALIGN);
        }

    }

    /**
     * Draws stroke animations in place of the hanzi and its alternate form once stroke data for
     * the requested indices loads, and falls back to plain or faded text until then.
     */
    public abstract class AnimatedSyllableRenderer extends SyllableRendererBase
            implements StrokeIndex.StrokeListener {
        /**
         * Set from onLoaded; the players are null until data arrives or when the renderer is
         * detached.
         */
        public StrokeData firstAnimation, secondAnimation;
        public AbstractStrokeAnimator firstPlayer, secondPlayer;
        /**
         * Set by release; afterwards no players are created and loaded data is ignored.
         */
        private boolean detached = false;
        private final int firstIndex, secondIndex;
        private final List syllableList;
        private final int toneColor;

        private final StrokeIndex animationHost;

        /**
         * A negative index means no animation for that slot, so nothing is requested for it.
         */
        public AnimatedSyllableRenderer(ZhMatcher word, int firstAnimation, int secondAnimation,
                StrokeIndex animationHost) {
            super();
            this.firstIndex = firstAnimation;
            this.secondIndex = secondAnimation;
            // The superclass setSource is called directly because this class's own override
            // throws.
            super.setSource(word);
            this.syllableList = getSyllables(word);
            Syllable firstSyllable = syllableList.isEmpty() ? null : (Syllable) syllableList.get(0);
            this.toneColor = getToneColor(firstSyllable);
            this.animationHost = animationHost;
            // The indices are stored first, since onLoaded compares incoming indices against them.
            if (firstAnimation >= 0) animationHost.requestStrokes(firstAnimation, this);
            if (secondAnimation >= 0) animationHost.requestStrokes(secondAnimation, this);
        }

        /**
         * Returns null for missing data or after release; the animator takes its size from
         * metrics, which layoutAt must have set by the time it asks.
         */
        private AbstractStrokeAnimator createPlayer(StrokeData animation) {
            if (animation == null) {
                return null;
            } else if (detached) {
                FileLog.debug(TAG, "not creating animated renderer because detached: "
                        + animation.getSize());
                return null;
            } else {
                // Each animator starts with the first syllable's tone color, and completion
                // triggers redraw.
                return new AbstractStrokeAnimator(animation, toneColor, 0L, themedContext) {
                    @Override
                    public int getHeight() {
                        return AnimatedSyllableRenderer.this.metrics.getHeight();
                    }

                    @Override
                    public int getWidth() {
                        return AnimatedSyllableRenderer.this.metrics.getWidth();
                    }

                    @Override
                    protected void onComplete() {
                        AnimatedSyllableRenderer.this.redraw();
                    }

                };
            }

        }

        protected abstract void redraw();

        @Override
        public void onLoaded(int index, StrokeData animation) {
            // When both indices are equal, one load fills both slots, since the second check is a
            // separate if.
            if (detached) {
                return;
            } else if (index == firstIndex) {
                this.firstAnimation = animation;
                this.firstPlayer = createPlayer(animation);
            }
            if (index == secondIndex) {
                this.secondAnimation = animation;
                this.secondPlayer = createPlayer(animation);
            }
            redraw();
        }

        /**
         * Renderers are tied to one word through their stroke requests, so changing the source is
         * refused.
         */
        @Override
        public void setSource(ZhMatcher word) {
            throw new IllegalStateException("This subclass cannot be reused by other words");
        }

        @Override
        protected SyllableDrawable createMetrics(int textSize) {
            // Plain text is used when there is no main animation, when the alternate form is shown
            // without its own animation, or in PLAIN stroke mode; otherwise a blank square of the
            // same size leaves room for the animator.
            if (firstIndex < 0
                    || (centered && secondIndex < 0)
                    || ChinesePrefs.getInstance(themedContext).getStrokeMode() == ChinesePrefs.StrokeMode.PLAIN) {
                return super.createMetrics(textSize);
            } else {
                return new SpacerRenderer(textSize);
            }

        }

        @Override
        protected void drawPhonetic(int maxAlpha, Canvas canvas) {
            // The mode is read from prefs on every draw, so a mode change takes effect on the next
            // draw.
            ChinesePrefs.StrokeMode mode = ChinesePrefs.getInstance(themedContext).getStrokeMode();
            // In PLAIN mode with no second player, or one in PLAIN mode, the alternate form is
            // drawn as normal text.
            if (mode == ChinesePrefs.StrokeMode.PLAIN && (secondPlayer == null
                    || secondPlayer.getMode() == ChinesePrefs.StrokeMode.PLAIN)) {
                metrics.drawSecondary(syllable, firstToneIndex(), 255, canvas);
                return;
            }
            // Without a loaded animation the alternate form is drawn at half alpha (127) as a
            // placeholder.
            if (secondPlayer == null) {
                metrics.drawSecondary(syllable, firstToneIndex(), 127, canvas);
            } else {
                // Alpha 0 only returns the offset, so the animator frame gets the same 15% shift
                // and 0.7 scale as the text would.
                int offset = metrics.drawSecondary(syllable, firstToneIndex(), 0, canvas);
                canvas.save();
                canvas.translate(0, offset);
                canvas.scale(0.7f, 0.7f);
                this.secondPlayer.drawFrame(canvas);
                canvas.restore();
            }
        }

        @Override
        protected void drawMainSyllable(int maxAlpha, Canvas canvas) {
            // Same choice as drawPhonetic, but for the main hanzi and the first player.
            ChinesePrefs.StrokeMode mode = ChinesePrefs.getInstance(themedContext).getStrokeMode();
            if (mode == ChinesePrefs.StrokeMode.PLAIN && (firstPlayer == null
                    || firstPlayer.getMode() == ChinesePrefs.StrokeMode.PLAIN)) {
                super.drawMainSyllable(255, canvas);
                return;
            }
            // Without a loaded animation the hanzi is drawn at half alpha; otherwise the animator
            // frame replaces it.
            if (firstPlayer == null) {
                super.drawMainSyllable(127, canvas);
            } else {
                this.firstPlayer.drawFrame(canvas);
            }
        }

        /**
         * Only delegates to the base layout.
         */
        @Override
        protected void layoutAt(float textSize) {
            super.layoutAt(textSize);

        }

        public void release() {
            // Setting detached first means an onLoaded arriving during cleanup is ignored.
            detached = true;
            if (firstPlayer != null) firstPlayer.stopAnimation();
            if (secondPlayer != null) secondPlayer.stopAnimation();
            // Pending stroke requests for this listener are cancelled so no callback arrives
            // later.
            animationHost.cancelRequest(this);
        }

    }

    /** Takes up the space of a square cell without drawing anything */
    private class SpacerRenderer implements SyllableDrawable {
        /**
         * The side of the square this spacer occupies, equal to the text size it replaces.
         */
        private final int size;

        private SpacerRenderer(int size) {
            this.size = size;
        }

        @Override
        public int drawSecondary(Variant syllable, int toneIndex, int maxAlpha,
                Canvas canvas) {
            // Returns the same 15% offset as TextRenderer.drawSecondary, e.g. 15 for size 100, so
            // animator frames line up with where text would be.
            return (int) (size * 0.3f / 2);
        }

        @Override
        public void drawMain(Variant syllable, int toneIndex, int maxAlpha,
                Canvas canvas) {
        }

        @Override
        public int getHeight() {
            return size;
        }

        @Override
        public int getWidth() {
            return size;
        }
    }

    /** Renders a single-syllable word with its phonetics */
    private abstract class SyllableRendererBase extends BaseRenderer {

        /**
         * Lays out at the single_syllable_size dimension, then shrinks uniformly if the measure
         * specs allow less space.
         */
        @Override
        public void measure(int widthMeasureSpec, int heightMeasureSpec) {
            final float targetMaxWidth = themedContext.getResources().getDimension(
                    R.dimen.single_syllable_size);
            // A negative measured size counts as not yet measured; after a shrink lastWidth
            // differs from the target, so the next measure lays out at full size again before
            // shrinking.
            if (measuredWidth < 0 || measuredHeight < 0 || lastWidth != targetMaxWidth) {
                layoutAt(targetMaxWidth);
            }

            // A zero size leaves nothing to fit and would divide by zero below.
            if (measuredWidth == 0 || measuredHeight == 0) {
                return;
            }

            // Example: measured 200 x 260 with room for 150 x 260 gives ratios 0.75 and 1, so the
            // layout is redone at 0.75 of the last size.
            int width = View.resolveSize(measuredWidth, widthMeasureSpec);
            int height = View.resolveSize(measuredHeight, heightMeasureSpec);
            final float widthRatio = 1.0f * width / measuredWidth;
            final float heightRatio = 1.0f * height / measuredHeight;

            // The smaller ratio keeps the proportions; a ratio of 1 or more never grows the
            // layout.
            final float targetScale = Math.min(widthRatio, heightRatio);
            if (targetScale < 1.0f) {
                layoutAt(lastWidth * targetScale);
            }
        }

        /**
         * Variant of the source's first annotated syllable; drawMain and drawSecondary pick the
         * form to show from it.
         */
        protected Variant syllable;

        /**
         * Readings of the syllable; index 0 is drawn as the main phonetic and the rest as other
         * readings.
         */
        private List syllables;

        /**
         * Whether the alternate form is drawn next to the main hanzi.
         */
        protected boolean centered;

        /**
         * Column renderer for readings after the first in zhuyin mode.
         */
        private ZhuyinMarkedRenderer zhuyinRenderer;

        /**
         * Row renderer for readings after the first in pinyin mode.
         */
        private OtherPhoneticRenderer othersRenderer;

        /* the size used for the last layout */
        private float lastWidth = -1;

        /**
         * Hanzi renderer built by createMetrics in layoutAt; draw and the animator sizes read it.
         */
        SyllableDrawable metrics;

        /**
         * Renderer for the first reading; null when nothing is shown, and its type selects the
         * branch taken in draw.
         */
        private PhoneticRendererBase phoneticRenderer;

        /**
         * centered starts from the dual-script setting and is narrowed by setSource to variants
         * whose forms differ.
         */
        protected SyllableRendererBase() {
            this.centered = settings.isDualScript();
        }

        @Override
        public void draw(Canvas canvas) {
            // A negative measured size means measure never ran, so drawing stops with an exception
            // instead of using missing metrics.
            if (measuredWidth < 0 || measuredHeight < 0) {
                throw new IllegalStateException("onMeasure has not been called");
            } else if (measuredWidth == 0 || measuredHeight == 0) {
                // cannot render anything on 0 size canvas
            } else {
                // Everything below translates the canvas, so the save and the final restore return
                // it to the caller's state.
                canvas.save();

                // draw the hanzi
                drawMainSyllable(255, canvas);

                // then draw the phonetics
                if (phoneticRenderer instanceof ZhuyinMarkedRenderer) {
                    // Zhuyin: the column starts at the hanzi's right edge, and the canvas then
                    // moves past it to the other readings.
                    canvas.translate(metrics.getWidth(), 0);
                    phoneticRenderer.draw(syllables.get(0), canvas);
                    canvas.translate(phoneticRenderer.getWidth(), 0);
                    if (zhuyinRenderer != null) {
                        // center the other readings vertically
                        final int otherYShift = (this.metrics.getHeight() - zhuyinRenderer.getHeight()) / 2;
                        // Other readings are centered on the hanzi, e.g. heights 120 and 90 give a
                        // 15 px shift, undone after the loop.
                        canvas.translate(0, otherYShift);
                        // The first reading is already drawn, so only the rest are drawn, each one
                        // column further right.
                        List remainderBoPs = syllables.subList(1, syllables.size());
                        for (Object obj : remainderBoPs) {
                            zhuyinRenderer.drawSyllables((Syllable) obj, canvas);
                            canvas.translate(zhuyinRenderer.getWidth(), 0);
                        }
                        canvas.translate(0, -otherYShift);
                    }
                } else if (phoneticRenderer instanceof PinyinRenderer) {
                    // Pinyin: the rows go below the hanzi, and restoreToCount returns to the
                    // hanzi's top left before moving right.
                    final int saveCount = canvas.save();
                    canvas.translate(0, metrics.getHeight());
                    phoneticRenderer.draw(syllables.get(0), canvas);
                    if (othersRenderer != null) {
                        canvas.translate(0, phoneticRenderer.getHeight());
                        othersRenderer.drawOthers(canvas);
                    }
                    // After each branch the canvas sits right of the hanzi (and of the zhuyin
                    // columns), where drawPhonetic puts the alternate form.
                    canvas.restoreToCount(saveCount);
                    canvas.translate(metrics.getWidth(), 0);
                } else {
                    canvas.translate(metrics.getWidth(), 0);
                }

                // The alternate form is drawn last, to the right.
                if (centered) {
                    drawPhonetic(255, canvas);
                }

                canvas.restore();
            }

        }

        @Override
        public void setSource(ZhMatcher word) {
            // Only single-syllable words are accepted; the message reports the actual count.
            if (WordOps.syllableCountOf(word) != 1) {
                throw new IllegalArgumentException("word has minLength (" + WordOps.syllableCountOf(word)
                        + "): " + word);
            }
            super.setSource(word);

            // A missing simple word or annotation is logged, and syllable, syllables and centered
            // keep their earlier values.
            Word wi = WordOps.firstSimpleWord(word);
            final SingleSyllable simpleSyllable = wi == null ? null : WordOps.firstAnnotated(wi);

            if (simpleSyllable == null) {
                FileLog.warning(TAG, "simpleSyllable null: " + word);
            } else {
                this.syllable = simpleSyllable.getVariant();
                this.syllables = this.getSyllables(word);
                // The alternate form is shown only in dual-script mode and only when the variant's
                // forms actually differ.
                this.centered = settings.isDualScript()
                        && WordOps.hasDistinctForms(syllable);
            }
        }

        protected void layoutAt(float textSize) {
            this.lastWidth = textSize;
            measuredWidth = 0;
            measuredHeight = 0;

            // Metrics are recreated on each layout at the truncated size, which also picks up a
            // custom font loaded since the last layout.
            this.metrics = createMetrics((int) textSize);

            final int mainHeight = metrics.getHeight();
            measuredWidth += metrics.getWidth();
            measuredHeight += mainHeight;

            // The alternate form is drawn at 0.7 scale, so 0.7 of the text size is added to the
            // width, truncated.
            if (centered) {
                // extra width for the scaled-down alternate form
                measuredWidth = (int) (measuredWidth + 0.7f * this.lastWidth);
            }

            // Without readings there is no phonetic, so draw only moves past the hanzi.
            if (syllables == null || syllables.isEmpty()) {
                phoneticRenderer = null;
            } else {
                if (renderMode == PhoneticType.NONE) {
                    phoneticRenderer = null;
                } else if (renderMode == PinyinSystem.ZHUYIN_MARKED) {
                    ZhuyinMarkedRenderer zhuyinRenderer = new ZhuyinMarkedRenderer();
                    phoneticRenderer = zhuyinRenderer;
                    // For the zhuyin renderer layout returns the column width, which widens the
                    // cell.
                    int heightDelta = zhuyinRenderer.layout(mainHeight);
                    measuredWidth += heightDelta;

                    if (syllables.size() > 1) {
                        final int otherCount = syllables.size() - 1;
                        this.zhuyinRenderer = new ZhuyinMarkedRenderer();

                        // Other readings use columns for 75% of the hanzi height, so they appear
                        // smaller than the main reading.
                        final int widthWeight = (int) (0.75f * mainHeight);

                        // Example: two other readings at 60 px each give 120 px beside a 100 px
                        // hanzi, so each is laid out again at 100 / 120 ≈ 0.83 of the size.
                        int otherWidth =
                                otherCount * this.zhuyinRenderer.layout(widthWeight);

                        // shrink the other readings if they are wider than the hanzi
                        int delta = otherWidth - metrics.getWidth();
                        if (delta > 0) {
                            final float ratio =
                                    1.0f * metrics.getWidth() / otherWidth;
                            otherWidth = otherCount
                                    * this.zhuyinRenderer.layout((int) (ratio * widthWeight));
                        }
                        measuredWidth += otherWidth;
                    }
                } else {
                    // Pinyin rows are laid out at the hanzi width and add their heights below it.
                    final PinyinRenderer pinyinRenderer = new PinyinRenderer();
                    this.phoneticRenderer = pinyinRenderer;
                    int heightDelta = pinyinRenderer.layout(metrics.getWidth());
                    measuredHeight += heightDelta;

                    // All readings after the first share one slash-separated row below the main
                    // row.
                    if (syllables.size() > 1) {
                        List other =
                                syllables.subList(1, syllables.size());
                        this.othersRenderer = new OtherPhoneticRenderer(other);
                        heightDelta = othersRenderer.layout(metrics.getWidth());
                        measuredHeight += heightDelta;
                    }
                }

            }
        }

        /**
         * Each call builds a new TextRenderer, so a layout never changes paints that an earlier
         * layout handed out.
         */
        protected SyllableDrawable createMetrics(int textSize) {
            TextRenderer renderer = createTextRenderer();
            renderer.setTextSize(textSize);
            return renderer;
        }

        protected void drawPhonetic(int maxAlpha, Canvas canvas) {
            metrics.drawSecondary(syllable, firstToneIndex(), maxAlpha, canvas);
        }

        protected void drawMainSyllable(int maxAlpha, Canvas canvas) {
            metrics.drawMain(syllable, firstToneIndex(), maxAlpha, canvas);
        }

        /**
         * -1 when no reading is known, which the paint lookup maps to the default color.
         */
        protected int firstToneIndex() {
            return syllables == null || syllables.isEmpty() ? -1
                    : ((Syllable) syllables.get(0)).getNumber();
        }

        /**
         * Returns the Syllable list for the source; the cast inside each subclass fixes which word
         * type it accepts.
         */
        public abstract List getSyllables(ZhMatcher entry);

    }

    /**
     * Renders a word with exactly one annotated syllable and at most one reading.
     */
    public class SingleSyllableRenderer extends SyllableRendererBase {
        protected SingleSyllableRenderer() {
            super();
        }

        @Override
        public List getSyllables(ZhMatcher item) {
            // createSingleRenderer passes the first annotated syllable here, so the cast matches
            // that source.
            return getTones((SingleSyllable) item);
        }

        /**
         * Empty for a syllable without a tone, which leaves the renderer without a phonetic.
         */
        public List getTones(SingleSyllable item) {
            Syllable tone = item.getTone();
            if (tone == null) {
                return Collections.emptyList();
            }
            return Collections.singletonList(tone);
        }

        /** @return the first displayed text that the font cannot draw, or null if it can draw all */
        public String getUnsupportedText() {
            // Checks the main text first, then the alternate form only when it is drawn, i.e. when
            // the variant's forms differ.
            SingleSyllable item = (SingleSyllable) getSource();
            if (item == null) {
                return null;
            }
            Variant variant = item.getVariant();
            String text = SyllableRendererFactory.this.getPhoneticText(variant);
            if (!fontHolder.hasGlyph(text)) {
                return text;
            }
            if (WordOps.hasDistinctForms(variant)) {
                String otherText = SyllableRendererFactory.this.getPinyinText(variant);
                if (!fontHolder.hasGlyph(otherText)) {
                    return otherText;
                }
            }
            return null;
        }
    }

    /**
     * Renders an ambiguous single-character word with all its alternative readings.
     */
    public class CompoundRenderer extends SyllableRendererBase {
        @Override
        public List getSyllables(ZhMatcher item) {
            return getWordSyllables((SingleHanziWord) item);
        }

        /**
         * Collects the first syllable of each alternative phonetic sequence in order; unlike
         * getPhoneticList, duplicates are kept.
         */
        public List getWordSyllables(SingleHanziWord item) {
            final AbstractComplexPhonetic altPhonetics = item.getAltPhonetics();
            final List phonetics = new ArrayList();
            // The predicate returns true for each sequence after recording it.
            altPhonetics.allMatch(new SequencePredicate(){
                @Override
                public boolean matchesSequence(SyllableSequence sequence) {
                    final Syllable tone = PhoneticUtils.getFirstSyllable(sequence);
                    phonetics.add(tone);
                    return true;
                }

            });

            return phonetics;
        }

        private CompoundRenderer() {
            super();
        }

    }

    /**
     * Draws the other readings of a syllable in one slash-separated row.
     */
    private class OtherPhoneticRenderer extends RenderTextBase {

        /**
         * Height of the row from the last layout, -1 before any.
         */
        private int lineHeight = -1;
        private final List others;

        /**
         * An empty list is rejected, since layoutAt creates this renderer only when there is more
         * than one reading.
         */
        public OtherPhoneticRenderer(List others) {
            super(renderMode.getTypeface(themedContext), Align.LEFT);
            if (others.isEmpty()) {
                throw new IllegalArgumentException("otherPhoneticSyllables empty");
            }
            this.others = others;
        }

        /**
         * Sums the rendered widths plus one slash between neighbours, e.g. 30, 28 and 32 px with a
         * 5 px slash give 100.
         */
        private int measureWidth() {
            int slashWidth = (int) paint.measureText("/");
            int width = 0;
            for (Object obj : others) {
                final Syllable syllable = (Syllable) obj;
                final String render = syllable.render(renderMode);
                if (width > 0) {
                    width += slashWidth;
                }
                width = (int) (width + paint.measureText(render));
            }
            return width;
        }

        /**
         * Left-aligned drawing: after each reading the canvas advances by its width, and a slash
         * is drawn before every reading but the first.
         */
        private void drawOthers(Canvas canvas) {
            canvas.save();
            canvas.translate(origin.x, origin.y);
            int slashWidth = (int) paint.measureText("/");
            boolean first = true;

            for (Object obj : others) {
                final Syllable syllable = (Syllable) obj;
                if (first) {
                    first = false;
                } else {
                    canvas.drawText("/", 0, 0, paint);
                    canvas.translate(slashWidth, 0);
                }
                // The tone number indexes the phonetic tone paints directly.
                final TextPaint actualPaint = tonePaints == null ? paint
                        : tonePaints[syllable.getNumber()];
                final String render;
                // Without tone colors the text comes from PhoneticUtils.toText; with them, from
                // renderRaw, and unknown syllables draw nothing.
                if (tonePaints == null) {
                    render = PhoneticUtils.toText(syllable, renderMode);
                } else {
                    render = syllable instanceof UnknownSyllable ? "" :
                            syllable.renderRaw(null);
                }

                canvas.drawText(render, 0, 0, actualPaint);
                canvas.translate(paint.measureText(render), 0);
            }
            canvas.restore();
        }

        /**
         * The argument is the row width from layoutAt; the text starts at size 0.75 * width / 4,
         * e.g. 18.75 for 100 px.
         */
        @Override
        public int layout(int height) {
            final FontMetrics fontMetrics;

            float textSize = 0.75f * height / 4;
            paint.setTextSize(textSize);
            float textWidth = measureWidth();

            float spacing;
            // A row that fits in 95% of the width is centered by splitting the free space on both
            // sides.
            if (textWidth <= height * 0.95f) {
                spacing = height - textWidth;
            } else {
                // shrink rather than clip, keeping a margin of 5%
                textSize = textSize * 0.95f * height / textWidth;
                // A row too wide is shrunk to 95% of the width, e.g. 120 px in a 100 px row gives
                // size 18.75 * 95 / 120 ≈ 14.8 and a 2 px margin on each side.
                spacing = height * (1 - 0.95f);
            }

            // The same text size goes to all tone paints so colored and plain text match.
            final int originX = (int) (spacing / 2);
            paint.setTextSize(textSize);
            if (tonePaints != null) {
                for (TextPaint tonePaint : tonePaints) {
                    tonePaint.setTextSize(textSize);
                }
            }
            fontMetrics = paint.getFontMetrics();
            // the paint is left-aligned, so origin.x is the left edge of the text
            origin.set(originX, (int) -fontMetrics.ascent);

            // The returned height includes leading and is added to the cell height below the main
            // row.
            return lineHeight = (int) (fontMetrics.descent - fontMetrics.ascent + fontMetrics.leading);
        }

    }

    /**
     * Draws a zhuyin spelling as a vertical stack of up to three symbols, with a tone mark beside
     * it when no tone colors are used.
     */
    public class ZhuyinMarkedRenderer extends PhoneticRendererBase implements
            PhoneticDrawable {
        // length of each side of a zhuyin symbol square
        private float syllableSize;
        /**
         * Both are -1 until layout runs.
         */
        private int width = -1, height = -1;

        public ZhuyinMarkedRenderer() {
            super(Align.CENTER);
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        /**
         * @param items a single {@link Syllable}
         * @param canvas the canvas to draw the items on.
         */
        @Override
        public void draw(Object items, Canvas canvas) {
            drawSyllables((Syllable) items, canvas);
        }

        /** Fits up to three zhuyin symbols vertically into the given height */
        public int layout(int height) {
            // The height is split into 3.3 symbol slots, e.g. 120 px gives about 36.4 px per
            // symbol.
            this.height = height;
            // Dividing by sizeRatio turns the wanted line height into a text size.
            this.syllableSize = height / 3.3f;
            final float textSize = syllableSize / this.sizeRatio;
            paint.setTextSize(textSize);
            if (tonePaints != null) {
                for (TextPaint tonePaint : tonePaints) {
                    tonePaint.setTextSize(textSize);
                }
            }

            final float squareWidth = textSize;
            // x centers the column on half a text size; y centers a three-symbol block vertically
            // and moves down by the ascent to reach the first baseline.
            origin.set((int) (squareWidth / 2), (int) ((height - syllableSize * 3) / 2 - paint
                    .ascent()));
            // The width is cachedScale text sizes, leaving room for a tone mark next to a symbol.
            return this.width = (int) (cachedScale * textSize);
        }

        public void drawSyllables(Syllable firstSyllable, Canvas canvas) {
            if (debugPaint != null) {
                canvas.drawRect(0, 0, width - 1, height - 1, debugPaint);
            }

            // Unknown syllables and blank spellings draw nothing, not even a tone mark.
            final String value = firstSyllable instanceof UnknownSyllable ? "" :
                firstSyllable.renderRaw(PinyinSystem.ZHUYIN_MARKED);
            if (TextHelper.isBlank(value)) {
                return;
            }

            // Used both to pick the tone mark and to index the tone paints.
            final int toneNumber = firstSyllable.getNumber();

            // the number of symbols in the zhuyin spelling, at most 3
            final int charCount = Math.min(value.length(), 3);
            // center the column vertically
            float offset = origin.y + (3 - charCount) * syllableSize / 2;

            // without tone colors the tone is shown as a mark
            if (tonePaints == null && toneNumber > 1) {
                // Tone marks exist only for tones above 1 and only when colors do not already show
                // the tone.
                String s = ToneData.ZHUYIN_TONE_MARKS[toneNumber - 1];
                // Tone 5 is drawn above the first symbol, raised by a quarter of a symbol.
                if (toneNumber == 5) {
                    canvas.drawText(s, origin.x, offset - syllableSize / 4, paint);
                } else {
                    // Other marks go beside the last symbol, at 40% of the column width right of
                    // center and a fifth of a symbol above its baseline.
                    int yWithLine =
                            (int) ((charCount - 1) * 1.0f * syllableSize + offset - syllableSize / 5);
                    int xWithLine =
                            (int) (origin.x + 0.40f * width);

                    canvas.drawText(s, xWithLine, yWithLine, paint);
                }
            }

            // With tone colors the tone number indexes the paints directly.
            TextPaint actualPaint = tonePaints == null ? paint : tonePaints[toneNumber];

            // Each character of the spelling is drawn one symbol height lower than the one before.
            for (char c : value.toCharArray()) {
                canvas.drawText(String.valueOf(c), origin.x, offset, actualPaint);
                offset += syllableSize;

            }
        }

    }

    /**
     * Draws one phonetic syllable in a row as wide as the hanzi
     */
    private class PinyinRenderer extends PhoneticRendererBase implements PhoneticDrawable {
        /**
         * Row width from the last layout, also the limit for shrinking long texts.
         */
        private int width;

        private int height;

        private final int maxLength;

        public PinyinRenderer() {
            super(Align.CENTER);

            // Texts shorter than the prefix length plus one are drawn without measuring.
            this.maxLength = renderMode.getPrefix().length() + 1;
        }

        /**
         * Blank texts are skipped so unknown syllables leave the row empty.
         */
        private void drawText(String text, int toneIndex, Canvas canvas) {
            if (TextHelper.isBlank(text)) {
                return;
            }

            canvas.save();
            canvas.translate(origin.x, origin.y);
            // The tone number indexes the phonetic tone paints directly.
            TextPaint actualPaint = tonePaints == null ? paint : tonePaints[toneIndex];
            float widthScale;

            // only long texts are measured and shrunk to fit
            if (text.length() < maxLength) {
                canvas.drawText(text, 0, 0, actualPaint);
            } else {
                // Long texts are squeezed to 95% of the width, e.g. 120 px in a 100 px row gives
                // scale 0.79.
                widthScale = width * 0.95f / actualPaint.measureText(text);
                if (widthScale < 1) {
                    // The horizontal scale is reset right after drawing, because the paint is
                    // shared with later draws.
                    actualPaint.setTextScaleX(widthScale);
                    canvas.drawText(text, 0, 0, actualPaint);
                    actualPaint.setTextScaleX(1);
                } else {
                    canvas.drawText(text, 0, 0, actualPaint);
                }
            }

            canvas.restore();
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        /**
         * @param syllable the {@link Syllable} to render
         * @param canvas the canvas to draw on
         */
        @Override
        public void draw(Object syllable, Canvas canvas) {
            Syllable resolved = (Syllable) syllable;

            drawSyllable(resolved, canvas);
        }

        @Override
        public int layout(int totalWidth) {
            // Size is chosen so the type's prefix text spans 95% of the row: e.g. width 100 gives
            // a start size of 25, and a 50 px prefix leads to 25 * 95 / 50 = 47.5.
            this.width = totalWidth;
            final FontMetrics fontMetrics;
            float size = totalWidth;
            float initialTextSize = size / 4;
            paint.setTextSize(initialTextSize);

            // scale so that the prefix text fills 95% of the width
            final float textSize = initialTextSize * 0.95f * size / paint.measureText(renderMode.getPrefix());
            paint.setTextSize(textSize);
            if (tonePaints != null) {
                for (TextPaint tonePaint : tonePaints) {
                    tonePaint.setTextSize(textSize);
                }
            }

            fontMetrics = paint.getFontMetrics();
            // Centered horizontally with the baseline one ascent below the row top.
            origin.set(Math.round(size / 2), (int) -fontMetrics.ascent);

            // The height includes leading, giving space between this row and a following row of
            // other readings.
            this.height = (int) (fontMetrics.descent - fontMetrics.ascent + fontMetrics.leading);

            return height;
        }

        public void drawSyllable(Syllable syllable, Canvas canvas) {
            if (debugPaint != null) {
                canvas.drawRect(0, 0, width - 1, height - 1, debugPaint);
            }

            // Without tone colors toText builds the text; with them, renderRaw for this type does,
            // and unknown syllables become empty.
            String text = tonePaints == null ? PhoneticUtils
                    .toText(syllable, renderMode) :
                        (syllable instanceof UnknownSyllable ? "" :  syllable.renderRaw(renderMode));

            drawText(text, syllable.getNumber(), canvas);
        }

    }

    /**
     * Shared paint setup for phonetic renderers: typeface, alignment, theme color, optional tone
     * paints and the line-to-size ratio.
     */
    private abstract class RenderTextBase {
        /** The point to draw text at */
        protected Point origin = new Point();

        protected final TextPaint paint = new TextPaint();

        /**
         * Indexed by tone number, with slot 0 also colored from phoneticTones; null when phonetics
         * are not colored.
         */
        protected TextPaint[] tonePaints;

        /*
         * Ratio between the line height of the paint and its text size.
         */
        protected final float sizeRatio;

        public RenderTextBase(Typeface typeface, Align align) {
            if (typeface == null) {
                // Without a typeface for the phonetic type the default bold typeface is used; a
                // given typeface is made bold artificially.
                this.paint.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                this.paint.setTypeface(typeface);

                this.paint.setFakeBoldText(true);
            }
            // Size 20 is only a reference for measuring sizeRatio; layout sets the real size.
            this.paint.setTextSize(20);
            this.paint.setTextAlign(align);
            this.paint.setAntiAlias(true);

            this.paint.setColor(UiViewUtils.getPrimaryTextColor(themedContext));

            if (phoneticTones == null) {
                this.tonePaints = null;
            } else {
                // Tone paints copy the base paint after the typeface and size are set, so only the
                // color differs.
                this.tonePaints = new TextPaint[maxToneIndex + 1];

                for (int i = 0; i < tonePaints.length; i++) {
                    TextPaint tonePaint = new TextPaint(paint);
                    tonePaint.setColor(phoneticTones.getColor(i));
                    tonePaints[i] = tonePaint;
                }
            }

            FontMetrics metrics = paint.getFontMetrics();
            // Line height including leading per unit of text size, e.g. 24 px at size 20 gives
            // 1.2.
            this.sizeRatio = (metrics.descent - metrics.ascent + metrics.leading) / 20.0f;
        }

        /**
         * The argument differs per subclass: row width for pinyin and other readings, column
         * height for zhuyin; the return value is the row height or column width.
         */
        public abstract int layout(int width);
    }

}
