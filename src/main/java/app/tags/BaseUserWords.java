package app.tags;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.os.CancellationSignal;
import android.util.Pair;

import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.SqlQueryBuilder;
import com.lannora.dictroid.util.SqliteDatabase;
import com.lannora.dictroid.util.SqliteDatabaseOpener;

import java.io.File;

/**
 * A vocabulary database (core vocab or user words) attached under its own handle to the database
 * of an opener. It has a table of words, a table of tags and a tagging table that connects them;
 * their names are qualified with the handle, so queries can join them with the other attached
 * databases.
 */
public abstract class BaseUserWords implements TableNames, WordConverter {
	private static final String TAG = "uw";

	protected final Context context;
	protected final Language language;
	protected final File file;
	protected final File dbFile;
	protected final String dbName;
	protected final SqliteDatabaseOpener opener;

	/** The table of words, named "list" in user words and "words" in core vocab. */
	protected final String listTable;
	protected final String wordsTable;
	protected final String wordTable;
	protected final String tagsTable;
	protected final String taggingTable;
	/** The tagging table, whose ids the core tags cover in ranges. */
	protected final String vocabTable;

	private boolean closed = false;

	protected BaseUserWords(Context context, Language language, File file, String dbName, String wordsTable,
			String tagsTable, String taggingTable, SqliteDatabaseOpener opener) {
		this.context = context;
		this.language = language;
		this.file = file;
		this.dbFile = file;
		this.dbName = dbName;
		this.opener = opener;
		this.listTable = this.wordsTable = this.wordTable = dbName + "." + wordsTable;
		this.tagsTable = dbName + "." + tagsTable;
		this.taggingTable = this.vocabTable = dbName + "." + taggingTable;
	}

	public Language getLanguage() {
		return language;
	}

	public File getFile() {
		return file;
	}

	public SqliteDatabase getDatabase() {
		return opener.getWritableDatabase();
	}

	protected SqliteDatabase readableDatabase() {
		return opener.getReadableDatabase();
	}

	protected SqliteDatabase writableDatabase() {
		return opener.getWritableDatabase();
	}

	/** Whether the database is attached under its handle. */
	public boolean isAttached() {
		SqliteDatabase db = readableDatabase();
		return db != null && db.isAttached(dbName);
	}

	public boolean isOpen() {
		return !closed && isAttached();
	}

	/** Detaches the database; the instance is not used afterwards. */
	public void close() {
		closed = true;
		SqliteDatabase db = writableDatabase();
		if (db != null && db.isAttached(dbName)) {
			db.detachDatabase(dbName);
		}
	}

	/** Whether the words, tags and tagging tables exist in the attached database. */
	public boolean checkDatabase(boolean reportErrors) {
		SqliteDatabase db = readableDatabase();
		if (db == null) return false;
		for (String table : new String[]{wordsTable, tagsTable, taggingTable}) {
			if (!db.qualifiedTableExists(table, reportErrors)) {
				AppLog.warning(TAG, "missing table: " + table);
				return false;
			}
		}
		return true;
	}

	public boolean isAvailable(boolean reportErrors) {
		return isOpen() && checkDatabase(reportErrors);
	}

	/** The error shown when a vocabulary database is not available. */
	public static Exception createException() {
		return new SQLiteCantOpenDatabaseException("vocab database not available");
	}

	/** Whether the tags come with the app (core vocab) rather than from the user. */
	public boolean isBuiltIn() {
		return true;
	}

	public boolean isAltPhoneticAvailable() {
		return false;
	}

	public abstract boolean hasTag(String tagCode);

	/**
	 * @param wordConverter the other vocabulary, whose tags (and notes) are added as columns, or null
	 * @return the query of the items of the tag and its arguments, or null
	 */
	public abstract Pair<SqlQueryBuilder, String[]> createQuery(EntryTag tag, boolean includeAllColumns,
			WordConverter wordConverter);

	/**
	 * Runs the query of the tag, ordered by sortColumn (may be null) and the tag's order.
	 */
	public Cursor queryTagged(EntryTag tag, boolean includeAllColumns, BaseUserWords other, String sortColumn,
			int limit, int offset, CancellationSignal cancellationSignal) {
		SqliteDatabase db = readableDatabase();
		if (db == null) return null;
		Pair<SqlQueryBuilder, String[]> query = createQuery(tag, includeAllColumns, other);
		if (query == null) return null;
		String sql = query.first.buildPagedQuery(tag.orderBy(sortColumn), limit, offset);
		return db.rawQueryCancellable(sql, query.second, cancellationSignal);
	}

	/** SQL of the comma-separated core tags of the word given by its key columns, or null. */
	public String getCoreTagsSql(String... keyColumns) {
		return null;
	}

	/** SQL of the comma-separated user tags of the word given by its key columns, or null. */
	public String getUserTagsSql(String[] keyColumns) {
		return buildTagsQuery(keyColumns);
	}

	/** SQL of the tags this vocabulary holds for the word given by its key columns, or null. */
	@Override
	public String buildTagsQuery(String[] keyColumns) {
		return getCoreTagsSql(keyColumns);
	}

	/** SQL of the notes of the word given by its key columns, or null. */
	public String buildNotesQuery(String[] keyColumns) {
		return null;
	}

	@Override
	public String normalizeWords(String[] words) {
		return getUserTagsSql(words);
	}

	@Override
	public String joinWords(String[] words) {
		return buildNotesQuery(words);
	}

	@Override
	public String getWordsTable() {
		return wordsTable;
	}

	@Override
	public String getIndexTable() {
		return taggingTable;
	}

	@Override
	public String listTable() {
		return listTable;
	}

	@Override
	public String tagsTable() {
		return tagsTable;
	}

	@Override
	public String taggingTable() {
		return taggingTable;
	}
}
