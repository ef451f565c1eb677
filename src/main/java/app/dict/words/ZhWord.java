package app.dict.words;

/** single or composite word */
public interface ZhWord extends ZhMatcher {

	/** @param append whether to insert guest at end; if {@code false}, insert
	 * guest at beginning
	 * @return word which has elements of this and the <b>guest</b>, or
	 * {@code null} if not possible */
	ZhMatcher addWord(Word guest, boolean append);

	/** @return whether minimum and maximum length differ */
	boolean isVariableLength();

	/** @return minimum length */
	int getMinLength();

	/** @see #getMinLength() */
	int getMaxLength();

	/** check if this object is unambiguous (only has a single interpretation) with respect to the given field types */
	public boolean isUnambiguous(boolean checkSimplified, boolean checkTraditional,
			boolean checkPhonetic);

	/** sequentially visit each {@code Word} object maintained by this instance
	@return {@code false} if the given <b>visitor</b> ever returned false,
	{@code true} otherwise */
	boolean forEachWord(ElementVisitor visitor);

	/** produce a new object whose elements are those of the current object
	 * <i>plus</i> the given <b>guest</b>, or {@code null} if not possible */
	ZhWord merge(ZhWord guest);
}
