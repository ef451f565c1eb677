/*
 * Configures the Anki note manager for English entries, with four fields (English, Prefix,
 * Meaning, Timestamp) and two English card templates handed to the base class. buildFieldValues
 * turns a lookup pair into escaped field values, and createCardTypes decodes those fields back
 * into that pair.
 */
package anki.hanping;

import android.content.Context;

import com.lannora.dictroid.util.TextHelper;

import app.notetype.NoteTypeManager;

import java.util.Arrays;
import java.util.List;

class EnglishNoteConfig extends AnkiNoteManager {

	private static final String[] FIELD_NAMES = new String[] { "English", "Prefix", "Meaning", "Timestamp" };
	private static final CardTemplate[] CARD_TYPES = new CardTemplate[] { CardTemplate.ENGLISH_QUESTION,
			CardTemplate.ENGLISH_MEANING_QUESTION };

	EnglishNoteConfig(NoteTypeManager noteStore, Context context) {
		super(FIELD_NAMES, "English", CARD_TYPES, "en", noteStore, context);
	}

	@Override
	protected boolean isWritableField(String fieldName) {
		return "English".equals(fieldName);
	}

	@Override
	protected String[] buildFieldValues(List val, CharSequence meaningText, String label, long timeStamp) {
		String english = (String) val.get(0);
		String prefix = (String) val.get(1);
		if (TextHelper.isBlank(english))
			return null;

		return new String[] { escapeSpecialChars(english), escapeSpecialChars(prefix),
				toHtmlField(meaningText), idToString(timeStamp) };
	}

	@Override
	protected List createCardTypes(String[] fieldValues) {
		// This two-item list serves as the key for matching existing notes, and a blank English
		// value yields no key.
		String english = decodeFieldText(fieldValues[0]);
		if (TextHelper.isBlank(english)) {
			return null;
		}

		return Arrays.asList(english, decodeFieldText(fieldValues[1]));
	}
}
