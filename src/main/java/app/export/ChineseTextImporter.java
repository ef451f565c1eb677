/*
 * Detects whether a text file is a list of Chinese headwords and, if so, builds a line parser for
 * it. createParser reads lines and tries three headword patterns on each: two runs separated by
 * whitespace, a run followed by a bracketed run, or a single run. For each pattern it counts how
 * often a tone-marked chunk, a numbered romanization and a gloss follow the headword. Those counts
 * choose the pattern, the phonetic type and whether glosses are imported, and all three are fixed
 * into a ChineseLineParser. Its parseEntry repeats the same steps on each line and falls back to a
 * dictionary lookup for unresolved words or missing meanings.
 */
package app.export;

import android.util.Pair;

import cantonese.RomanizationType;
import app.core.ChineseText;
import app.core.DictionarySource;
import app.dict.entry.Entry;
import app.dict.entry.Meaning;
import app.dict.hanzi.WordEntry;
import app.mandarin.PinyinSystem;
import app.phonetic.PhoneticType;
import app.phonetic.PhoneticUtils;
import app.phonetic.SizedSequence;
import app.phonetic.SyllableSequence;
import app.dict.words.Word;
import app.dict.words.WordItem;
import app.dict.words.WordOps;

import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.Language;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.lannora.dictroid.util.TextHelper.codePointCount;
import static com.lannora.dictroid.util.TextHelper.containsDigit;
import static com.lannora.dictroid.util.TextHelper.containsLetter;
import static com.lannora.dictroid.util.TextHelper.isBlank;

class ChineseTextImporter extends CharacterVariantParser {

    private static final String logTag = "G";

    /**
     * The first group is a run of characters from the CJK Unicode blocks, the private-use area and
     * a few listed code points; whitespace and then a second such run form the secondary headword.
     */
    private static final Pattern pairPattern = Pattern.compile(
            "([\\p{InCJK_COMPATIBILITY}\\p{InCJK_COMPATIBILITY_FORMS}\\p{InCJK_COMPATIBILITY_IDEOGRAPHS}\\p{InCJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT}\\p{InCJK_RADICALS_SUPPLEMENT}\\p{InCJK_SYMBOLS_AND_PUNCTUATION}\\p{InCJK_UNIFIED_IDEOGRAPHS}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_A}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_B}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_C}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_D}\\p{InPRIVATE_USE_AREA}\ud869\udf00-\ud86e\udc1f\u3007]+)\\s+([\\p{InCJK_COMPATIBILITY}\\p{InCJK_COMPATIBILITY_FORMS}\\p{InCJK_COMPATIBILITY_IDEOGRAPHS}\\p{InCJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT}\\p{InCJK_RADICALS_SUPPLEMENT}\\p{InCJK_SYMBOLS_AND_PUNCTUATION}\\p{InCJK_UNIFIED_IDEOGRAPHS}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_A}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_B}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_C}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_D}\\p{InPRIVATE_USE_AREA}\ud869\udf00-\ud86e\udc1f\u3007]+)");

    /**
     * Uses the same character set, but the secondary headword sits in square brackets, with
     * optional whitespace before the bracket.
     */
    private static final Pattern bracketPattern2 = Pattern.compile(
            "([\\p{InCJK_COMPATIBILITY}\\p{InCJK_COMPATIBILITY_FORMS}\\p{InCJK_COMPATIBILITY_IDEOGRAPHS}\\p{InCJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT}\\p{InCJK_RADICALS_SUPPLEMENT}\\p{InCJK_SYMBOLS_AND_PUNCTUATION}\\p{InCJK_UNIFIED_IDEOGRAPHS}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_A}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_B}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_C}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_D}\\p{InPRIVATE_USE_AREA}\ud869\udf00-\ud86e\udc1f\u3007]+)\\s*\\[([\\p{InCJK_COMPATIBILITY}\\p{InCJK_COMPATIBILITY_FORMS}\\p{InCJK_COMPATIBILITY_IDEOGRAPHS}\\p{InCJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT}\\p{InCJK_RADICALS_SUPPLEMENT}\\p{InCJK_SYMBOLS_AND_PUNCTUATION}\\p{InCJK_UNIFIED_IDEOGRAPHS}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_A}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_B}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_C}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_D}\\p{InPRIVATE_USE_AREA}\ud869\udf00-\ud86e\udc1f\u3007]+)\\]");

