package app.lang;

/**
 * A query plan that can be brought back to its first language and collection.
 */
public interface LangProcessor {

	void refresh();

	/**
	 * Whether the plan has more than one language or collection to go through.
	 */
	boolean canCycle();
}
