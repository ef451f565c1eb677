package app.lang;

/**
 * A query plan that can switch between searching one language and all languages.
 */
public interface LangToggleable {

	boolean canToggle();

	void toggle();
}
