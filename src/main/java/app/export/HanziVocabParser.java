/*
 * Decides whether a tab-separated vocabulary file can be imported and, if it can, returns a parser
 * that reads it line by line. createParser samples up to ten non-blank, non-comment lines. It
 * takes the language from any "lang:" comment seen so far and uses parseLine to class each line as
 * wrong, good, or good apart from its pronunciation. If more than a fifth of the lines are wrong,
 * the file is refused; otherwise the counts give a probability and decide whether pronunciations
 * are ignored, a language context is chosen, and a HanziEntryBuilder is wrapped in a
 * SingleLineParser. When an entry is built, swapFields fills the shared scripts buffer and
 * buildEntry reads it straight back.
 */
package app.export;

import app.core.ChineseText;
import app.core.Dictionary;
import app.core.DictionarySource;
import app.dict.entry.Meaning;
import app.search.AnkiCollection;
import app.phonetic.Matchable;
import app.phonetic.Syllable;
import app.phonetic.SyllableSequence;

import android.text.TextUtils;

import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HanziVocabParser extends CharacterVariantParser {

    private static final String TAG = "B";

    private class HanziEntryBuilder extends LineParser {

        private final DictionarySource dictionary;
        private final ScriptSplitter scriptSplitter;
        private final ExampleLookup exampleLookup;

        private HanziEntryBuilder(DictionarySource dictionary, ScriptSplitter scriptSplitter,
                                  ExampleLookup exampleLookup) {
            // Column 3 holds the definition, so column 4 becomes the label and column 5 the tags,
            // matching hanzi, hanzi, pronunciation, definition, notes, tags.
            super(3);
            this.dictionary = dictionary;
            this.scriptSplitter = scriptSplitter;
            this.exampleLookup = exampleLookup;
        }

        @Override
        protected ParseResult buildEntry(String[] fields, Meaning meaning) {
            String traditional;
            String simplified;
            // The splitter writes the traditional form to scripts[0] and the simplified form to
            // scripts[1]; a false result drops the line and logs it.
            if (!scriptSplitter.splitScripts(fields, HanziVocabParser.this.scripts)) {
                FileLog.info(TAG, "hanzi invalid: " + Arrays.toString(fields));
                return null;
            }
            traditional = HanziVocabParser.this.scripts[0];
            simplified = HanziVocabParser.this.scripts[1];
            return CharacterVariantParser.buildEntry(traditional, simplified,
                    fields.length >= 3 ? fields[2] : null, exampleLookup, meaning, dictionary);
        }
    }

    /**
     * The file lists simplified first, so the second column goes to buffer[0] as traditional and
     * the first column goes to buffer[1]; a one-column line leaves buffer[0] null.
     */
    private static boolean swapFields(String[] fields, String[] buffer) {
        buffer[0] = fields.length < 2 ? null : normalizeHeadword(fields[1]);
        buffer[1] = normalizeHeadword(fields[0]);
        return true;
    }

    /**
     * Accepts 4 or 5 tab-separated fields only when the first key is non-blank and uses only ASCII
     * letters, spaces, apostrophes and hyphens, and neither key contains hanzi; any other line
     * returns null and is counted as wrong. For example, "ice-cream" passes while "café" fails.
     */
    private static String[] parseEnglishLine(String line) {
        if (!line.contains("\t")) {
            return null;
        }
        String[] fields = TextUtils.split(line, "\t");
        if (fields.length < 4 || fields.length > 5) {
            return null;
        }
        String key1 = fields[0];
        if (TextHelper.isBlank(key1)) {
            FileLog.info(TAG, "first item blank: " + line);
            return null;
        } else if (ChineseText.containsHanzi(key1)) {
            FileLog.info(TAG, "first item contains at least one hanzi: " + line);
            return null;
        } else if (ChineseText.containsHanzi(fields[1])) {
            // field 2 might be a prefix
            FileLog.info(TAG, "second item (prefix) contains at least one hanzi: " + line);
            return null;
        } else if (TextHelper.isBlank(key1.replaceAll("[a-zA-Z '\\-]", ""))) {
            return fields;
        } else {
            return null;
        }
    }

    private static boolean isStandardSyllable(Syllable matchable) {
        return matchable.isValid();
    }

    /**
     * Returns null for a line with the wrong shape, the fields for a good line, and an empty array
     * when the hanzi are fine but the pronunciation is not; createParser counts these three cases
     * separately.
     */
    private static String[] parseHanziLine(String line, Dictionary dictionary) {
        if (!line.contains("\t")) {
            return null;
        }
        String[] fields = TextUtils.split(line, "\t");
        // hanzi <tab> hanzi <tab> pron(s) <tab> def <tab> notes <tab> tags?
        if (fields.length < 5 || fields.length > 6) {
            return null;
        }
        String simp = normalizeHeadword(fields[0]);
        if (!ChineseText.containsHanzi(simp)) {
            FileLog.info(TAG, "simp does not contain any hanzi: " + simp);
            return null;
        }
        String trad = normalizeHeadword(fields[1]);
        if (!ChineseText.containsHanzi(trad)) {
            FileLog.info(TAG, "trad does not contain any hanzi: " + trad);
            return null;
        }
        // The code point count is the expected number of syllables: a two-character simplified
        // form against a three-character traditional form is refused here, and a two-character
        // word needs exactly two parsed syllables.
        int length = TextHelper.codePointCount(simp);
        if (length != TextHelper.codePointCount(trad)) {
            FileLog.info(TAG, "simp and trad do not have same number of syllables: " + line);
            return null;
        }
        // With no dictionary, as when no language is known yet, the pronunciation column is not
        // checked.
        if (dictionary != null) {
            String pinyinStr = normalizeDefinition(fields[2], simp, dictionary.getLanguage());
            Matchable matchable = dictionary.parseSyllables(pinyinStr, length);
            if (matchable == null) {
                FileLog.info(TAG, "inconsistent syllable count: " + pinyinStr);
                return TextHelper.emptyArray;
            } else if (!matchable.allMatch(HanziVocabParser::isStandardSyllable)) {
                FileLog.info(TAG, "non-standard phonetic syllable in: " + matchable);
                return TextHelper.emptyArray;
            }
        }
        return fields;
    }

    private static String[] parseLine(String line, Language lang) {
        if (Language.EN.equals(lang)) {
            return parseEnglishLine(line);
        } else {
            // A null language goes to the hanzi check with no dictionary, so only English needs a
            // declared language.
            return parseHanziLine(line, lang == null ? null : (Dictionary) lang.getFileInfo());
        }
    }

    @Override
    public ParserSettings createParser(BufferedReader is, AppContext context)
            throws IOException {
        // determine language
        int correctCount = 0, correctWithPhoneticCount = 0, wrongCount = 0;
        ExampleLookup exampleLookup = null;
        Language lang = null;
        String line;
        boolean ignorePhonetic = false;
        parsing:
        while ((line = is.readLine()) != null) {
            if (TextHelper.isBlank(line)) {
                continue;
            } else if (line.startsWith("//")) {
                // try to detect language
                int index = line.indexOf("lang:");
                // Example: "// lang: yue" gives the candidate "yue" for Language.fromCode; when no
                // code matches, names such as "Cantonese" are matched ignoring case. The language
                // found applies only to lines sampled after this comment.
                if (index > 0) {
                    String candidate = line.substring(index + "lang:".length()).trim();
                    lang = Language.fromCode(candidate);
                    // fall back to language names
                    if (lang == null) {
                        if (candidate.equalsIgnoreCase("mandarin")) {
                            lang = Language.CMN;
                        } else if (candidate.equalsIgnoreCase("cantonese")) {
                            lang = Language.YUE;
                        } else if (candidate.equalsIgnoreCase("english")) {
                            lang = Language.EN;
                        }
                    }
                }
                FileLog.debug(TAG, "ignoring comment: " + line);
                // Comment lines are skipped and do not count towards the ten sampled lines.
                continue parsing;
            }
            String[] fields = parseLine(line, lang);
            if (fields == null) {
                wrongCount++;
            } else if (fields.length == 0) {
                correctWithPhoneticCount++;
            } else {
                correctCount++;
            }
            // At most ten classified lines are read, so a long file is judged by its first ten
            // data lines.
            if ((correctCount + correctWithPhoneticCount + wrongCount) >= 10) {
                break parsing;
            }
        }
        int total = correctCount + correctWithPhoneticCount + wrongCount;
        // An integer form of wrong / total > 1/5: 2 wrong lines of 10 pass, 3 of 10 are refused.
        // With no sampled lines, total is 0 and the file is refused as well.
        if (total == 0 || wrongCount * 5 > total) {
            // more than a fifth of the lines are invalid, refuse to parse
            return null;
        }
        // Lines with a bad pronunciation count as half, using integer division: 8 good lines and 2
        // such lines out of 10 give (8 + 1) / 10 = 0.9, while a single such line adds nothing.
        float probability = (correctCount * 1.0f + correctWithPhoneticCount / 2) / total;
        // With more than two bad pronunciations, the builder gets exampleLookup instead of the
        // syllable lookup, and exampleLookup is still null at this point.
        if (correctWithPhoneticCount > 2) {
            ignorePhonetic = true;
        }
        // start with the default language of the app
        Language defaultLang = context.getDefaultLang();
        // first try to use the one declared in the file
        AnkiCollection additionalLanguage = null;
        if (lang != null) {
            // If the file declares a non-Chinese language, or the app's own Chinese variant, that
            // language must have a context or the file is refused. If it declares a different
            // Chinese variant, the default context is used and pronunciations are dropped.
            if (!lang.isChineseVariant() || lang.equals(defaultLang)) {
                additionalLanguage = context.findLangContext(lang);
                if (additionalLanguage == null) {
                    FileLog.info(TAG, "unable to parse because lang code not supported: " + lang);
                    return null;
                }
            } else {
                FileLog.info(TAG, "ignoring phonetic because lang code: " + lang + " not supported by app: " + defaultLang);
                ignorePhonetic = true;
            }
        }
        // if none, or unsupported, fall back to the default language
        if (additionalLanguage == null) {
            // Reached when no language was declared or when a different Chinese variant was
            // declared; if the default language has no context, the file is refused.
            additionalLanguage = context.findLangContext(defaultLang);
            if (additionalLanguage == null) {
                return null;
            }
        }
        FileLog.info(TAG, "parsing with lang code: " + additionalLanguage.getLanguage());
        // The context is cast to DictionarySource, so a context of another type would throw
        // ClassCastException here.
        DictionarySource dictionary = (DictionarySource) additionalLanguage;
        LineParser parser = new HanziEntryBuilder(dictionary,
                HanziVocabParser::swapFields,
                ignorePhonetic ? exampleLookup : new ExampleLookup() {
                    final Dictionary lang = dictionary.getLang();

                    // Normalizes the pronunciation against the phrase and parses it into as many
                    // syllables as the phrase has code points; returns null when parsing fails or
                    // gives nothing.
                    @Override
                    public SyllableSequence lookupExample(String accented, String phrase) {
                        accented = CharacterVariantParser.normalizeDefinition(accented, phrase, lang.getLanguage());
                        SyllableSequence pronunciation = lang.parseSyllables(accented,
                                TextHelper.codePointCount(phrase));
                        // the pronunciation looks okay
                        if (pronunciation != null && !pronunciation.isEmpty()) {
                            return pronunciation;
                        }
                        // unable to pronounce phrase
                        return null;
                    }
                });
        // The returned parser reports itself as a header parser and hands each line to the
        // HanziEntryBuilder built above.
        return new SingleLineParser(additionalLanguage, probability) {
            @Override
            public boolean isHeader() {
                return true;
            }

            @Override
            ParseResult parseEntry(String line) {
                return parser.parseLine(line);
            }
        };
    }

    private abstract class LineParser {

        /**
         * Index of the definition column; the label follows at column + 1 and the comma-separated
         * tags at column + 2.
         */
        private final int column;
        /**
         * Matches a trailing space and an angle-bracketed code of two or more letters, e.g. "to
         * run <VB>" gives the definition "to run" with the code "VB".
         */
        private final Pattern tagPattern = Pattern.compile(" <([A-Z]{2,})>$", Pattern.CASE_INSENSITIVE);

        protected LineParser(int column) {
            this.column = column;
        }

        protected abstract ParseResult buildEntry(String[] fields, Meaning meaning);

        public ParseResult parseLine(String line) {
            if (line.startsWith("//")) {
                return null;
            }
            String[] fields = TextUtils.split(line, "\t");
            // the definition column must be present
            if (fields.length <= column) {
                // With column 3, a line needs at least four fields; a shorter line, like a comment
                // line, yields null.
                return null;
            }
            // A blank definition gives a null Meaning, which is still passed on to buildEntry.
            Meaning meaning = parseSource(fields);
            ParseResult parseResult = buildEntry(fields, meaning);
            if (parseResult == null) {
                return null;
            }
            // The label and the tags are optional trailing columns, so the result is returned as
            // soon as the fields run out.
            if (fields.length <= column + 1) {
                return parseResult;
            }
            parseResult.label = fields[column + 1];
            if (fields.length <= column + 2) {
                return parseResult;
            }
            String categoriesStr = fields[column + 2];
            if (!TextHelper.isBlank(categoriesStr)) {
                // The TreeSet keeps the tags sorted and drops duplicates by their ordering.
                parseResult.categories = new TreeSet<>();
                String[] split = categoriesStr.trim().split(",");
                for (String item : split) {
                    // Blank items and items starting with "_imported::" are skipped, and any name
                    // that getCategory does not resolve is dropped.
                    if (!TextHelper.isBlank(item) && !item.startsWith("_imported::")) {
                        String category = item.trim();
                        TagItem tagItem = getCategory(category);
                        if (tagItem != null) {
                            parseResult.categories.add(tagItem);
                        }
                    }
                }
            }
            return parseResult;
        }

        protected Meaning parseSource(String[] fields) {
            String definition = TextHelper.nullIfBlank(fields[column]);
            if (definition == null) {
                return null;
            }
            definition = definition.trim();
            // A definition without a closing bracket skips the regex and gets the code "IMP", as
            // does one the regex does not match.
            if (!definition.endsWith(">")) {
                return new Meaning(definition, "IMP");
            }
            Matcher matcher = tagPattern.matcher(definition);
            if (!matcher.find()) {
                return new Meaning(definition, "IMP");
            }
            definition = definition.substring(0, matcher.start()).trim();
            if (TextHelper.isBlank(definition)) {
                return new Meaning(definition, "IMP");
            }
            return new Meaning(definition, matcher.group(1));
        }
    }
}
