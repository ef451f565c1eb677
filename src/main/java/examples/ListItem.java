package examples;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import app.lookup.WordType;

/**
 * An item shown in a list of results, which may stand for a further item.
 */
public interface ListItem {

	/**
	 * The item this one stands for; itself for a plain entry.
	 */
	ListItem getItem();

	ListItem asItem();

	Intent getIntent();

	Uri getUri();

	CharSequence getText(boolean showPinyin, boolean showTranslation, WordType mode);

	CharSequence formatText(boolean showPinyin, boolean showTranslation, WordType mode);

	boolean hasDetails();

	boolean isEnabled();

	boolean isSpeakable();

	boolean isVisible();

	/**
	 * The text to show, with whether it is already formatted.
	 */
	Pair getContent();
}
