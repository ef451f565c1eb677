package app.notetype;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lannora.dictroid.util.AppLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes AnkiDroid's note types (models), their card templates, notes and decks
 * through its content provider (see {@link FlashcardContract}). Fields are joined with the unit
 * separator, tags with spaces. A SecurityException from the provider (no permission) is passed on
 * to the caller.
 */
class NoteTypeStore {
	private static final String TAG = "nts";

	/** Separates the fields of a note and the field names of a note type. */
	private static final String FIELD_SEPARATOR = "\u001f";

	/** Columns of the card templates of a note type (models/#/templates). */
	private static final String TEMPLATE_NAME = "card_template_name";
	private static final String TEMPLATE_QUESTION = "question_format";
	private static final String TEMPLATE_ANSWER = "answer_format";
	private static final String TEMPLATE_CARD_COUNT = "card_count";
	/** Column of a new field of a note type (models/#/fields). */
	private static final String FIELD_NAME = "field_name";
	/** Query parameter choosing the deck of inserted notes. */
	private static final String DECK_ID_PARAM = "deckId";

	private final ContentResolver resolver;

	NoteTypeStore(Context context) {
		this.resolver = context.getContentResolver();
	}

	private static Uri modelUri(long mid) {
		return Uri.withAppendedPath(FlashcardContract.ModelsContract.modelsUri, String.valueOf(mid));
	}

	private static Uri templatesUri(long mid) {
		return Uri.withAppendedPath(modelUri(mid), "templates");
	}

	private static Uri noteUri(long noteId) {
		return Uri.withAppendedPath(FlashcardContract.NotesContract.notesUri, String.valueOf(noteId));
	}

	private static Uri notesInDeckUri(long deckId) {
		return FlashcardContract.NotesContract.notesUri.buildUpon()
				.appendQueryParameter(DECK_ID_PARAM, String.valueOf(deckId)).build();
	}

	private static String[] splitFields(String joined) {
		return joined == null ? new String[0] : joined.split(FIELD_SEPARATOR, -1);
	}

