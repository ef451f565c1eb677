/*
 * Declares the Pinyin note type, passing ChineseNoteType its six field names in order, with Pinyin
 * as the second argument.
 */
package anki.hanping;

import android.content.Context;

import androidx.annotation.NonNull;

import app.notetype.NoteTypeManager;

public class PinyinTemplate extends ChineseNoteType {
    private static final String[] FIELD_NAMES =
            { "Traditional", "Simplified", "Pinyin", "Meaning", "Notes", "Timestamp" };

    PinyinTemplate(@NonNull NoteTypeManager noteStore, Context context) {
        super(FIELD_NAMES, "Pinyin", noteStore, context);
    }
}
