/*
 * Plays AnkiDroid's flashcard provider under Robolectric, keeping everything in an in-memory
 * SQLite database made in onCreate. Decks, note types, notes and cards therefore last only as long
 * as the provider instance, unlike AnkiDroid, which keeps them in the user's collection. New
 * templates, new notes and note updates call generateCards, which adds a card for each template
 * whose front the fields change from its all-blank rendering.
 */
package com.ichi2.anki.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for AnkiDroid's flashcard content provider (authority com.ichi2.anki.flashcards),
 * which belongs to another app. Nothing registers it in the app: a test installs it with
 * Robolectric where it plays AnkiDroid. It keeps decks, note types (models) with their card
 * templates, notes and cards in an in-memory SQLite database, and answers the uris the app
 * (app/notetype/NoteTypeStore) queries and writes: decks, models, models/#, models/#/templates(/#),
 * models/#/fields, models/#/empty_cards, notes (insert), notes/# (update) and notes_v2 (query).
 * As in AnkiDroid, a note gets a card for each template whose front renders from its fields, and
 * every call needs the database permission.
 */
public class FlashcardProvider extends ContentProvider {

	public static final String AUTHORITY = "com.ichi2.anki.flashcards";

	public static final String PERMISSION = "com.ichi2.anki.permission.READ_WRITE_DATABASE";

	private static final String FIELD_SEPARATOR = "\u001f";