    /**
     * A single run with no secondary form, so any line containing a run from these blocks matches
     * it.
     */
    private static final Pattern singlePattern = Pattern.compile(
            "([\\p{InCJK_COMPATIBILITY}\\p{InCJK_COMPATIBILITY_FORMS}\\p{InCJK_COMPATIBILITY_IDEOGRAPHS}\\p{InCJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT}\\p{InCJK_RADICALS_SUPPLEMENT}\\p{InCJK_SYMBOLS_AND_PUNCTUATION}\\p{InCJK_UNIFIED_IDEOGRAPHS}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_A}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_B}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_C}\\p{InCJK_UNIFIED_IDEOGRAPHS_EXTENSION_D}\\p{InPRIVATE_USE_AREA}\ud869\udf00-\ud86e\udc1f\u3007]+)");

    /** a pipe, tab, semicolon or a run of at least 2 whitespace characters marks a boundary */
    private static final Pattern separatorPattern = Pattern.compile("[\\|\t;]|\\s{2,}");

    /**
     * Per-pattern counts from the analysis pass. matches counts lines the pattern accepted.
     * segmentedCount counts Mandarin lines whose tone-marked chunk resolves to exactly one
     * syllable per hanzi. romanizedCount counts lines where the phonetic pattern's text parses
     * into syllables. glossCount counts lines with more than five code points left over.
     */
    private static class PatternStats {
        private int matches, segmentedCount, romanizedCount, glossCount;
    }

    /**
     * Split off the first separated chunk having at least desiredLength code points,
     * returning it together with the text after its separator
     */
    private static Pair splitHeadword(String line, int desiredLength) {
        // Chunks shorter than desiredLength are dropped and the search resumes after their
        // separator. Text after the last separator is never returned as the chunk, so null means
        // no separator followed a long enough chunk. Example: "a|nǐ hǎo|hello" with desiredLength
        // 4 skips "a" and returns ("nǐ hǎo", "hello"); a single space is not a separator.
        Matcher matcher = separatorPattern.matcher(line);
        int prevIdx = 0;
        while (matcher.find()) {
            String entry = line.substring(prevIdx, matcher.start()).trim();
            // Counts every code point of the chunk, letters and spaces included, not only hanzi.
            int numChinese = codePointCount(entry);
            if (numChinese >= desiredLength) {
                line = line.substring(matcher.end()).trim();
                return Pair.create(entry, line);
            } else {
                prevIdx = matcher.end();
            }
        }
        return null;
    }

