package app.dict.words;

/** matches partially or entirely against Chinese word text */
public interface ZhMatcher extends WordItem {

	/** find partial matches against this word
	 * @param guestWord text to match against
	 * @param longestOnly
	 * 		whether to only match against the longest entries possible
	 * @return match representing aggregated information from all matches, or
	 * 	null if no matches */
	WordMatch findMatches(String guestWord, boolean longestOnly);

	/** @return whether this word has phonetic */
	boolean hasPhonetic();

	/** filter this word against the given <b>guest</b>
	 * @return filtered word, or {@code null} if guest does not match */
	ZhMatcher filter(Word guest, boolean longestOnly);

	/** @return whether this word matches the given <b>guest</b> */
	boolean matches(Word guest);
}