	private static final int DECKS = 1, MODELS = 2, MODEL = 3, TEMPLATES = 4, TEMPLATE = 5, FIELDS = 6,
			EMPTY_CARDS = 7, NOTES = 8, NOTE = 9, NOTES_V2 = 10;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(AUTHORITY, "decks", DECKS);
		MATCHER.addURI(AUTHORITY, "models", MODELS);
		MATCHER.addURI(AUTHORITY, "models/#", MODEL);
		MATCHER.addURI(AUTHORITY, "models/#/templates", TEMPLATES);
		MATCHER.addURI(AUTHORITY, "models/#/templates/#", TEMPLATE);
		MATCHER.addURI(AUTHORITY, "models/#/fields", FIELDS);
		MATCHER.addURI(AUTHORITY, "models/#/empty_cards", EMPTY_CARDS);
		MATCHER.addURI(AUTHORITY, "notes", NOTES);
		MATCHER.addURI(AUTHORITY, "notes/#", NOTE);
		MATCHER.addURI(AUTHORITY, "notes_v2", NOTES_V2);
	}

	/** A section {{#Field}}...{{/Field}} (shown if the field has text) or {{^Field}}...{{/Field}}. */
	private static final Pattern SECTION = Pattern.compile("\\{\\{([#^])([^}]+)\\}\\}(.*?)\\{\\{/\\2\\}\\}",
			Pattern.DOTALL);

	/** A field reference {{Field}}, possibly with filters as in {{text:Field}}. */
	private static final Pattern FIELD = Pattern.compile("\\{\\{(?:[^}:#^/]+:)*([^}:#^/][^}]*)\\}\\}");

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE decks (deck_id INTEGER PRIMARY KEY, deck_name TEXT NOT NULL UNIQUE, "
				+ "deck_desc TEXT, options TEXT, deck_dyn INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE models (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, field_names TEXT NOT NULL, "
				+ "css TEXT, deck_id INTEGER, sort_field_index INTEGER NOT NULL DEFAULT 0, "
				+ "type INTEGER NOT NULL DEFAULT 0, latex_post TEXT, latex_pre TEXT)");
		db.execSQL("CREATE TABLE templates (mid INTEGER NOT NULL, ord INTEGER NOT NULL, card_template_name TEXT, "
				+ "question_format TEXT, answer_format TEXT, PRIMARY KEY (mid, ord))");
		db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY, guid TEXT, mid INTEGER NOT NULL, mod INTEGER, "
				+ "usn INTEGER NOT NULL DEFAULT -1, tags TEXT, flds TEXT, sfld TEXT, csum INTEGER, "
				+ "flags INTEGER NOT NULL DEFAULT 0, data TEXT NOT NULL DEFAULT '')");
		db.execSQL("CREATE TABLE cards (nid INTEGER NOT NULL, ord INTEGER NOT NULL, did INTEGER NOT NULL, "
				+ "PRIMARY KEY (nid, ord))");
		// a collection starts with its default deck
		ContentValues deck = new ContentValues();
		deck.put("deck_id", 1);
		deck.put("deck_name", "Default");
		db.insert("decks", null, deck);
		return true;
	}

	private void checkPermission() {
		if (getContext().checkCallingOrSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("Permission not granted for: " + PERMISSION);
		}
	}

	private static long modelId(Uri uri) {
		return Long.parseLong(uri.getPathSegments().get(1));
	}

	/** The model id of the uri, bound in the table's subquery before the caller's own arguments. */
	private static String[] withModelId(Uri uri, String[] selectionArgs) {
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(modelId(uri)));
		if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
		return args.toArray(new String[0]);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		checkPermission();
		String table;
		String[] args = selectionArgs;
		switch (MATCHER.match(uri)) {
			case DECKS:
				table = "(SELECT deck_name, deck_id, (SELECT COUNT(*) FROM cards C WHERE C.did = D.deck_id) "
						+ "AS deck_count, options, deck_dyn, deck_desc FROM decks D)";
				break;
			case MODELS:
				table = "(SELECT M.*, (SELECT COUNT(*) FROM templates T WHERE T.mid = M._id) AS num_cards "
						+ "FROM models M)";
				break;
			case MODEL:
				table = "(SELECT M.*, (SELECT COUNT(*) FROM templates T WHERE T.mid = M._id) AS num_cards "
						+ "FROM models M WHERE M._id = ?)";
				args = withModelId(uri, selectionArgs);
				break;
			case TEMPLATES:
				table = "(SELECT T.*, (SELECT COUNT(*) FROM cards C JOIN notes N ON C.nid = N._id "
						+ "WHERE N.mid = T.mid AND C.ord = T.ord) AS card_count FROM templates T "
						+ "WHERE T.mid = ? ORDER BY T.ord)";
				args = withModelId(uri, selectionArgs);
				break;
			case NOTES_V2:
				table = "notes";
				break;
			default:
				throw new IllegalArgumentException("uri not supported for query: " + uri);
		}
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table);
		return builder.query(db, projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkPermission();
		switch (MATCHER.match(uri)) {
			case DECKS: {
				ContentValues deck = new ContentValues();
				deck.put("deck_name", values.getAsString("deck_name"));
				deck.put("deck_desc", values.getAsString("deck_desc"));
				return withId(uri, db.insert("decks", null, deck));
			}
			case MODELS: {
				ContentValues model = new ContentValues(values);
				Integer numCards = model.getAsInteger("num_cards");
				model.remove("num_cards");
				long mid = db.insert("models", null, model);
				if (mid < 0) return null;
				// a new note type has as many (still empty) card templates as asked for
				for (int ord = 0; numCards != null && ord < numCards; ord++) {
					insertTemplate(mid, ord, "Card " + (ord + 1), "", "");
				}
				return withId(uri, mid);
			}
			case TEMPLATES: {
				long mid = modelId(uri);
				int ord = count("SELECT COUNT(*) FROM templates WHERE mid = ?", mid);
				insertTemplate(mid, ord, values.getAsString("card_template_name"),
						values.getAsString("question_format"), values.getAsString("answer_format"));
				for (long nid : noteIds(mid)) {
					generateCards(nid, -1);
				}
				return withId(uri, ord);
			}
			case FIELDS: {
				long mid = modelId(uri);
				List<String> names = split(string("SELECT field_names FROM models WHERE _id = ?", mid));
				names.add(values.getAsString("field_name"));
				ContentValues model = new ContentValues();
				model.put("field_names", String.join(FIELD_SEPARATOR, names));
				db.update("models", model, "_id = ?", new String[]{String.valueOf(mid)});
				// the notes of the type get the new field, empty
				db.execSQL("UPDATE notes SET flds = flds || ? WHERE mid = ?", new Object[]{FIELD_SEPARATOR, mid});
				return withId(uri, names.size() - 1);
			}
			case NOTES: {
				long mid = values.getAsLong("mid");
				String deckParam = uri.getQueryParameter("deckId");
				long did = deckParam != null ? Long.parseLong(deckParam)
						: count("SELECT IFNULL(deck_id, 1) FROM models WHERE _id = ?", mid);
				ContentValues note = new ContentValues();
				note.put("guid", UUID.randomUUID().toString());
				note.put("mid", mid);
				note.put("tags", values.getAsString("tags"));
				putFields(note, mid, values.getAsString("flds"));
				long nid = db.insert("notes", null, note);
				if (nid < 0) return null;
				generateCards(nid, did);
				return withId(uri.buildUpon().clearQuery().build(), nid);
			}
			default:
				throw new IllegalArgumentException("uri not supported for insert: " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		checkPermission();
		String id = uri.getLastPathSegment();
		switch (MATCHER.match(uri)) {
			case MODEL:
				return db.update("models", values, "_id = ?", new String[]{id});
			case TEMPLATE:
				return db.update("templates", values, "mid = ? AND ord = ?",
						new String[]{String.valueOf(modelId(uri)), id});
			case NOTE: {
				ContentValues note = new ContentValues();
				if (values.containsKey("tags")) note.put("tags", values.getAsString("tags"));
				if (values.containsKey("flds")) {
					putFields(note, count("SELECT mid FROM notes WHERE _id = ?", Long.parseLong(id)),
							values.getAsString("flds"));
				}
				int rows = db.update("notes", note, "_id = ?", new String[]{id});
				// fields that now fill a template's front give the note its new cards
				if (rows > 0) generateCards(Long.parseLong(id), -1);
				return rows;
			}
			default:
				throw new IllegalArgumentException("uri not supported for update: " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		checkPermission();
		if (MATCHER.match(uri) != EMPTY_CARDS) {
			throw new IllegalArgumentException("uri not supported for delete: " + uri);
		}
		int deleted = 0;
		for (long nid : noteIds(modelId(uri))) {
			Map<Integer, String> fronts = fronts(nid);
			try (Cursor cards = db.rawQuery("SELECT ord FROM cards WHERE nid = ?", new String[]{String.valueOf(nid)})) {
				while (cards.moveToNext()) {
					int ord = cards.getInt(0);
					if (!fronts.containsKey(ord)) {
						deleted += db.delete("cards", "nid = ? AND ord = ?",
								new String[]{String.valueOf(nid), String.valueOf(ord)});
					}
				}
			}
		}
		return deleted;
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
			case MODEL:
			case TEMPLATE:
			case NOTE:
				return "vnd.android.cursor.item/vnd." + AUTHORITY;
			default:
				return "vnd.android.cursor.dir/vnd." + AUTHORITY;
		}
	}

	private void insertTemplate(long mid, int ord, String name, String question, String answer) {
		ContentValues template = new ContentValues();
		template.put("mid", mid);
		template.put("ord", ord);
		template.put("card_template_name", name);
		template.put("question_format", question);
		template.put("answer_format", answer);
		db.insert("templates", null, template);
	}

	/** Puts the fields with the sort field and the checksum of the first field, as Anki keeps them. */
	private void putFields(ContentValues note, long mid, String flds) {
		List<String> fields = split(flds);
		int sortIndex = count("SELECT sort_field_index FROM models WHERE _id = ?", mid);
		note.put("flds", flds);
		note.put("sfld", sortIndex >= 0 && sortIndex < fields.size() ? fields.get(sortIndex) : "");
		note.put("csum", checksum(fields.isEmpty() ? "" : fields.get(0)));
		note.put("mod", System.currentTimeMillis() / 1000);
	}

	/** Adds the cards the note lacks for the templates whose front it fills; did < 0 keeps its deck. */
	private void generateCards(long nid, long did) {
		if (did < 0) {
			did = count("SELECT IFNULL((SELECT did FROM cards WHERE nid = ?1 LIMIT 1), "
					+ "(SELECT IFNULL(M.deck_id, 1) FROM notes N JOIN models M ON N.mid = M._id WHERE N._id = ?1))", nid);
		}
		for (int ord : fronts(nid).keySet()) {
			ContentValues card = new ContentValues();
			card.put("nid", nid);
			card.put("ord", ord);
			card.put("did", did);
			db.insertWithOnConflict("cards", null, card, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	/**
	 * The fronts the note's fields give, by template ord. A front counts only when the fields
	 * change it: rendered with every field empty it would read differently.
	 */
	private Map<Integer, String> fronts(long nid) {
		Map<String, String> fields = new HashMap<>();
		Map<String, String> blank = new HashMap<>();
		long mid;
		try (Cursor note = db.rawQuery("SELECT N.mid, N.flds, M.field_names FROM notes N JOIN models M "
				+ "ON N.mid = M._id WHERE N._id = ?", new String[]{String.valueOf(nid)})) {
			if (!note.moveToFirst()) return new HashMap<>();
			mid = note.getLong(0);
			List<String> values = split(note.getString(1));
			List<String> names = split(note.getString(2));
			for (int i = 0; i < names.size(); i++) {
				fields.put(names.get(i), i < values.size() ? values.get(i) : "");
				blank.put(names.get(i), "");
			}
		}
		Map<Integer, String> fronts = new HashMap<>();
		try (Cursor templates = db.rawQuery("SELECT ord, question_format FROM templates WHERE mid = ?",
				new String[]{String.valueOf(mid)})) {
			while (templates.moveToNext()) {
				String format = templates.getString(1) == null ? "" : templates.getString(1);
				String front = render(format, fields);
				if (!front.equals(render(format, blank))) {
					fronts.put(templates.getInt(0), front);
				}
			}
		}
		return fronts;
	}

	static String render(String format, Map<String, String> fields) {
		String text = format;
		Matcher section;
		while ((section = SECTION.matcher(text)).find()) {
			String value = fields.get(section.group(2).trim());
			boolean filled = value != null && !value.trim().isEmpty();
			boolean shown = "#".equals(section.group(1)) == filled;
			text = text.substring(0, section.start()) + (shown ? section.group(3) : "") + text.substring(section.end());
		}
		Matcher field = FIELD.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (field.find()) {
			String value = fields.get(field.group(1).trim());
			field.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
		}
		field.appendTail(sb);
		return sb.toString();
	}

	/** The first 8 hex digits of the SHA-1 of the text, as Anki's note checksum. */
	private static long checksum(String text) {
		try {
			byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			return ((sha1[0] & 0xffL) << 24) | ((sha1[1] & 0xffL) << 16) | ((sha1[2] & 0xffL) << 8) | (sha1[3] & 0xffL);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private List<Long> noteIds(long mid) {
		List<Long> ids = new ArrayList<>();
		try (Cursor notes = db.rawQuery("SELECT _id FROM notes WHERE mid = ?", new String[]{String.valueOf(mid)})) {
			while (notes.moveToNext()) ids.add(notes.getLong(0));
		}
		return ids;
	}

	private int count(String sql, long arg) {
		try (Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(arg)})) {
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		}
	}

	private String string(String sql, long arg) {
		try (Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(arg)})) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	private static List<String> split(String joined) {
		List<String> parts = new ArrayList<>();
		if (joined != null) {
			for (String part : joined.split(FIELD_SEPARATOR, -1)) parts.add(part);
		}
		return parts;
	}

	private static Uri withId(Uri uri, long id) {
		return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
	}
}
