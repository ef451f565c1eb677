package app.export;

import app.core.ChineseText;
import app.core.Dictionary;
import app.core.DictionarySource;
import app.phonetic.Pinyin;
import app.phonetic.Syllable;
import app.phonetic.SyllableSequence;

import android.text.TextUtils;

import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

/**
 * Parser strategy for tab-separated rows of two to four columns: a headword
 * (optionally holding a second form in brackets), its phonetic and an
 * optional meaning. The headword order and the phonetic lookup are settled
 * by sampling the file before the rows are parsed.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class SyllableColumnLoader extends CharacterVariantParser {

    static final String TAG = "c";

    @Override
    public CharacterVariantParser.ParserSettings createParser(BufferedReader reader, AppContext
                appCtx) throws IOException {
        final Language lang = appCtx.getDefaultLang();
        final DictionarySource source = (DictionarySource) appCtx.findLangContext(lang);
        if (source == null) {
            AppLog.w(TAG, "lang code not supported by app: " + lang);
            return null;
        }
        final Dictionary dict = source.getLang();
        // Kept in a field so that this same converter instance can also be chosen below as the
        // lookup for the whole file.
        this.fallbackStrategy = new CharacterVariantParser.ConverterLookup(dict);
        /**
         * Incremented when a row's headword order check returns true,
         * decremented when it returns false.
         */
        final AtomicInteger orderBalance = new AtomicInteger(0);
        /**
         * Decremented for rows read with the default (tone-mark) lookup,
         * incremented for rows read with the converter.
         */
        final AtomicInteger hasToneCount = new AtomicInteger(0);

        String line;
        boolean mixedOrder = false;
        int validRows = 0;
        int missingRows = 0;
        joint_loop:
        while (true) {
            line = reader.readLine();
            if (null == line) break;
            if (TextHelper.isBlank(line)) continue;
            // The byte-order mark is stripped before the comment check and the split, so a first
            // line starting with "//" is still skipped and the first cell carries no extra
            // character.
            if (line.startsWith("\uFEFF")) line = line.substring(1);
            if (line.startsWith("//")) continue;
            final String[] entryArr = TextUtils.split(line, "\t");
            // A single row outside two to four columns, or with no hanzi in its headword, makes
            // this strategy decline the whole file.
            if (entryArr.length < 2 || entryArr.length > 4) {
                return null;
            }
            String startHanzi = normalizeHeadword(entryArr[0]);
            if (!ChineseText.containsHanzi(startHanzi)) {
                AppLog.i(TAG, "hanzi does not contain any hanzi characters: " +
                            startHanzi);
                return null;
            }
            /**
             * A bracketed headword is split into its two forms, which must
             * have the same length.
             */
            String tmpTrad = null;
            if (startHanzi.contains("[")) {
                Matcher bracketed = bracketPattern.matcher(startHanzi);
                if (bracketed.matches()) {
                    startHanzi = normalizeHeadword(bracketed.group(1));
                    tmpTrad = normalizeHeadword(bracketed.group(2));
                    if (null != tmpTrad) {
                        int simpLen = TextHelper.codePointCount(startHanzi);
                        int tradLen = TextHelper.codePointCount(tmpTrad);
                        if (simpLen != tradLen) {
                            AppLog.i(TAG, "simp and trad do not have same " +
                                        "number of syllables: " + line);
                            return null;
                        }
                    }
                }
            }
            String phonetic = entryArr[1];
            // Rows with a blank phonetic are skipped before counting, so they count toward neither
            // the ten-row minimum nor the score.
            if (TextHelper.isBlank(phonetic)) {
                continue;
            }
            /**
             * Tone-marked Mandarin goes through the default lookup,
             * anything else through the converter.
             */
            final CharacterVariantParser.ExampleLookup expInv;
            if (lang == Language.CMN && Pinyin.indexOfToneMark(phonetic) >= 0)
                expInv = CharacterVariantParser.defaultLookup;
            else
                expInv = fallbackStrategy;
            final SyllableSequence exampleSyllables = expInv.lookupExample(
                        phonetic, startHanzi);
            Boolean simpFirst = null;
            // Only rows whose syllables all pass isUnusable count as valid and vote on the lookup
            // style. Every other outcome leaves the phonetic null and counts the row as missing.
            if (null == exampleSyllables || exampleSyllables.isEmpty())
                phonetic = null;
            else if (exampleSyllables.length() !=
                        TextHelper.codePointCount(startHanzi)) {
                AppLog.i(TAG, "unexpected phonetic syllable count: " +
                            exampleSyllables);
                phonetic = null;
            }
            else if (exampleSyllables.allMatch(
                    SyllableColumnLoader::isUnusable))
                if (expInv instanceof CharacterVariantParser.DefaultLookup)
                    hasToneCount.decrementAndGet();
                else hasToneCount.incrementAndGet();
            else {
                AppLog.i(TAG, "non-standard phonetic syllable in: " +
                            exampleSyllables);
                phonetic = null;
            }
            if (null == phonetic) ++missingRows;
            else ++validRows;
            final String hanzi = startHanzi;
            // Unbracketed headwords vote through isPrimaryFirst. Bracketed pairs with different
            // forms vote through isTraditionalFirst and switch the file to pair splitting.
            // Identical forms cast no vote, and neither does a null answer.
            if (null == tmpTrad) {
                simpFirst = isPrimaryFirst(hanzi, source);
            } else if (!hanzi.equals(tmpTrad)) {
                simpFirst = isTraditionalFirst(hanzi, tmpTrad, source);
                mixedOrder = true;
            }
            if (null != simpFirst) {
                if (simpFirst)
                    orderBalance.incrementAndGet();
                else
                    orderBalance.decrementAndGet();
            }
            // Sampling stops once ten rows are counted and the order vote leads by at least two.
            // Otherwise the whole reader is consumed.
            if (validRows + missingRows >= 10 &&
                    Math.abs(orderBalance.get()) > 1) break joint_loop;
        }
        final int validLength = validRows + missingRows;
        if (validLength < 10) return null;
        // Missing rows weigh half, rounded down by integer division: 8 valid and 3 missing give (1
        // + 8) / 11 ≈ 0.82.
        final float score = (float) (
                    missingRows / 2 + validRows
                ) / validLength;
        // A tied vote counts as the first form not being primary.
        final boolean firstAndPrimaryMatch = orderBalance.get() > 0;
        final ScriptSplitter splitter;
        // One bracketed row with differing forms in the sample is enough for every row to be split
        // as a pair.
        if (mixedOrder) {
            /**
             * Bracketed headwords are split from the first column.
             */
            splitter = new CharacterVariantParser.PairSplitter(0,
                        !firstAndPrimaryMatch);
        } else {
            /**
             * Plain headwords go to one side, chosen by the order vote.
             */
            splitter = (items, hanziFields) -> assignSide(
                        firstAndPrimaryMatch, items, hanziFields);
        }
        final ExampleLookup phInv;
        /**
         * A phonetic lookup is picked only when one style covers at least
         * half of the sampled rows.
         */
        if (Math.abs(hasToneCount.get() * 2) >= validLength)
            if (hasToneCount.get() < 0)
                phInv = CharacterVariantParser.defaultLookup;
            else
                phInv = fallbackStrategy;
        else
            phInv = null;
        // The source fills both the collection argument and the dictionary argument.
        return new SyllableRows(this, source, score, splitter, phInv, source);
    }

    /**
     * True for numbered syllables and for syllables whose raw form is missing
     * or shorter than two characters.
     */
    private static boolean isUnusable(Syllable sr) {
        if (sr.isNumbered()) return true;
        final String raw = sr.getRaw();
        return raw == null || raw.length() < 2;
    }

    // This always succeeds. The headword goes to slot 0 when first is true, otherwise to slot 1,
    // and the other slot is cleared.
    private static boolean assignSide(boolean first, String[] entryArr,
                String[] hanziArr) {
        String hanziGroup = normalizeHeadword(entryArr[0]);
        if (first) { hanziArr[0] = hanziGroup; hanziArr[1] = null; }
        else { hanziArr[0] = null; hanziArr[1] = hanziGroup; }
        return true;
    }

    private ExampleLookup fallbackStrategy = null;
}
