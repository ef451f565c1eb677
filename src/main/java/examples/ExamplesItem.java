package examples;

import android.content.Context;

import app.dict.hanzi.HanziEntry;

/**
 * Supports a list, or may be displayed on its own in a list by itself
 * 
 */
public interface ExamplesItem extends ListItem, HanziEntry {

	/** Do what ever should happen when the list entry is selected. */
	public void launch(Context context);

	/**
	 * @return brief label for the UI (should be 3 characters or less)
	 * @see ExamplesSource#getAbbreviation()
	 */
	String getAbbreviation();

	/**
	 * Entries from the same source share one order, because ExamplesEntry returns its source's
	 * value.
	 */
	public int getSortOrder();

	/**
	 * @param context
	 *            to use
	 */
	public abstract void runDeferred(Context context);

	/**
	 * Examples are marked with their source's abbreviation rather than an icon.
	 */
	default int getIconResId() {
		return 0;
	}

	default String getSourceName() {
		return getAbbreviation();
	}

	/**
	 * Offers the source of the example, as when it is not yet available.
	 */
	default void showSource(Context context) {
		runDeferred(context);
	}
}