    @Override
    public ParserSettings createParser(BufferedReader reader, AppContext context) throws IOException {
        // The importer works in the context's default language; without a matching
        // DictionarySource there is no syllable parser or lookup, so the file is declined.
        Language lang = context.getDefaultLang();
        DictionarySource callback = (DictionarySource) context.findLangContext(lang);
        if (callback == null) {
            AppLog.warning(logTag, "lang code not supported by app: " + lang);
            return null;
        }
        // LinkedHashMap keeps insertion order, so when several patterns accept a line, the first
        // one in this order decides the line's class.
        Map<Pattern, PatternStats> patternStatsMap = new LinkedHashMap<>();
        patternStatsMap.put(pairPattern, new PatternStats());
        patternStatsMap.put(bracketPattern2, new PatternStats());
        patternStatsMap.put(singlePattern, new PatternStats());
        // don't stop analyzing when line is not matched.

        Pattern phonPattern = (lang == Language.YUE) ? toneNumberPattern: pinyinPattern;

        // A line is unmatched when it has no hanzi or no pattern accepts it. It is matching when
        // the pair or bracket pattern comes first, and partially matching when only the single
        // pattern does.
        int unmatchedLines = 0;
        int matchingLines = 0, partiallyMatchingLines = 0;
        // analyze until at least 50 lines have been classified
        while (true) {
            String line = reader.readLine();
            if (line == null) break;
            if (isBlank(line)) continue;
            // Without this step a byte-order mark would sit in front of the comment marker or the
            // first headword.
            if (line.startsWith("\uFEFF")) line = line.substring(1);
            if (line.startsWith("//")) continue;
            if (!ChineseText.containsHanzi(line)) {
                unmatchedLines += 1;
                continue;
            }
            Pattern matchedPattern = null;
            // Every pattern is tried on every line so that all three sets of counts stay
            // comparable; the continue below skips only the current pattern.
            for (Map.Entry<Pattern, PatternStats> entry : patternStatsMap.entrySet()) {
                Pattern pattern = entry.getKey();
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    // sanity check on number of characters match
                    final PatternStats patternStats = entry.getValue();
                    String primary = normalizeHeadword(matcher.group(1));
                    int numChinese = codePointCount(primary);
                    if (matcher.groupCount() > 1) {
                        String secondary = normalizeHeadword(matcher.group(2));
                        // A secondary form must have the same code point count as the primary, for
                        // example two characters on each side; otherwise this pattern is not
                        // counted for the line.
                        if (!isBlank(secondary) && codePointCount(secondary) != numChinese) {
                            AppLog.info(logTag, "primary/secondary syllable count mismatch");
                            continue;
                        }
                    }
                    // Only the first pattern in map order that passes the count check decides the
                    // line's class.
                    if (matchedPattern == null) matchedPattern = pattern;
                    patternStats.matches += 1;
                    String remainder = line.substring(matcher.end()).trim();

                    // Tone-marked romanization is probed only for Mandarin. It is expected as a
                    // separated chunk of at least as many code points as the headword, with
                    // letters and no digits, which tells it apart from numbered romanization.
                    if (lang == Language.CMN) {
                        Pair result = splitHeadword(remainder, numChinese);
                        if (result != null) {
                            String chunk = (String) result.first;
                            if (containsLetter(chunk) && !containsDigit(chunk)) {
                                remainder = (String) result.second;
                                // The chunk is removed from remainder even if the lookup fails; it
                                // counts as a hit only when the syllable count equals the hanzi
                                // count.
                                SyllableSequence phonetic = defaultLookup.lookupExample(chunk, primary);
                                if (phonetic != null) {
                                    int phoneticCount = phonetic.length();
                                    if (phoneticCount == numChinese) {
                                        patternStats.segmentedCount += 1;
                                    }
                                }
                            }
                        }
                    }
                    // test to see existence of romanized word
                    Matcher matcher1 = phonPattern.matcher(remainder);
                    // The phonetic match is removed from remainder. It counts as romanized when
                    // parseSyllables, given the expected syllable count, returns a sequence.
                    if (matcher1.find()) {
                        String phonetcStr = matcher1.group().trim();
                        if (!isBlank(phonetcStr)) {
                            remainder = remainder.substring(matcher1.end()).trim();
                            SyllableSequence phonetic = callback.getLang().parseSyllables(phonetcStr, numChinese);
                            if (phonetic != null) {
                                patternStats.romanizedCount += 1;
                            }
                        }
                    }

                    // Whatever is left after the headword and romanization counts as a gloss only
                    // when it is longer than five code points.
                    final int glossMinLength = 5;
                    if (codePointCount(remainder) > glossMinLength) {
                        patternStats.glossCount += 1;
                    }
                }
            }
            if (matchedPattern == null) {
                unmatchedLines += 1;
                continue;
            }
            // When singlePattern came first, no secondary form was found, so the line counts for
            // only half in the confidence.
            if (matchedPattern == singlePattern) {
                partiallyMatchingLines += 1;
            } else {
                matchingLines += 1;
            }
            // Blank and comment lines are not counted toward the 50.
            if (unmatchedLines + matchingLines + partiallyMatchingLines >= 50) break;
        }