	private static String joinFields(String[] fields) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) sb.append(FIELD_SEPARATOR);
			if (fields[i] != null) sb.append(fields[i]);
		}
		return sb.toString();
	}

	private static String joinTags(Set<String> tags) {
		if (tags == null) return "";
		StringBuilder sb = new StringBuilder();
		for (String tag : tags) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(Tags.normalizeTag(tag));
		}
		return sb.toString();
	}

	private static Set<String> splitTags(String joined) {
		Set<String> tags = new LinkedHashSet<>();
		if (joined != null) {
			for (String tag : joined.trim().split("\\s+")) {
				if (!tag.isEmpty()) tags.add(tag);
			}
		}
		return tags;
	}

	/** The id at the end of an inserted row's uri, or -1. */
	private static long idOf(Uri uri) {
		if (uri == null) return -1;
		try {
			return Long.parseLong(uri.getLastPathSegment());
		} catch (NumberFormatException e) {
			AppLog.warning(TAG, "no id in uri: " + uri);
			return -1;
		}
	}

	/**
	 * The number of card templates goes where NoteType reads it with getSortFieldIndex, and the
	 * sort field index where it reads it with getType.
	 */
	private NoteType readNoteType(Cursor cursor) {
		return new NoteType(this,
				cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
				cursor.getString(cursor.getColumnIndexOrThrow("name")),
				splitFields(cursor.getString(cursor.getColumnIndexOrThrow("field_names"))),
				cursor.getInt(cursor.getColumnIndexOrThrow("num_cards")),
				cursor.getString(cursor.getColumnIndexOrThrow("css")),
				cursor.getInt(cursor.getColumnIndexOrThrow("sort_field_index")));
	}

	NoteType getNoteType(long mid) {
		try (Cursor cursor = resolver.query(modelUri(mid), FlashcardContract.ModelsContract.modelProjection,
				null, null, null)) {
			if (cursor == null || !cursor.moveToFirst()) return null;
			return readNoteType(cursor);
		}
	}

	/** The note types with at least minFields fields, or null if the provider gave no cursor. */
	List<NoteType> getNoteTypes(int minFields) {
		try (Cursor cursor = resolver.query(FlashcardContract.ModelsContract.modelsUri,
				FlashcardContract.ModelsContract.modelProjection, null, null, null)) {
			if (cursor == null) return null;
			List<NoteType> result = new ArrayList<>();
			while (cursor.moveToNext()) {
				NoteType noteType = readNoteType(cursor);
				if (noteType.getFieldNames().length >= minFields) result.add(noteType);
			}
			return result;
		}
	}

	/** The id of the note type of that name, in the deck of that name if one is given, or null. */
	Long findNoteTypeId(String name, String deckName) {
		Long deckId = null;
		if (deckName != null) {
			Map<String, Long> decks = getNameToIdMap();
			deckId = decks == null ? null : decks.get(deckName);
			if (deckId == null) return null;
		}
		try (Cursor cursor = resolver.query(FlashcardContract.ModelsContract.modelsUri,
				FlashcardContract.ModelsContract.modelProjection, null, null, null)) {
			if (cursor == null) return null;
			int nameColumn = cursor.getColumnIndexOrThrow("name");
			int deckColumn = cursor.getColumnIndexOrThrow("deck_id");
			while (cursor.moveToNext()) {
				if (name.equals(cursor.getString(nameColumn))
						&& (deckId == null || deckId == cursor.getLong(deckColumn))) {
					return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				}
			}
		}
		return null;
	}

	/** Deck names mapped to deck ids, or null if the provider gave no cursor. */
	Map<String, Long> getNameToIdMap() {
		try (Cursor cursor = resolver.query(FlashcardContract.DecksContract.decksUri,
				FlashcardContract.DecksContract.deckProjection, null, null, null)) {
			if (cursor == null) return null;
			Map<String, Long> result = new LinkedHashMap<>();
			int nameColumn = cursor.getColumnIndexOrThrow("deck_name");
			int idColumn = cursor.getColumnIndexOrThrow("deck_id");
			while (cursor.moveToNext()) {
				result.put(cursor.getString(nameColumn), cursor.getLong(idColumn));
			}
			return result;
		}
	}

	/** @return the id of the new deck, or -1 */
	long createDeck(String name, String description) {
		ContentValues values = new ContentValues();
		values.put("deck_name", name);
		values.put("deck_desc", description);
		return idOf(resolver.insert(FlashcardContract.DecksContract.decksUri, values));
	}

	/** @return the id of the new note type, or -1 */
	long createNoteType(String name, String[] fieldNames, String css, long deckId, int sortFieldIndex,
			String[] templateNames, String[] qFormats, String[] aFormats) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("field_names", joinFields(fieldNames));
		values.put("num_cards", templateNames.length);
		values.put("css", css);
		values.put("deck_id", deckId);
		values.put("sort_field_index", sortFieldIndex);
		long mid = idOf(resolver.insert(FlashcardContract.ModelsContract.modelsUri, values));
		if (mid < 0) return -1;
		// The provider creates num_cards templates, which are then given their names and formats.
		for (int i = 0; i < templateNames.length; i++) {
			if (!updateField(mid, i, templateNames[i], qFormats[i], aFormats[i])) {
				AppLog.warning(TAG, "unable to set template " + i + " of note type: " + mid);
			}
		}
		return mid;
	}

	/**
	 * Changes the given settings of a note type; a null name or css and a negative deck id or sort
	 * field index are left as they are.
	 */
	boolean updateNoteType(long mid, String name, String css, long deckId, int sortFieldIndex) {
		ContentValues values = new ContentValues();
		if (name != null) values.put("name", name);
		if (css != null) values.put("css", css);
		if (deckId >= 0) values.put("deck_id", deckId);
		if (sortFieldIndex >= 0) values.put("sort_field_index", sortFieldIndex);
		if (values.size() == 0) return false;
		return resolver.update(modelUri(mid), values, null, null) > 0;
	}

	/** Sets the name and the question and answer formats of the card template at ord. */
	boolean updateField(long mid, int ord, String name, String qFormat, String aFormat) {
		ContentValues values = new ContentValues();
		values.put(TEMPLATE_NAME, name);
		values.put(TEMPLATE_QUESTION, qFormat);
		values.put(TEMPLATE_ANSWER, aFormat);
		Uri uri = Uri.withAppendedPath(templatesUri(mid), String.valueOf(ord));
		return resolver.update(uri, values, null, null) > 0;
	}

	/**
	 * Adds a card template to the note type.
	 *
	 * @return the ord of the new template, or -1
	 */
	int countNotes(long mid, String name, String qFormat, String aFormat) {
		ContentValues values = new ContentValues();
		values.put(TEMPLATE_NAME, name);
		values.put(TEMPLATE_QUESTION, qFormat);
		values.put(TEMPLATE_ANSWER, aFormat);
		return (int) idOf(resolver.insert(templatesUri(mid), values));
	}

	/**
	 * Adds a field to the note type.
	 *
	 * @return the index of the new field, or -1
	 */
	int countNotesByChecksum(long mid, String fieldName) {
		ContentValues values = new ContentValues();
		values.put(FIELD_NAME, fieldName);
		return (int) idOf(resolver.insert(Uri.withAppendedPath(modelUri(mid), "fields"), values));
	}

	int getTemplateCount(long mid) {
		try (Cursor cursor = resolver.query(templatesUri(mid), null, null, null, null)) {
			return cursor == null ? -1 : cursor.getCount();
		}
	}

	/** The number of cards of the notes of the note type, summed over its templates, or -1. */
	int getCardCount(long mid) {
		try (Cursor cursor = resolver.query(templatesUri(mid), new String[]{TEMPLATE_CARD_COUNT},
				null, null, null)) {
			if (cursor == null) return -1;
			int count = 0;
			while (cursor.moveToNext()) {
				count += cursor.getInt(0);
			}
			return count;
		}
	}

	private Cursor queryNotes(long mid, String[] projection) {
		return resolver.query(FlashcardContract.NotesContract.notesV2Uri, projection, "mid=?",
				new String[]{String.valueOf(mid)}, null);
	}

	int getNoteCount(long mid) {
		try (Cursor cursor = queryNotes(mid, new String[]{"_id"})) {
			return cursor == null ? -1 : cursor.getCount();
		}
	}

	List<Long> getNoteIds(long mid) {
		try (Cursor cursor = queryNotes(mid, new String[]{"_id"})) {
			if (cursor == null) return null;
			List<Long> ids = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				ids.add(cursor.getLong(0));
			}
			return ids;
		}
	}

	/**
	 * @param keys values of the first field to match, or null for every note of the note type
	 * @return the matching notes, or null if the provider gave no cursor
	 */
	List<NoteTypeInfo> findNotes(long mid, Set<String> keys) {
		try (Cursor cursor = queryNotes(mid, new String[]{"_id", "flds", "tags"})) {
			if (cursor == null) return null;
			List<NoteTypeInfo> notes = new ArrayList<>();
			while (cursor.moveToNext()) {
				String[] fields = splitFields(cursor.getString(1));
				if (keys != null && (fields.length == 0 || !keys.contains(fields[0]))) continue;
				notes.add(new NoteTypeInfo(cursor.getLong(0), fields, splitTags(cursor.getString(2))));
			}
			return notes;
		}
	}

	/** @return the id of the new note, or -1 */
	long addNote(long mid, long deckId, String[] fields, Set<String> tags) {
		ContentValues values = new ContentValues();
		values.put("mid", mid);
		values.put("flds", joinFields(fields));
		values.put("tags", joinTags(tags));
		return idOf(resolver.insert(notesInDeckUri(deckId), values));
	}

	/**
	 * @param fieldsList the fields (String[]) of each new note
	 * @param tagsList the tags (Set of String) of each new note, in the same order
	 * @return the number of notes added
	 */
	int addNotes(long mid, long deckId, List fieldsList, List tagsList) {
		ContentValues[] rows = new ContentValues[fieldsList.size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new ContentValues();
			rows[i].put("mid", mid);
			rows[i].put("flds", joinFields((String[]) fieldsList.get(i)));
			rows[i].put("tags", joinTags((Set<String>) tagsList.get(i)));
		}
		return resolver.bulkInsert(notesInDeckUri(deckId), rows);
	}

	/** Writes the fields of a note, and its tags unless tags is null. */
	boolean setFieldNames(long noteId, String[] fields, Set<String> tags) {
		ContentValues values = new ContentValues();
		values.put("flds", joinFields(fields));
		if (tags != null) values.put("tags", joinTags(tags));
		return resolver.update(noteUri(noteId), values, null, null) > 0;
	}

	boolean updateTags(long noteId, Set<String> tags) {
		ContentValues values = new ContentValues();
		values.put("tags", joinTags(tags));
		return resolver.update(noteUri(noteId), values, null, null) > 0;
	}

	/** Deletes the cards of the note type whose front is empty; returns their number, or -1. */
	int deleteEmptyCards(long mid) {
		return resolver.delete(Uri.withAppendedPath(modelUri(mid), "empty_cards"), null, null);
	}
}
