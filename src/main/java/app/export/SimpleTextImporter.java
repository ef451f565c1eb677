/*
 * Recognizes text that is mostly hanzi and imports every hanzi run in a line by looking it up in
 * the dictionary. createParser samples up to 10 non-blank, non-comment lines and classifies each
 * as small (fewer than three runs), blocky or separated. From those counts it either declines the
 * file or computes a confidence. The returned parser searches each run with the language's
 * DictionarySource and passes the first hit to the listener as a ParseResult with no imported
 * meaning.
 */
package app.export;

import android.util.Pair;

import app.core.ChineseText;
import app.core.DictionarySource;
import app.dict.entry.Meaning;
import app.dict.words.Word;
import app.dict.words.WordItem;
import app.dict.words.WordOps;

import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.Language;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import static com.lannora.dictroid.util.TextHelper.codePointCount;
import static com.lannora.dictroid.util.TextHelper.isBlank;

/**
 * Simply look for hanzi, ignore other stuff
 */
class SimpleTextImporter extends CharacterVariantParser {

    private static final String logTag = "E";

    /**
     * Counts runs found by ChineseText.cjkPattern, not individual characters.
     */
    private static int countMatches(String line) {
        Matcher matcher = ChineseText.cjkPattern.matcher(line);
        int k = 0;
        while (matcher.find()) k++;
        return k;
    }

    @Override
    public ParserSettings createParser(BufferedReader reader, AppContext context) throws IOException {
        Language lang = context.getDefaultLang();
        // Without a DictionarySource for the default language no lookup is possible, so the file
        // is declined.
        DictionarySource callback = (DictionarySource) context.findLangContext(lang);
        if (callback == null) {
            AppLog.warning(logTag, "lang code not supported by app: " + lang);
            return null;
        }
        new HashMap<>();

        int matchingLines = 0;
        int separatedLines = 0;
        int smallLines = 0;

        // we consider first 10 eligible lines
        while (true) {
            String line = reader.readLine();
            if (line == null) break;
            if (isBlank(line)) continue;
            if (line.startsWith("//")) continue;
            // Lines with fewer than three runs are too short to judge and count as small.
            if (countMatches(line) < 3) {
                smallLines += 1;
            } else {
                String noSpace = line.replaceAll("\\s+", "");
                line = ChineseText.replaceNonHanzi(noSpace, "");

                int numChinese = codePointCount(line);
                int numAll = codePointCount(noSpace);
                // A line is blocky when hanzi make up at least half of its non-whitespace code
                // points, e.g. 4 of 7 gives 8 ≥ 7; anything sparser counts as separated.
                boolean blocky = numChinese * 2 >= numAll;
                if (blocky) {
                    matchingLines += 1;
                } else {
                    separatedLines += 1;
                }
            }
            if (matchingLines + separatedLines + smallLines >= 10) break;
        }
        // Declines when more than half the sampled lines are small, e.g. 6 of 10, or when no line
        // was eligible, which also keeps the division below from dividing by zero.
        if (smallLines * 2 > (matchingLines + separatedLines + smallLines)
                || matchingLines + separatedLines + smallLines == 0) return null;
        // Separated lines weigh half, using integer division: 6 blocky, 3 separated and 1 small
        // give (6 + 1) / 10 = 0.7.
        float confidence = (matchingLines * 1f + separatedLines / 2)
                / (matchingLines + separatedLines + smallLines);
        LineParserBase parser = new LineParserBase(callback, confidence) {
            @Override
            public final boolean parseLine(String line) {
                // The listener must be set before lines are fed in, since every entry found is
                // reported through it.
                if (listener == null) throw new IllegalStateException("listener null");
                if (line.startsWith("//")) return false;
                // iteratively parse whole line

                int matches = 0;
                Matcher matcher = ChineseText.cjkPattern.matcher(line);
                while (matcher.find()) {
                    String entry = matcher.group();
                    // Only the first search result is used; runs with no result are skipped
                    // without notice.
                    List<Pair<WordItem, String>> list = callback.searchList(entry, null);
                    if (list != null && !list.isEmpty()) {
                        Pair<WordItem, String> result = list.get(0);
                        Word word = WordOps.firstSimpleWord(result.first);
                        String meaningStr = result.second;
                        Meaning meaning = !isBlank(meaningStr) ? Meaning.parse(meaningStr, null) : null;
                        // The dictionary meaning goes in the looked-up slot, and the imported
                        // meaning is null because nothing besides hanzi is read from the line.
                        ParseResult result2 = new ParseResult(word, null, meaning);
                        listener.onEntry(result2);
                        matches += 1;
                    }
                }
                // Returns true when at least one run produced an entry; by then the listener has
                // been called once per entry.
                return matches > 0;
            }
        };
        return parser;
    }

}
