package app.notetype;

/**
 * Anki tags: separated by spaces in a note, so a tag holds none.
 */
public final class Tags {
	private Tags() {
	}

	/** Replaces each run of whitespace in the tag with an underscore, as Anki stores it. */
	public static String normalizeTag(String tag) {
		return tag.trim().replaceAll("\\s+", "_");
	}
}
