/*
 * Guesses the separator and column layout of a delimited word list and returns a row parser set up
 * for it, or null. createParser reads sample lines and splits each one with all four candidate
 * separators. For each separator, a ColumnStats object has its ColumnCounts record, through score,
 * what kind of content each column holds. The separator whose stats gathered the most matching
 * rows wins. bestColumn and bestColumnExcluding then choose the headword, phonetic and meaning
 * columns from those tallies. The result is a DetectedRows holding the separator, a ScriptSplitter
 * for the headword, the phonetic column with its lookup, and the meaning column.
 */
package app.export;

import cantonese.RomanizationType;
import app.core.ChineseText;
import app.core.Dictionary;
import app.core.DictionarySource;
import app.mandarin.PinyinSystem;
import app.phonetic.Pinyin;

import android.text.TextUtils;
import android.util.Pair;

import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser strategy for tables whose separator and column layout are not known
 * in advance.
 *
 * Detection is heuristic: up to 100 non-blank, non-comment lines are sampled,
 * each cell is classified for every candidate separator (combined headword,
 * simple headword, raw phonetic, tone-marked pinyin, other characters), and
 * the separator with the most matching rows wins. The per-column tallies then
 * pick the headword, phonetic and meaning columns.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class ColumnDetectingLoader extends CharacterVariantParser {

    final static private String TAG = "e";

    /**
     * Candidate column separators, given as split patterns.
     */
    enum Separator {
        /**
         * Each string is handed to TextUtils.split as a regular expression, which is why the pipe
         * is escaped; an unescaped "|" would be an empty alternation.
         */
        TAB("\t"), PIPE("\\|"), COMMA(","), SEMICOLON(";");

        final String regex;

        Separator(String regex) {
            this.regex = regex;
        }
    }

    /**
     * Kinds of cell content tallied per column.
     */
    private enum ColumnRole {
        /**
         * Each ColumnCounts keeps one counter per constant; CHARS grows by the code point length
         * of a cell, the others by one per cell.
         */
        COMBINED_HANZI, SIMPLE_HANZI, RAW_PHONETIC, PINYIN_TONEMARKED,
        CHARS
    }
    
    // Splitter used when no combined column exists: it writes the normalized headword from
    // hanziCol into slot 0 and, when cols is given, the normalized cell at cols.first into slot 1.
    // It returns false, rejecting the row, when hanziCol lies beyond the row or its headword is
    // blank; a short row only leaves slot 1 null.
    private static boolean assignSyllables(int hanziCol,
                Pair<Integer, Integer> cols, String[] row,
            String[] hanziGroups) {
        final String hanziGroup = hanziCol < row.length ? normalizeHeadword(row[hanziCol]) : null;
        if (TextHelper.isBlank(hanziGroup)) return false;
        hanziGroups[0] = hanziGroup;
        // The caller passes the loader's shared scripts array, so slot 1 is cleared to keep the
        // previous row's value from remaining.
        hanziGroups[1] = null;
        if (null != cols)
            hanziGroups[1] = cols.first < row.length ? normalizeHeadword(row[cols.first]) : null;
        return true;
    }

    @Override
    public ParserSettings createParser(BufferedReader reader, AppContext appCtx)
                throws IOException {
        final Language lang = appCtx.getDefaultLang();
        // Without a DictionarySource for the default language no parser can be built.
        final DictionarySource source = (DictionarySource) appCtx.findLangContext(lang);
        if (source == null) {
            AppLog.w(TAG, "lang code not supported by app: " + lang);
            return null;
        }
        final Map<Enum, AtomicInteger> phoneticCounts = new HashMap<>();
        // Insertion order follows Separator, and replacing best needs a strictly greater
        // matchCount, so on a tie within one line the earlier separator (tab, then pipe, comma,
        // semicolon) stays best.
        final Map<Separator, ColumnStats> statsBySep = new LinkedHashMap<>();
        for (Separator sep : Separator.values()) {
            // null marks a separator that has not yet split any line into at least two cells.
            statsBySep.put(sep, null);
        }
        final Enum[] possibleRoles;
        if (lang == Language.YUE)
            possibleRoles = RomanizationType.values();
        else
            possibleRoles = PinyinSystem.values();
        for (Enum role : possibleRoles)
            phoneticCounts.put(role, new AtomicInteger(0));
        /**
         * Sample lines to pick the separator whose columns match the most
         * rows, tallying cell kinds per column on the way.
         */
        ColumnStats best = null;
        Separator bestSep = null;
        String line;
        final int MAX_SAMPLE_LINES = 100;
        int sampled = 0;
        sample: while (true) {
            line = reader.readLine();
            if (null == line) break;
            // Blank lines and lines starting with "//" are not counted toward the 100-line limit.
            if (TextHelper.isBlank(line) || line.startsWith("//")) continue;
            ++sampled;
            for (Map.Entry<Separator, ColumnStats> e
                     : statsBySep.entrySet()) {
                final Separator sep = e.getKey();
                final String[] items = TextUtils.split(line, sep.regex);
                // Too few cells means this separator does not occur in the line; only this
                // separator skips it.
                if (items.length < 2) continue;
                /**
                 * A first or wider row starts fresh stats for this separator.
                 */
                ColumnStats st = e.getValue();
                // A wider row discards earlier tallies: a 3-cell row followed by a 4-cell row
                // leaves 4-column stats with rowCount 1.
                if (st == null || items.length > st.columns.length) {
                    st = new ColumnStats(items.length);
                    e.setValue(st);
                /**
                 * Ignore if this line doesn't match number of columns
                 */
                } else if (items.length != st.columns.length)
                    continue;
                else st.rowCount++;
                // A row matches when any cell scores above zero, which score does only for
                // combined or simple headword cells; phonetic or meaning cells alone never make a
                // row match.
                boolean isMatched = false;
                for (int i = 0; i < items.length; ++i) {
                    ColumnCounts counts = st.columns[i];
                    if (counts == null) {
                        counts = new ColumnCounts();
                        st.columns[i] = counts;
                    }
                    final int itemScore = counts.score(items[i], lang);
                    if (itemScore > 0) isMatched = true;
                }
                if (isMatched) ++st.matchCount;
                // Checked after each separator, so best can move to another separator's stats
                // partway through sampling.
                if (best == null || st.matchCount > best.matchCount) {
                    best = st;
                    bestSep = sep;
                }
            }
            /**
             * Stop if we got enough matched lines
             */
            if (null != best && best.matchCount >= 10 &&
                    best.matchCount * 2 >= best.rowCount) {
                // This early exit needs 10 matched rows that are at least half of best's rows; 10
                // matches over 20 rows stop sampling, 10 over 21 do not.
                break sample;
            }
            // Otherwise sampling ends after 100 counted lines or at end of input.
            if (sampled >= MAX_SAMPLE_LINES) {
                break sample;
            }
        }
        /**
         * Give up unless at least half of the rows with the chosen column
         * count matched.
         */
        if (null == best) return null;
        // For example, 6 matches over 13 rows gives 12 < 13, so detection fails.
        if (best.matchCount * 2 < best.rowCount) return null;

        // The divisor counts every sampled line, including ones this separator skipped or that had
        // another width; 40 matches over 50 lines give 0.8.
        final float score = (float) best.matchCount / sampled;
        /**
         * Pick the headword column: a combined bracketed column first, else
         * the best simple-hanzi column.
         */
        ScriptSplitter splitter;
        final Pair<Integer, Integer> optCombined = bestColumn(best,
                    ColumnRole.COMBINED_HANZI);
        if (optCombined != null) {
            final int combinedCol = optCombined.first;
            final ColumnCounts cnts = best.columns[combinedCol];
            final int simpCount = cnts.count(ColumnRole.SIMPLE_HANZI);
            // The combined column is kept when its combined cells plus its simple-hanzi cells
            // reach half the matched rows: 8 combined and 3 simple against 20 matches gives 22 ≥
            // 20.
            final int simpColCount = optCombined.second + simpCount;
            if (simpColCount * 2 >= best.matchCount)
                splitter = new PairSplitter(combinedCol, false);
            else
                splitter = null;
        } else splitter = null;
        if (null == splitter) {
            // No combined hanzi column
            final ColumnRole simpRole = ColumnRole.SIMPLE_HANZI;
            final Pair<Integer, Integer> optSimp = bestColumn(best,
                        simpRole);
            if (optSimp != null) {
                final int simpCol = optSimp.first;
                // tmCols is the column other than simpCol with the most simple-hanzi cells;
                // assignSyllables puts its content in slot 1.
                final Pair<Integer, Integer> tmCols = bestColumnExcluding(best, simpRole, simpCol);
                // The simple column is accepted only when its simple-hanzi cells reach half the
                // matched rows.
                if (optSimp.second * 2 >= best.matchCount)
                    splitter = (line2, arg) -> assignSyllables(
                                simpCol, tmCols, line2, arg);
            }
            // Without a headword column no row can be parsed, so detection fails.
            if (null == splitter) return null;
        }
        final Pair<Integer, Integer> optRaw = bestColumn(best,
                    ColumnRole.RAW_PHONETIC);
        final Pair<Integer, Integer> optToneMarked = bestColumn(best,
                    ColumnRole.PINYIN_TONEMARKED);
        final ExampleLookup lookup;
        final int phoneticCol;
        // Tone-marked pinyin wins only with a strictly higher count; a tie goes to the raw
        // phonetic column.
        if (optToneMarked != null && (optRaw == null ||
                    optToneMarked.second > optRaw.second)) {
            // The chosen phonetic column must cover half of all sampled lines; 20 tone-marked
            // cells over 50 lines give 40 < 50, so no phonetic column is used.
            if (optToneMarked.second * 2 < sampled) {
                AppLog.i(TAG, "looks like tone-marked pinyin but not for " +
                            "this lang: " + lang);
                lookup = null;
                phoneticCol = -1;
            } else {
                lookup = CharacterVariantParser.defaultLookup;
                phoneticCol = optToneMarked.first;
            }
        } else if (optRaw != null) {
            if (optRaw.second * 2 < sampled) {
                AppLog.i(TAG, "looks like tone-marked pinyin but not for " +
                            "this lang: " + lang);
                lookup = null;
                phoneticCol = -1;
            } else {
                // Raw phonetic is read through a converter built from the language's dictionary,
                // while tone-marked pinyin uses the default lookup.
                lookup = new ConverterLookup(
                            source.getLang());
                phoneticCol = optRaw.first;
            }
        } else {
            lookup = null;
            phoneticCol = -1;
        }
        final Pair<Integer, Integer> optChars = bestColumn(best,
                    ColumnRole.CHARS);
        // -1 means no meaning column; DetectedRows then parses no meaning.
        final int charsCol = optChars == null ? -1 : optChars.first;
        // source fills both the collection parameter and the dictionary source parameter.
        return new DetectedRows(this, source, score, bestSep, splitter,
                    source, phoneticCol, charsCol, lookup);
    }

    private static Pair<Integer, Integer> bestColumn(ColumnStats st, ColumnRole role) {
        // -1 excludes nothing, since column indices start at 0.
        return bestColumnExcluding(st, role, -1);
    }

    // Returns the index and count of the column with the highest positive count for role, skipping
    // exclude, or null if no column has one; ties keep the lower index because v must exceed
    // bestVal.
    private static Pair<Integer, Integer> bestColumnExcluding(ColumnStats st, ColumnRole role,
                int exclude) {
        int bestCol = -1;
        int bestVal = -1;
        for (int is = 0; is < st.columns.length; ++is) {
            if (is != exclude) {
                // Never null here: the row that creates the stats has exactly columns.length cells
                // and fills each slot.
                final ColumnCounts c2 = st.columns[is];
                final int v = c2.count(role);
                if (v > 0 && (bestCol < 0 || v > bestVal)) {
                    bestCol = is;
                    bestVal = v;
                }
            }
        }
        if (bestCol < 0) return null;
        return Pair.create(bestCol, bestVal);
    }

    /**
     * Tallies how many of the first rows look like each kind of cell we care
     * about. Built per-separator so we can compare column shapes without
     * mixing wrong-separator outliers into the score.
     */
    static private class ColumnStats {
        private final ColumnCounts[] columns;
        /**
         * Number of rows in which at least one cell scored for this
         * separator
         */
        private int matchCount;
        /**
         * Starts at 1 because the row that creates the stats is not counted by createParser's
         * increment branch; it counts rows whose width equals columns.length.
         */
        private int rowCount = 1;

        ColumnStats(int expectedColumns) {
            this.columns = new ColumnCounts[expectedColumns];
        }
    }
    
    static private class ColumnCounts {
        /**
         * All five roles are present from construction, so add, count and increment always find a
         * counter.
         */
        private Map<ColumnRole, AtomicInteger> counts;

        ColumnCounts() {
            counts = new HashMap<>();
            counts.put(ColumnRole.COMBINED_HANZI, new AtomicInteger(0));
            counts.put(ColumnRole.SIMPLE_HANZI, new AtomicInteger(0));
            counts.put(ColumnRole.RAW_PHONETIC, new AtomicInteger(0));
            counts.put(ColumnRole.PINYIN_TONEMARKED, new AtomicInteger(0));
            counts.put(ColumnRole.CHARS, new AtomicInteger(0));
        }

        private void add(ColumnRole role, int amount) {
            counts.get(role).addAndGet(amount);
        }

        private int count(ColumnRole role) {
            return (counts.get(role)).get();
        }

        private void increment(ColumnRole role) {
            counts.get(role).incrementAndGet();
        }
        /**
         * Classifies one cell and updates the tallies. Returns the hanzi
         * length for headword cells, otherwise 0.
         */
        int score(String field, Language lang) {
            final String trimmed = field.trim();
            // hanziLength counts every code point of the trimmed cell, hanzi or not.
            int hanziLength = TextHelper.codePointCount(trimmed);
            if (ChineseText.containsHanzi(trimmed)) {
                /** Bracketed pair of forms with equal length. */
                {
                    // Only a match whose second group is present and whose two forms have equal
                    // code point counts makes a combined cell; two 2-character forms return 2.
                    final Matcher tm = bracketPattern.matcher(trimmed);
                    if (tm.matches() && tm.group(2) != null) {
                        final String tmp1 = tm.group(1);
                        final String lft = tmp1;
                        final String rgt = tm.group(2);
                        final int lftLen = TextHelper.codePointCount(lft);
                        final int rgtLen = TextHelper.codePointCount(rgt);
                        if (lftLen == rgtLen) {
                            increment(ColumnRole.COMBINED_HANZI);
                            return lftLen;
                        }
                    }
                }
                /**
                 * Mostly hanzi: a single-form headword.
                 */
                final String tmpArr = ChineseText.replaceNonHanzi(trimmed, "");
                // With non-hanzi removed, 3 hanzi in a 5-code-point cell give 6 ≥ 5 and count as a
                // simple headword; 2 of 5 give 4 < 5 and fall through to CHARS.
                final int simpRowLength = TextHelper.codePointCount(tmpArr);
                if (simpRowLength * 2 >= hanziLength) {
                    increment(ColumnRole.SIMPLE_HANZI);
                    return simpRowLength;
                }
            /** No hanzi, might be a phonetic column. */
            } else {
                final Pattern usePattern;
                if (lang == Language.YUE) {
                    // Cantonese cells are matched against toneNumberPattern, all other languages
                    // against pinyinPattern.
                    usePattern = toneNumberPattern;
                } else {
                    usePattern = pinyinPattern;
                }
                final Matcher pm = usePattern.matcher(trimmed);
                if (pm.matches()) {
                    if (lang.isChineseVariant())
                        /**
                         * Only counted when the language's dictionary knows
                         * the phrase.
                         */
                        if (((Dictionary) lang.getFileInfo()).isKnownPhrase(trimmed))
                            increment(ColumnRole.RAW_PHONETIC);
                    // A cell matching the pattern returns here whether or not it was tallied, so
                    // it never reaches CHARS.
                    return 0;
                }
                if (lang == Language.CMN) {
                    // Only Mandarin cells are tested for tone marks.
                    final int toneMarked = Pinyin.countToneMarks(trimmed);
                    /**
                     * Enough tone marks for the length of the cell.
                     */
                    if (toneMarked * (PinyinSystem.PINYIN_MARKED.getSuffix().length() + 1) - 1 >= hanziLength) {
                        increment(ColumnRole.PINYIN_TONEMARKED);
                        return 0;
                    }
                }
            }
            // Every remaining cell, including hanzi cells that were neither combined nor mostly
            // hanzi, adds its whole length, so the meaning column is the one with the most text
            // rather than the most cells.
            add(ColumnRole.CHARS, hanziLength);
            return 0;
        }
    }
}
