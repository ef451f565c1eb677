package search;

/**
 * Where a word lookup came from: the headword as it was shown there and the name of the source,
 * e.g. "TM" for an example sentence app.
 */
public class LookupSource {

	private final String headword;

	private final String source;

	/**
	 * @param source may be null when the source is not known
	 */
	public LookupSource(String headword, String source) {
		if (headword == null)
			throw new NullPointerException("headword null");
		this.headword = headword;
		this.source = source;
	}

	public String getHeadword() {
		return headword;
	}

	public String getSource() {
		return source;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof LookupSource))
			return false;
		LookupSource other = (LookupSource) o;
		return headword.equals(other.headword)
				&& (source == null ? other.source == null : source.equals(other.source));
	}

	@Override
	public int hashCode() {
		return 37 * headword.hashCode() + (source == null ? 0 : source.hashCode());
	}

	@Override
	public String toString() {
		return headword + (source == null ? "" : " <" + source + ">");
	}
}
