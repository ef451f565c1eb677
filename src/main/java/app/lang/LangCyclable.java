package app.lang;

/**
 * A query plan whose search language can be stepped to the next one.
 */
public interface LangCyclable {

	void cycleLang();

	boolean canCycleLang();
}
