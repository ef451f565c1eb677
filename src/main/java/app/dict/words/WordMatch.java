package app.dict.words;

import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.TextHelper;

/**
 * Result of matching a word against the start of an input string, with counts of traditional and
 * simplified matches.
 */
public class WordMatch {

    /**
     * The input text that this match is from
     */
    public final String input;

    /**
     * The number of items that match the
     * <code>matchedText</code>
     */
    public int matchCount = 0;
    /**
     * The number of items matching <code>matchedText</code> where matched
     * form is traditional
     */
    public int tradCount = 0;

    /**
     * The number of items matching <code>matchedText</code> where matched
     * form is simplified
     */
    public int simpCount = 0;

    /**
     * The number of characters consumed
     */
    public int consumed = 0;

    /**
     * The stored word result of the search
     */
    public ZhMatcher word;

    private static final String logTag = "n";

    public boolean hasMatches() {
        return matchCount > 0;
    }

    public boolean hasRemaining() {
        // consumed counts UTF-16 chars, the same unit that substring uses.
        return consumed < this.input.length();
    }

    public int matchedCodePoints() {
        return TextHelper.codePointCount(matchedText());
    }

    public String matchedText() {
        // If consumed reaches or passes the input length, the whole input counts as matched.
        if (consumed >= input.length())
            return input;

        return input.substring(0, consumed);
    }

    public WordMatch(String input) {
        this.input = input;
    }

    public WordMatch(boolean tradMatch, boolean simpMatch, int consumed, String input) {
        this(input);
        record(tradMatch, simpMatch, consumed);
    }

    public String remainingText() {
        // Returns null, not an empty string, once all input is consumed.
        if (consumed >= input.length())
            return null;

        return input.substring(consumed);
    }

    public void merge(WordMatch word) {
        this.matchCount += word.matchCount;
        this.tradCount += word.tradCount;
        this.simpCount += word.simpCount;
        this.consumed += word.consumed;
    }

    public void record(boolean tradMatch, boolean simpMatch, int consumed) {
        // A match of neither form is only logged and not counted, but its consumed chars are still
        // added below.
        if (!tradMatch && !simpMatch) {

            FileLog.warning(logTag,
                    "matched neither trad nor simp: " + matchedText());

        } else {

            matchCount++;
            if (tradMatch)
                tradCount++;
            if (simpMatch)
                simpCount++;
        }

        this.consumed += consumed;
    }

    public boolean matchesAllSimplified() {
        // These are false when there are no matches, so an empty result is neither all-simplified
        // nor all-traditional.
        return matchCount > 0 && matchCount == simpCount;
    }

    public boolean matchesAllTraditional() {
        return matchCount > 0 && matchCount == tradCount;
    }


}