        // Declines the file when more than a fifth of the classified lines are unmatched. With 50
        // lines, 10 unmatched gives 50 > 50, which is false, so analysis goes on; 11 unmatched
        // gives 55 > 50 and returns null.
        if (unmatchedLines * 5 > (matchingLines + partiallyMatchingLines + unmatchedLines)) return null;

        // Partial lines weigh half, using integer division: 40 matching, 6 partial and 4 unmatched
        // give (40 + 3) / 50 = 0.86.
        float confidence = (matchingLines * 1f + partiallyMatchingLines / 2)
                / (matchingLines + partiallyMatchingLines + unmatchedLines);
        final Pattern pattern;
        final int primaryMatches = patternStatsMap.get(pairPattern).matches;
        final int looseMatches = patternStatsMap.get(bracketPattern2).matches;
        final int unpairedMatches = patternStatsMap.get(singlePattern).matches;
        // Pairs win when they match at least 90% as often as the single pattern, e.g. 45 pair
        // matches against 50 single ones. Otherwise the bracket form wins when it reaches a tenth
        // of the single count, e.g. 5 of 50.
        if (primaryMatches >= 0.9 * unpairedMatches) {
            AppLog.info(logTag, "Hanzi: primary+secondary");
            pattern = pairPattern;
        } else if (looseMatches * 10 >= unpairedMatches) {
            AppLog.info(logTag, "Hanzi: combined");
            pattern = bracketPattern2;
        } else {
            AppLog.info(logTag, "Hanzi: primary only");
            pattern = singlePattern;
        }
        PatternStats patternStats = patternStatsMap.get(pattern);
        // The chosen pattern must match more lines than were left unmatched, or the file is
        // declined.
        if (patternStats.matches <= unmatchedLines) return null;

        PhoneticType phoneticType;
        // Tone-marked pinyin needs hits on at least half the matched lines and more hits than
        // numbered romanization; numbered romanization needs half the matches. Otherwise
        // phoneticType stays null and no romanization is parsed later. Segmented hits come only
        // from Mandarin lines.
        if (patternStats.segmentedCount * 2 >= patternStats.matches &&
                patternStats.segmentedCount > patternStats.romanizedCount) {
            phoneticType = PinyinSystem.PINYIN_MARKED;
        } else if (patternStats.romanizedCount * 2 >= patternStats.matches) {
            phoneticType = (lang == Language.YUE) ? RomanizationType.JYUTPING_NUMBERED : PinyinSystem.PINYIN_NUMBERED;
        } else {
            phoneticType = null;
        }
        AppLog.info(logTag, "phoneticType: " + phoneticType);
        // Glosses are imported when at least half the matched lines had more than five code points
        // left over, e.g. 25 of 50.
        boolean glossIncluded = patternStats.glossCount * 2 >= patternStats.matches;
        AppLog.info(logTag, "meaning included: " + glossIncluded);

