package app.tags;

/**
 * Both methods reduce an array of words to a single string.
 */
public interface WordConverter {
	public String normalizeWords(String[] words);

	public String joinWords(String[] words);
}
