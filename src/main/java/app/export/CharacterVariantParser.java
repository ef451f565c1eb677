/*
 * Turns text lines into ParseResult objects. Subclasses supply createParser, and the nested line
 * parsers pass each line to parseEntry and hand any result to the listener, which must be set
 * through setListener before parsing starts. buildEntry checks that a traditional/simplified pair
 * has matching lengths and looks up an optional example reading through an ExampleLookup, keeping
 * it only if it fits the character count. It then resolves the word against the DictionarySource
 * when a form or reading is missing. pickPrimary orders two hanzi forms by checking their code
 * points against the source's variant mappings, and the normalize methods clean headwords and
 * definitions.
 */
package app.export;

import android.util.Pair;

import app.core.ChineseText;
import app.core.Dictionary;
import app.core.DictionarySource;
import app.dict.entry.Entry;
import app.dict.entry.Meaning;
import app.dict.words.SingleSyllable;
import app.dict.words.Word;
import app.dict.words.WordOps;
import app.dict.words.ZhMatcher;
import app.mandarin.MandarinLanguage;
import app.phonetic.PhoneticListBuilder;
import app.phonetic.PhoneticUtils;
import app.phonetic.Syllable;
import app.phonetic.SyllableSequence;
import app.search.AnkiCollection;
import app.dict.hanzi.WordEntry;
import search.TagUtils;