        return new ChineseLineParser(confidence,
                callback, pattern, phoneticType, glossIncluded);
    }

    /**
     * Applies the settings chosen by createParser to one line at a time; parseEntry returns null
     * for any line that does not yield a word.
     */
    private class ChineseLineParser extends CategorizedLineParser {
        private final Pattern pattern;
        private final PhoneticType phoneticType;
        private final boolean includeMeaning;

        @Override
        ParseResult parseEntry(String line) {

            // Uses find rather than a full match, so text before the headword is skipped;
            // everything after matcher.end() is treated as romanization and gloss.
            Matcher matcher = pattern.matcher(line);
            if (!matcher.find()) return null;
            String primary = normalizeHeadword(matcher.group(1));
            if (!ChineseText.containsHanzi(primary)) return null;
            int numHanzi = codePointCount(primary);
            String secondary = null;
            if (matcher.groupCount() > 1) {
                secondary = normalizeHeadword(matcher.group(2));
                // Unlike the analysis pass, a secondary form with a different count is dropped
                // here instead of the pattern being rejected.
                if (!isBlank(secondary) && codePointCount(secondary) != numHanzi) {
                    AppLog.info(logTag,"primary/secondary syllable count mismatch");
                    secondary = null;
                }
            }
            // pickPrimary uses both headwords to decide which is the hanzi form and which the
            // simplified form passed to wordFromStrings.
            Pair<String, String> result = pickPrimary(primary, secondary, getCallback());
            String hanzi = result.first;
            String simplified = result.second;
            String unparsed = line.substring(matcher.end()).trim();
            Language lang = getCallback().getLanguage();
            Pattern phonPattern = (lang == Language.YUE) ? toneNumberPattern: pinyinPattern;
            final SyllableSequence seq;
            // If phonetic-marked, then parse to get sequence
            // If phonetic system known then parse the numbered romanization
            // otherwise, treat rest of text as gloss
            if (phoneticType == PinyinSystem.PINYIN_MARKED) {
                // The separated chunk is removed from unparsed whenever one is found, even when
                // its lookup fails or gives a different syllable count, so it never ends up in the
                // gloss.
                Pair parseResult2 = splitHeadword(unparsed, numHanzi);
                if (parseResult2 != null) {
                    unparsed = (String) parseResult2.second;
                    SyllableSequence phonetic = defaultLookup.lookupExample((String) parseResult2.first, primary);
                    if (phonetic != null) {
                        int phoneticCount = phonetic.length();
                        if (phoneticCount == numHanzi) {
                            seq = phonetic;
                        } else {
                            seq = null;
                        }
                    } else {
                        seq = null;
                    }
                } else {
                    seq = null;
                }
            } else if (phoneticType != null) {
                Matcher pinyinMatcher = phonPattern.matcher(unparsed);
                if (pinyinMatcher.find()) {
                    String pinyinSrc = pinyinMatcher.group().trim();
                    if (isBlank(pinyinSrc)) {
                        seq = null;
                    } else {
                        SyllableSequence parsed = getCallback().getLang().parseSyllables(pinyinSrc, numHanzi);
                        unparsed = unparsed.substring(pinyinMatcher.end()).trim();
                        // The romanization text has already been removed from the gloss even when
                        // it fails to parse or has invalid syllables; in that case the word is
                        // built without a phonetic sequence.
                        if (parsed == null || !PhoneticUtils.allValid(parsed)) {
                            seq = null;
                        } else {
                            seq = parsed;
                        }
                    }
                } else {
                    seq = null;
                }
            } else {
                seq = null;
            }

            Word word = WordOps.wordFromStrings(hanzi, simplified, seq, lang);

            // Fully resolved means hanzi, variant and phonetic were all found; only then is the
            // word built from the file kept as it is.
            boolean lookupSuccess = word.isHanziResolved() && word.isVariantResolved() && word.isPhoneticResolved();
            Meaning meaning;
            if (includeMeaning) {
                meaning = Meaning.parse(unparsed, "IMP");
            } else {
                meaning = null;
            }

            // look up the word unless it is fully resolved and a meaning was imported
            Meaning lookupMeaning = null;
            if (!lookupSuccess || meaning == null) {
                Entry entry = new WordEntry(word, getCallback()).resolveMatch();
                // if word is unresolved, check results from lookup
                if (!lookupSuccess) {
                    // If the lookup yields no word here, the null check below drops the line.
                    word = WordOps.firstSimpleWord((WordItem) entry.getWord());
                }
                lookupMeaning = entry.getMeaning();
            }
            if (word == null) return null;
            // ParseResult carries both the imported meaning and the looked-up one, and either can
            // be null.
            return new ParseResult(word, meaning, lookupMeaning);
        }

        @Override
        public DictionarySource getCallback() {
            // Narrows the base callback to the DictionarySource passed to the constructor, which
            // parseEntry uses for syllable parsing, pickPrimary and lookups.
            return (DictionarySource) super.getCallback();
        }

        private ChineseLineParser(float confidence,
                                  DictionarySource callback,
                                  Pattern pattern, PhoneticType phoneticType,
                                  boolean includeMeaning) {
            super(callback, confidence);
            this.pattern = pattern;
            this.phoneticType = phoneticType;
            this.includeMeaning = includeMeaning;
        }
    }
}
