package app.export;

import android.content.Context;

/**
 * Strategy to create labels.
 */
public
interface Labeled {
	/**
	 * @param context to access string resources
	 * @return display label
	 */
	String getLabel(Context context);

	/**
	 * A strategy for label-generation.
	 */
	public enum LabelMode {
		/**
		 * Each constant names one labelling strategy and holds no data of its own.
		 */
		MEANING,
		NOTES,
		TAGLESS,
		TAG
	}
}