import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class CharacterVariantParser {

    private static final String TAG = "N";
    /**
     * "汉语" or "漢語 [漢语]"
     */
    static final Pattern bracketPattern=Pattern.compile("(.+?)(?:\\s*\\[(.+)\\])?");
    /**
     * "xi2", "xi2 ji4", or "zi1 mo2 zu2"
     */
    static final Pattern pinyinPattern=Pattern.compile("(?i)([a-zü]+[1-5]\\s*)+");
    /**
     * "xi2", "xi2 ji4", or "zi1 mo2 zu2"
     */
    static final Pattern toneNumberPattern=Pattern.compile("(?i)([a-z]+[1-6]\\s*)+");

    /**
     * Category tags keyed by normalized name; getCategory fills this map so that each name maps to
     * one shared TagItem per parser instance.
     */
    private final Map<String, TagItem> categories = new TreeMap<>();

    protected final String[] scripts = new String[2];

    /**
     * Shared instance created when the class loads, which also fetches the Mandarin engine
     * singleton.
     */
    static final ExampleLookup defaultLookup = new DefaultLookup();

    /**
     * @return the pair (primary, secondary)
     */
    static Pair pickPrimary(String hanziFirst, String hanziSecond, DictionarySource context) {
        // Null means undecided. True (hanziFirst is the simplified form) puts hanziFirst second:
        // the pair is (traditional, simplified), as the dictionary's key1 and key2. When
        // hanziSecond is null, a decided result leaves one side of the pair null.
        Boolean hanziFirstPrimary;
        // A lone form can only be judged by looking up its own code points; two forms are compared
        // pair by pair.
        if (hanziSecond == null) {
            hanziFirstPrimary = isPrimaryFirst(hanziFirst, context);
        } else if (hanziFirst.equals(hanziSecond)) {
             /* if they match, they are inherently equal */
            hanziFirstPrimary = true;
        } else {
            hanziFirstPrimary = isTraditionalFirst(hanziFirst, hanziSecond, context);
        }
        String primaryHanzi, secondaryHanzi;
        // When undecided, both slots get hanziFirst, so a null hanziSecond still yields a full
        // pair.
        if (hanziFirstPrimary == null) {
            if (hanziSecond != null && !hanziFirst.equals(hanziSecond)) {
                FileLog.warning(TAG, "Assuming primaryHanzi is same in simp and trad: "
                        + hanziFirst + " even though secondary hanzi different: " + hanziSecond);
            }
            primaryHanzi = secondaryHanzi = hanziFirst;
        } else if (!hanziFirstPrimary) {
            primaryHanzi = hanziFirst;
            secondaryHanzi = hanziSecond;
        } else {
            primaryHanzi = hanziSecond;
            secondaryHanzi = hanziFirst;
        }
        return Pair.create(primaryHanzi, secondaryHanzi);
    }

    /**
     * Scans every simple word of the matcher for the code point. Found only as a simplified form
     * gives TRUE, found only as a traditional form gives false, and found as both or neither gives
     * null. For example, a code point that is the simplified form of one word and the traditional
     * form of another returns null.
     */
    private static Boolean checkPrimaryOrder(ZhMatcher matcher, int traditionalCodePoint) {
        final AtomicBoolean foundPrimary = new AtomicBoolean();
        final AtomicBoolean foundSecondary = new AtomicBoolean();
        // checkOrderedForm sets the flags and returns false once both are set, because the answer
        // can then only be null.
        WordOps.forEachSimple(matcher, w -> checkOrderedForm(matcher, traditionalCodePoint,
                foundPrimary, foundSecondary, w));
        if (foundPrimary.get()) {
            /* only decisive when the code point was found in one form only */
            return foundSecondary.get() ? null : Boolean.TRUE;
        } else if (foundSecondary.get()) {
            return false;
        } else {
            return null;
        }
    }

    /**
     * @param trad2en the translation, or null
     * @param source the dictionary source
     * @return the parse result, or null if {@code traditional} and {@code simplified} are both
     * null or the hanzi is too long
     */
    static ParseResult buildEntry(String traditional, String simplified,
                                  final String headword, final ExampleLookup exampleLookup,
                                  Meaning trad2en, DictionarySource source) {
        Meaning simp2en = null;
        /* verify acceptable character combo, and move to preferred state otherwise */
        if (traditional != null && simplified != null && !traditional.equals(simplified)) {
            // Forms with different code point counts cannot be aligned character by character, so
            // the simplified one is dropped. For example, a four-code-point traditional form
            // paired with a three-code-point simplified form keeps only the traditional.
            int traditionalCodePointCount = TextHelper.codePointCount(traditional);
            int simplifiedCodePointCount = TextHelper.codePointCount(simplified);
            if (traditionalCodePointCount != simplifiedCodePointCount) {
                FileLog.debug(TAG, "ignoring simp because syllable count discrepency: trad="
                        + traditional + ", simp=" + simplified);
                simplified = null;
            }
        }
        String hanzi;
        // Traditional is the preferred working form; simplified is used only when it is the sole
        // form left.
        if (traditional == null && simplified == null) {
            return null;
        } else if (traditional == null) {
            hanzi = simplified;
        } else {
            hanzi = traditional;
        }
        final int maxHeadwordLength = 140;
        // The limit counts code points, not UTF-16 chars.
        if (TextHelper.codePointCount(hanzi) > maxHeadwordLength) {
            FileLog.info(TAG, "too long: " + hanzi);
            return null;
        }
        SyllableSequence examplePhonetic = null;
        // An example is kept only with one syllable per code point of the chosen form, and only
        // when every unnumbered syllable's raw text is contained in "?!,". Otherwise examplePhonetic
        // becomes null.
        if (!TextHelper.isBlank(headword) && exampleLookup != null) {
            examplePhonetic = exampleLookup.lookupExample(headword, hanzi);
            if (examplePhonetic != null) {
                /* if the number of phonemes doesn't match the number of characters, this
                   is known to be bad, so abort here */
                if (examplePhonetic.length() ==
                        TextHelper.codePointCount(traditional != null ?
                                traditional : simplified)) {
                   for (Syllable s : PhoneticUtils.toList(examplePhonetic)) {
                       if (!s.isNumbered()) {
                           if (!"?!,".contains(s.getRaw())) {
                               examplePhonetic = null;
                               break;
                           }
                       }
                   }
                 } else {
                        examplePhonetic = null;
                    }
            }
        }
        Word word = WordOps.wordFromStrings(traditional, simplified, examplePhonetic,
                source.getLanguage());
        // A source lookup is needed when the word lacks a settled form, a settled variant or a
        // reading.
        boolean furtherLookupNeeded = ! word.isHanziResolved() || ! word.isVariantResolved()
                || ! word.hasPhonetic();
        // The lookup also runs when no meaning was passed in, to supply simp2en. The word is
        // replaced only when it was incomplete, so a complete word keeps its example reading.
        if (furtherLookupNeeded || trad2en == null) {
            Entry entry = new WordEntry(word, source).resolveMatch();
            if (furtherLookupNeeded) {
                word = (Word) entry.getWordKey();
            }
            simp2en = entry.getMeaning();
        }
        // trad2en becomes the primary meaning and the source's meaning the secondary; ParseResult
        // falls back to the secondary when the primary is null.
        return new ParseResult(word, trad2en, simp2en);
    }

    /**
     * Cuts a definition at its first '{'. If a '}' follows, Cantonese gets the trimmed text
     * between the braces. Every other case returns the text before '{' and drops anything after
     * the braces. For "abc {xyz} def", YUE gets "xyz" and other languages get "abc " with its
     * trailing space, which normalizeDefinition trims later.
     */
    private static String stripYueGloss(String definition, Language lang) {
        int openBracePos = definition.indexOf('{'), closeBracePos;
        if (openBracePos < 0) {
            return definition;
        }
        if ((closeBracePos =
               definition.indexOf('}', openBracePos + 1)) > openBracePos) {
            /* for Cantonese the brace content is used as the definition */
            String yueDef =
                    definition.substring(openBracePos + 1, closeBracePos).trim();
            if (lang == Language.YUE) {
                return yueDef;
            }
        }
        return definition.substring(0, openBracePos);
    }

    /**
     * @return true if the first argument is the simplified form, false if the first argument is the
     * traditional form, or null if this could not be determined
     */
    protected static Boolean isTraditionalFirst(String a, String b, DictionarySource context) {
        // Walks both strings' code points in step from the start. checkCombo stores a verdict in
        // the holder and returns false right after doing so. The result is the last value stored,
        // or null if no pair settled the question.
        AtomicReference<Boolean> externalResult = new AtomicReference<>();
        TextHelper.walkCodePointPairsFromStart(a, b, (
                (index, cpA, cpB) -> checkCombo(context, externalResult, a, b, index, cpA, cpB)
        ));
        return externalResult.get();
    }

    protected static Boolean isPrimaryFirst(String hanzi, DictionarySource context) {
        // Same scheme for a single string: checkSingleHanzi judges each code point alone, and the
        // result is null when no code point was matched to a form in the source.
        AtomicReference<Boolean> externalResult = new AtomicReference<>();
        TextHelper.walkCodePoints(hanzi, (
                (index, codePoint) -> checkSingleHanzi(context, externalResult, hanzi, index,
                        codePoint)
        ));
        return externalResult.get();
    }
    /**
     * Compares the first code points of the word's first annotated syllable with the target code
     * point. The hasDistinctForms test applies to the whole matcher, so when it fails, every word
     * is skipped and checkPrimaryOrder returns null.
     */
    private static boolean checkOrderedForm(ZhMatcher matcher, int traditionalCodePoint,
                                        AtomicBoolean foundPrimary, AtomicBoolean foundSecondary,
                                        Word simplifiedWord) {
        if (!WordOps.hasDistinctForms(matcher)) {
            return true;
        }
        SingleSyllable syllable = WordOps.firstAnnotated(simplifiedWord);
        if (syllable.getSimplified().codePointAt(0) == traditionalCodePoint) {
            foundPrimary.set(true);
        }
        if (syllable.getTraditional().codePointAt(0) == traditionalCodePoint) {
            foundSecondary.set(true);
        }
        // Returns false once both flags are set, since checkPrimaryOrder's answer can then only be
        // null.
        return ! (foundPrimary.get() && foundSecondary.get());
    }

    /**
     * Judges one aligned pair of code points by looking cpA up in the source; true means a is the
     * simplified string. For a consistent mapping, the source's first mapping decides: cpA as
     * simplified with cpB as traditional gives true, and the reverse gives false. For an
     * inconsistent mapping, the per-word scan in checkPrimaryOrder decides instead. If that scan
     * is undecided, the walk moves to the next pair without trying the first mapping.
     */
    private static boolean checkCombo(DictionarySource context,
                                      AtomicReference<Boolean> externalResult, String a, String b,
                                      int index, int cpA, int cpB) {
        // Identical characters say nothing about which string is which.
        if (cpA == cpB) {
            return true;
        }
        Pair simpRuleSet = context.searchPairs(TextHelper.codePointToString(cpA), null);
        // cpA has no entry in the source, so this pair gives no verdict.
        if (simpRuleSet == null) {
            /* all good */
            return true;
        } else {
            ZhMatcher matcher = (ZhMatcher) simpRuleSet.first;
            if (!WordOps.isConsistent(matcher, true, true, false)) {
                Boolean result = checkPrimaryOrder(matcher, cpA);
                if (result != null) {
                    externalResult.set(result);
                    return false;
                }
                return true;
            }
            SingleSyllable mapping = WordOps.firstAnnotated(WordOps.firstSimpleWord(matcher));
            if (mapping.getSimplified().codePointAt(0) == cpA
                   && mapping.getTraditional().codePointAt(0) == cpB) {
                externalResult.set(true);
                return false;
            } else if (mapping.getTraditional().codePointAt(0) == cpA
                    && mapping.getSimplified().codePointAt(0) == cpB) {
                externalResult.set(false);
                return false;
            } else {
                FileLog.info(TAG, "simp-trad combo not known by lang context: " + a
                        + " [" + b + "] at index: " + index);
                return true;
            }
        }
    }

    /**
     * Judges one code point of a lone form. Unlike checkCombo, an undecided checkPrimaryOrder scan
     * falls through to the first mapping. If that mapping's simplified and traditional forms both
     * start with the code point, the simplified test runs first, so true wins.
     */
    private static boolean checkSingleHanzi(DictionarySource context,
                                            AtomicReference<Boolean> externalResult, String hanzi,
                                            int index, int codePoint) {
        Pair ruleSet = context.searchPairs(TextHelper.codePointToString(codePoint), null);
        if (ruleSet == null) {
            return true;
        } else {
            ZhMatcher mapping = (ZhMatcher) ruleSet.first;
            // Mappings without distinct forms say nothing about the script.
            if (!WordOps.hasDistinctForms(mapping)) {
                return true;
            }
            if (!WordOps.isConsistent(mapping, true, true, false)) {
                Boolean result = checkPrimaryOrder(mapping, codePoint);
                if (result != null) {
                    externalResult.set(result);
                    return false;
                }
            }
            SingleSyllable firstForm = WordOps.firstAnnotated(WordOps.firstSimpleWord(mapping));
            if (firstForm.getSimplified().codePointAt(0) == codePoint) {
                externalResult.set(true);
                return false;
            } else if (firstForm.getTraditional().codePointAt(0) == codePoint) {
                externalResult.set(false);
                return false;
            } else {
        FileLog.info(TAG, "hanzi not known by lang context: " + hanzi + " at index: " + index);
                return true;
            }
        }
    }

    /**
     * @return The Chinese headword, punctuation made fullwidth, and annotations like "(geog.)" removed;
     * or null if that would produce a blank string
     */
    static String normalizeHeadword(String raw) {
        if (TextHelper.isBlank(raw)) {
            return null;
        }
        raw = raw.trim();
        /* remove parentheticals */
        raw = raw.replaceAll("\\(.+\\)", "");
        // Only one trailing stop is removed, and this happens before punctuation is made
        // fullwidth.
        if (raw.endsWith("。") || raw.endsWith(".")) {
            /* remove any trailing full-stop or period */
            raw = raw.substring(0, raw.length() - 1);
        }
        String normalized = ChineseText.toFullwidthPunct(raw);
        return TextHelper.nullIfBlank(normalized);
    }

    /**
     * @param raw database definition to be revised
     * @param orig original Chinese headword
     * @return The English definition, punctuation made ASCII, and annotations like "(geog.)" removed;
     * or null if that would produce an empty string
     */
    static String normalizeDefinition(String raw, String orig, Language lang) {
        // Blank input returns null before orig is read; after that, orig must be non-null because
        // its ending picks the final punctuation.
        if (TextHelper.isBlank(raw)) {
            return null;
        }
        /* remove parentheticals */
        raw = raw.replaceAll("\\(.+\\)", "");
        /* remove Cantonese brace glosses */
        raw = stripYueGloss(raw, lang);
        // Parentheses or brace removal may have consumed all the text, for example a definition
        // that is only "(geog.)".
        if (TextHelper.isBlank(raw)) {
            return null;
        }
        /* unify punctuation */
        raw = ChineseText.toAsciiPunct(raw)
                /* reduce whitespace */
                .trim();
        /* reapply punctuation */
        if (orig.endsWith("。")) {
            // The definition's final punctuation follows the headword's. A headword ending in "。"
            // ensures a final ".", and one ending in "？" ensures a final "?", so "how are you"
            // with "你好吗？" becomes "how are you?". Any other headword makes the definition lose one
            // trailing "." or "?", so "hello." becomes "hello".
            if (!raw.endsWith(".")) {
                raw += ".";
            }
        } else if (orig.endsWith("？")) {
            if (!raw.endsWith("?")) {
                raw += "?";
            }
        } else {
            if (raw.endsWith(".") || raw.endsWith("?")) {
                /* otherwise strip the trailing punctuation */
                raw = raw.substring(0, raw.length() - 1).trim();
            }
        }
        return raw;
    }

    /**
     * Returns null when the name normalizes to null. Otherwise it returns one TagItem per
     * normalized name, created on first use, so spellings that normalize alike share a tag.
     */
    protected TagItem getCategory(String rawCategory) {
        String normal = TagUtils.normalizeName(rawCategory);
        if (normal == null) {
            return null;
        }
        TagItem category = categories.get(normal);
        if (category == null) {
            category = new TagItem(normal);
            categories.put(normal, category);
        }
        return category;
    }

    /**
     * Declared to throw IOException, so callers must handle read failures.
     */
    abstract ParserSettings createParser(BufferedReader ir,
                                                AppContext context) throws IOException;

    /**
     * Turns a headword's text into a syllable sequence for the given hanzi, or returns null;
     * buildEntry then checks the sequence against the hanzi's code point count.
     */
    interface ExampleLookup {
        SyllableSequence lookupExample(String headword, String traditional);
    }

    /**
     * Reads the text with the Mandarin engine. Normalization uses the engine's language, while the
     * builder is fixed to Mandarin.
     */
    static class DefaultLookup implements ExampleLookup {
        final MandarinLanguage engine = MandarinLanguage.getInstance();

        @Override
        public SyllableSequence lookupExample(String definition, final String traditional) {
            definition = normalizeDefinition(definition, traditional,
                    engine.getLanguage());
            if (TextHelper.isBlank(definition)) {
                return null;
            }
            PhoneticListBuilder builder = new PhoneticListBuilder(Language.CMN);
            // Any exception from the conversion is logged and treated as no example, so it does
            // not propagate to buildEntry.
            try {
                engine.convertToPhonetics(definition, builder);
            } catch (Exception e) {
                FileLog.warning(TAG, e.getMessage() + ": " + definition);
                return null;
            }
            return builder.build();
        }
        }

    /**
     * Parses tone-numbered text with the given dictionary instead of a conversion engine.
     */
    static class ConverterLookup implements ExampleLookup {
        private final Dictionary converter;

        ConverterLookup(Dictionary converter) {
            this.converter = converter;
        }

        @Override
        public SyllableSequence lookupExample(String definition, final String traditional) {
            definition = normalizeDefinition(definition, traditional,
                    converter.getLanguage());
            if (TextHelper.isBlank(definition)) {
                return null;
            }
            // ü becomes v, and a space is inserted after each letter-and-tone-digit pair. For
            // example, "nü3ren2" becomes "nv3 ren2 ", and trim removes the final space.
            definition = definition.replaceAll("\u00fc", "v");
            definition = definition.replaceAll("(?i)(?<=[a-z][1-6])", " ").trim();
            // The expected syllable count is the hanzi's code point count.
            return converter.parseSyllables(definition , TextHelper.codePointCount(traditional));
        }
    }

    /**
     * Reads the hanzi field at a fixed index and fills the (primary, secondary) slots;
     * reverseOrder swaps the unbracketed and bracketed forms.
     */
    static class PairSplitter implements ScriptSplitter {
        private final int HANZI_ENTRY_INDEX;
        private final boolean REVERSED_ORDER;

        PairSplitter(final int hanziEntryIndex, boolean reverseOrder) {
            this.HANZI_ENTRY_INDEX = hanziEntryIndex;
            this.REVERSED_ORDER = reverseOrder;
        }

        @Override
        public boolean splitScripts(String[] fields, String[] scripts) {
            String scriptStr = fields[HANZI_ENTRY_INDEX];
            Matcher bracketMatcher;
            if ((bracketMatcher=bracketPattern.matcher(scriptStr)).matches()) {
                /* two scripts specified */
                String firstScript = normalizeHeadword(bracketMatcher.group(1));
                String secondScript = normalizeHeadword(bracketMatcher.group(2));
                // When the second form normalizes to null, both slots get the first form.
                if (secondScript == null) {
                    secondScript = firstScript;
                }
                if (REVERSED_ORDER) {
                    scripts[0] = secondScript;
                    scripts[1] = firstScript;
                } else {
                    scripts[0] = firstScript;
                    scripts[1] = secondScript;
                }
            } else {
                /* only one script specified? then check whether it is CJK */
                scriptStr = normalizeHeadword(scriptStr);
                // Text that is not only CJK is rejected, and the slots are left as they were.
                if (ChineseText.isCjkOnly(scriptStr)) {
                    scripts[0] = scripts[1] = scriptStr;
                } else {
                    return false;
                }
            }
            // The bracket branch returns true even if normalization left both slots null.
            return true;
        }
    }

    interface ScriptSplitter {
        /**
         * @param scripts (primary, secondary)
         * @return true if succeeded, false otherwise
         */
        boolean splitScripts(String[] fields, String[]scripts);
    }

    /**
     * Each line is parsed on its own and yields at most one entry.
     */
    abstract static class SingleLineParser extends LineParserBase {

        protected SingleLineParser(AnkiCollection callback, float weight) {
            super(callback, weight);
        }

        @Override
        public final boolean parseLine(String rawLine) {
            // setListener must have been called before the first line.
            if (listener == null) {
                throw new IllegalStateException("listener null");
            }
            ParseResult result = parseEntry(rawLine);
            // The return value is true only when an entry was passed to the listener.
            if (result == null) {
                return false;
            }
            listener.onEntry(result);
            return true;
        }

        abstract ParseResult parseEntry(String line);
    }

    /**
     * A non-static inner class, so categories come from the enclosing parser's shared map. A line
     * starting with "//" sets the category for every later entry until the next such line.
     */
    abstract class CategorizedLineParser extends LineParserBase {
        private TagItem category = null;

        protected CategorizedLineParser(AnkiCollection callback, float weight) {
            super(callback, weight);
        }

        @Override
        public final boolean parseLine(String line) {
            if (listener == null) {
                throw new IllegalStateException("listener null");
            }
            // Only a leading U+FEFF is removed, so a first line that begins with a byte-order mark
            // can still be recognized as a category line.
            if (line.startsWith("\uFEFF")) {
                /* strip BOM */
                line = line.substring(1);
            }
            if (line.startsWith("//")) {
                String rawCategory = line.substring(line.indexOf("//")+2).trim();
                // A blank name keeps the previous category; a name that normalizes to null clears
                // it.
                if (!TextHelper.isBlank(rawCategory)) {
                    category = getCategory(rawCategory);
                    if (category != null) {
                        FileLog.info(TAG, "potential start of category: " + category);
                    }
                }
                // Category lines never produce an entry.
                return false;
            }
            ParseResult result = parseEntry(line);
            if (result == null) {
                return false;
            }
            if (category != null) {
                // Any categories set by parseEntry are replaced by a new set holding only the
                // current category.
                result.categories = new LinkedHashSet<>();
                result.categories.add(category);
            }
            listener.onEntry(result);
            return true;
        }

        abstract ParseResult parseEntry(String line);
    }

    /**
     * Holds the callback and weight shared by the line parsers. setListener returns this parser as
     * its LineHandler, so registration and parsing can be chained.
     */
    abstract static class LineParserBase implements ParserSettings, LineHandler {
        private final AnkiCollection callback;
        protected EntryListener listener;

        private final float weight;

        protected LineParserBase(AnkiCollection callback, float weight) {
            this.callback = callback;
            this.weight = weight;
        }

        @Override
        public float getWeight() {
            return weight;
        }

        @Override
        public LineHandler setListener(EntryListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public boolean isHeader() {
            return false;
        }

        @Override
        public AnkiCollection getCallback() {
            return callback;
        }
    }

    interface ParserSettings {

        float getWeight();

        LineHandler setListener(EntryListener listener);

        boolean isHeader();

        AnkiCollection getCallback();
    }

    interface LineHandler {
        boolean parseLine(String rawLine);
    }
}
