package examples;

import android.content.Context;

import list.ListItem;

/**
 * Supports a list, or may be displayed on its own in a list by itself
 * 
 */
public interface ExamplesItem extends ListItem {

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
}
