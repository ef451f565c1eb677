/*
 * Chinese note type with six named fields whose pronunciation field is Jyutping, which also serves
 * as the sort field.
 */
package anki.hanping;

import android.content.Context;

import app.notetype.NoteTypeManager;

public class JyutpingNoteType extends ChineseNoteType {

	private static final String[] FIELD_NAMES = { "Traditional", "Simplified",
			"Jyutping", "Meaning", "Notes", "Timestamp" };

	JyutpingNoteType(NoteTypeManager mgr, Context appCtxt) {
		super(FIELD_NAMES, "Jyutping", mgr, appCtxt);
	}
}
