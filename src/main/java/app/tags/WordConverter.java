package app.tags;

/**
 * Each method reduces an array of words to a single string.
 */
public interface WordConverter {
	public String normalizeWords(String[] words);

	public String joinWords(String[] words);

	public String buildTagsQuery(String[] words);
}
