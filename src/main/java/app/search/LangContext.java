/*
 * Ties one language to its SQLite database, a dictionary manager and an optional user notes store,
 * and routes each query type to a stream of entries. Subclasses supply the database opener, the
 * tag, word and lookup queries, the settings, the word key and the entry cache. The base class
 * builds the joined cursor that merges vocabulary rows with dictionary meanings. Dictionary files
 * are attached as named databases under the instance lock, and setUp, onDestroy and close drive
 * the flags that isReady reads. A nested adapter lays out a details list from a header, tag and
 * notes rows and paired dictionary rows.
 */
package app.search;

import search.BaseQuery;
import search.DictQuery;
import search.Tag;
import search.TagType;
import search.TagUtils;

import app.search.result.ResultEntry;
import app.stream.QueryState;

import app.analytics.AnalyticsFacade;

import app.dict.DictInfo;
import app.dict.DictInstallReceiver.DictState;
import app.dict.DictManager;
import app.dict.DictSession;
import app.dict.DictSession.DictSettings;

import app.dict.entry.Entry;
import app.dict.entry.Item;
import app.dict.entry.Meaning;
import app.dict.entry.MeaningMergeStrategy;
import app.dict.entry.MeaningProvider;
import app.dict.entry.MeaningReader;
import app.dict.entry.Refreshable;
import app.dict.entry.TaggedEntry;
import app.dict.entry.VocabCursorHelper;

import app.stream.CursorEntryStream;
import app.stream.EmptyStream;
import app.stream.EntryAppendable;
import app.stream.EntryStream;
import app.stream.SearchEntryStream;
import app.stream.SingleEntryStream;

import app.tags.BaseUserWords;
import app.tags.CoreVocab;
import app.tags.EntryItem;
import app.tags.EntryTag;
import app.tags.RangeTag;
import app.tags.UserWordStore;
import app.tags.WordTag;

import com.lannora.dictroid.util.BitmapFiles;

import app.dict.hanzi.EntryIndex;

import search.LanguageHandler;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteException;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannora.dictroid.R;
import com.lannora.dictroid.dict.DictException;
import com.lannora.dictroid.dict.DictPlugin;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.ui.ColoredClickableSpan;
import com.lannora.dictroid.ui.ContextBaseAdapter;
import com.lannora.dictroid.ui.DetailsActivity;
import com.lannora.dictroid.util.SqlUtil;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.ContextPrefsSource;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.SqlQueryBuilder;
import com.lannora.dictroid.util.SqliteDatabase;
import com.lannora.dictroid.util.SqliteDatabaseOpener;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;

import app.lookup.LookupItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * Base class for language specific stuff. To be subclassed for specific languages.
 */
public abstract class LangContext implements AnkiCollection {
	private static final String TAG = "d";
	
	/**
	 * Any change or invalidation reported by the notes store pauses the app context; it is
	 * registered in the constructor only when a store exists.
	 */
	private DataSetObserver dataObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			appContext.onPause();
		}

		@Override
		public void onInvalidated() {
			appContext.onPause();
		}
		
	};

	/**
	 * The language for this context.
	 */
	public final LanguageHandler lang;

	/**
	 * The application context.
	 */
	protected final AppContext appContext;

	/**
	 * Every query, attach and detach in this class goes through this opener's writable database.
	 */
	protected final SqliteDatabaseOpener dbHelper;
	
	private final DictManager dictManager;

	private final UserWordStore notesStore;

	/**
	 * The last note ID which was invoked.
	 */
	private String lastNoteId = null;

	/**
	 * Volatile so that isReady called from another thread sees writes made by setUp and onDestroy.
	 * Only onDestroy sets destroyed, and nothing here clears it, so a destroyed context never
	 * reports ready again.
	 */
	private volatile boolean ready = false, destroyed = false;

	protected LangContext(LanguageHandler lang, AppContext appContext) {
		this.lang = lang;
		this.appContext = appContext;
		// createDbHelper is abstract and runs during construction, before subclass fields are
		// initialised, and the notes store attached below uses its result.
		this.dbHelper = createDbHelper();
		this.dictManager = new DictManager(this);
		// The null checks on notesStore that follow treat a null store as a language without
		// notes, which is also what isNotesEnabled reports.
		this.notesStore = UserWordStore.attach(lang.getLanguage(), this.dbHelper, getContext());
		if (notesStore != null)
			notesStore.registerObserver(dataObserver);
	}

	protected abstract SqliteDatabaseOpener createDbHelper();

	@Override
	public final EntryStream searchByWord(Tag tag) {
		// User tags go to the tag query and all other tags go to the word query; a null from
		// either subclass factory becomes an empty stream, so callers never receive null.
		EntryStream result = tag.isUser() ? createTagQuery(tag) : createWordQuery(tag);
		return result == null ? new EmptyStream(this) : result;
	}

	protected abstract CursorEntryStream createTagQuery(Tag query);
	
	protected abstract CursorEntryStream createWordQuery(Tag query);

	@Override
	public EntryStream query(BaseQuery blankQuery) {
		// Dispatches on the runtime type: tags go to searchByWord, dictionary queries to
		// searchByLookup and search queries to searchImport; any other type throws
		// UnsupportedOperationException naming its class.
		if (blankQuery == null)
			throw new NullPointerException("query null");
		if (blankQuery instanceof Tag) {
			return searchByWord((Tag) blankQuery);
		} else if (blankQuery instanceof DictQuery) {
			return searchByLookup((DictQuery) blankQuery);
		} else if (blankQuery instanceof search.SearchQuery)
			return searchImport((search.SearchQuery) blankQuery);
		else if (blankQuery instanceof search.SearchQuery)
			throw new IllegalStateException("attempt to create import stream at lang level");
		else
			throw new UnsupportedOperationException("this type of query not yet supported: " + 
					blankQuery.getClass().getSimpleName());
	}

	@Override
	public Context getContext() {
		return appContext.context;
	}

	@Override
	public void onDictStateChanged(DictPlugin plugin, DictState state) {
		dictManager.onStateChanged(plugin, state);
	}

	/**
	 * This shares its lock with releaseDict, so attaching and detaching under the same name do not
	 * interleave.
	 */
	public synchronized SqliteDatabase openDatabase(String name, File dbFile, boolean testOnly) {
		// No password is passed, so the file is always attached through copyFromFile rather than
		// the keyed variant.
		return attachDatabase(name, dbFile, null, testOnly);
	}

	/**
	 * Attaches dbFile under the alias name on the shared writable database. If that alias is
	 * already attached to the same file and testOnly is false, the database is returned untouched.
	 * Otherwise any existing attachment under the name is detached first, then the file is
	 * attached, with a key when the password is not blank.
	 */
	private SqliteDatabase attachDatabase(String name, File dbFile, String password,
			boolean testOnly) {
		SqliteDatabase dbLocal = dbHelper.getWritableDatabase();
		if (dbLocal == null)
			throw new IllegalStateException("Unable to get readable database");

		dbLocal.getSqliteVersion(appContext.context);

		File oldDbFile = dbLocal.getDatabaseFile(name);

		// delete is true whenever the name is already attached, so a testOnly call detaches and
		// re-attaches even the same file.
		boolean delete = oldDbFile != null;
		if (oldDbFile != null && !testOnly && oldDbFile.equals(dbFile))
			// already attached
			return dbLocal;
		if (delete)
			releaseDict(name);
		if (TextHelper.isBlank(password))
			dbLocal.copyFromFile(dbFile, name);
		else
			dbLocal.copyFromFileWithKey(dbFile, password, name);
		return dbLocal;
	}

	/**
	 * Perform a dictionary look up using an already-formulated query.
	 */
	public final EntryStream searchByLookup(final DictQuery query) {
		// The stream is keyed by the query's URI and gets its single item from the subclass's
		// createLookup for the same query.
		return new SingleEntryStream(query.toUri(null), this) {

			@Override
			protected Item createEntry() {
				return createLookup(query);
			}
		};
	}

	protected abstract Item createLookup(DictQuery query);
	
	/**
	 * Returns an entry stream for given term
	 */
	public final EntryStream searchImport(search.SearchQuery query) {
		// The query state is built over this one context only, so the resulting stream covers
		// nothing outside this language.
		QueryState result = QueryState.create(query, Collections.singleton(this), null);
		// Only a search state is wrapped; no state yields an empty stream.
		if (result != null)
			return new SearchEntryStream(result, appContext);
		else
			return new EmptyStream(this);
	}

	public boolean isEnabledByPrefs() {
		// Enabled state comes only from the text-selectable preference of the app context.
		return AppPreferences.isTextSelectable(getContext());
	}

	@Override
	public Language getLanguage() {
		return lang.getLanguage();
	}

	@Override
	public void close() {
		// Closes the notes store and clears the dictionary sessions before the database is
		// handled, each step guarded by a null check.
		if (notesStore != null)
			notesStore.close();
		if (dictManager != null)
			dictManager.clear();
		SqliteDatabase dbLocal = dbHelper.getWritableDatabase();
		if (dbLocal != null) {
			dbLocal.open();
			dbLocal.close();
		}
	}

	@Override
	public LanguageHandler getLang() {
		return lang;
	}

	@Override
	public SortedSet<DictSession> getDicts() {
		return dictManager.getSortedSessions();
	}

	@Override
	public AppContext getAppContext() {
		return appContext;
	}

	@Override
	public void setNoteId(String noteId) {
		// Blank ids, ids longer than ten characters and repeats of the last id are ignored. Only a
		// new id is remembered and logged; for example, calling with "123" twice logs once.
		if (TextHelper.isBlank(noteId))
			return;
		if (noteId.length() > 10)
			return;
		if (AppUtils.equalsNullSafe(lastNoteId, noteId))
			return;
		lastNoteId = noteId;
		// Ids longer than four characters whose second character is either of the two listed
		// characters are remembered but not logged. lastNoteId is set before this check, so a
		// repeat of such an id is dropped as well.
		if (noteId.length() > 4) {
			char ch = noteId.charAt(1);
			if (ch == '\u8b1d' || ch == '\u8c22')
				return;
		}
		AnalyticsFacade.logWordLookupResult("_nid:", noteId, getSettings());
	}

	@Override
	public boolean isDbEmpty() {
		// A missing or closed writable database counts as empty; no table contents are inspected.
		SqliteDatabase db = dbHelper.getWritableDatabase();
		if (db == null)
			return true;
		return !db.isOpen();
	}

	/**
	 * Helper class for building cursor selections.
	 * 
	 */
	private static class QueryBuilder {

		/**
		 * The outer SQL builder that projections, joins and max columns are added to; queryCursor
		 * builds the final grouped query from the same instance.
		 */
		private final SqlQueryBuilder selection;

		/**
		 * One entry per meaning source, pairing a reader with the column names it needs;
		 * toRowParser turns the names into cursor indexes, and list order decides which source
		 * wins.
		 */
		private final List<Pair<MeaningReader, String[]>> columns = new ArrayList<Pair<MeaningReader, String[]>>();

		private final boolean useAltPhonetic, allowPhonetic;

		private QueryBuilder(SqlQueryBuilder selection, boolean useAltPhonetic, boolean allowPhonetic) {
			this.selection = selection;
			this.useAltPhonetic = useAltPhonetic;
			this.allowPhonetic = allowPhonetic;
		}

		/**
		 * A reader added here brings its own columns and adds no join to the query.
		 */
		private void addRowParser(MeaningReader reader) {
			columns.add(Pair.create(reader, reader.getColumns()));
		}

		private void appendPhoneticClause(DictSettings settings, String alias, String groupCol,
				StringBuilder nullWhere) {
			// Each settings column is selected as alias.column under the name alias_column; for
			// example, alias d1 and column defn give d1.defn selected as d1_defn, so dictionaries
			// with the same column names can share one row.
			String[] colNames = settings.getColumns();
			String[] aliasNames = new String[colNames.length];
			for (int i = 0; i < colNames.length; i++) {
				String colName = colNames[i];
				String dotColName = alias + "." + colName;
				String aliasCol = alias + "_" + colName;
				selection.addAliasedColumn(dotColName, aliasCol);
				aliasNames[i] = aliasCol;
			}
			columns.add(Pair.create(settings, aliasNames));
			// A max column can be added only by settings with a priority. Once one exists, queryCursor
			// groups the result by V._id.
			if (settings.hasPriority()) {
				String maxCol = settings.orderColumn(alias);
				if (maxCol != null)
					selection.addMaxColumn(maxCol);
			}

			// The IS NULL conditions of all earlier joins go into this join's clause, and an empty
			// builder means no condition for the first join.
			String where = TextHelper.isBlank(nullWhere) ? null : nullWhere.toString();
			String sel = settings.joinClause(alias, groupCol, where, allowPhonetic);
			selection.leftOuterJoin(sel);

			// After this join its own first column's IS NULL test is appended with AND, so the
			// next join sees conditions for every earlier one. Example: after d1 then d2 the
			// builder holds d1 and d2 conditions joined by AND. The settings must have at least
			// one column, or colNames[0] throws.
			if (nullWhere.length() > 0)
				nullWhere.append(" AND ");
			nullWhere.append(alias + "." + colNames[0] + " IS NULL");
		}

		private void appendPhoneticClauses(DictSettings settings, String alias,
				StringBuilder nullWhere) {
			// The alternate join is added only when the builder allows alternate phonetics and the
			// settings pass it through. It uses the alias with an _alt suffix and joins on
			// vocab_alt_phonetic instead of vocab_phonetic, extending the same chain of null
			// conditions.
			boolean altPhonetic = useAltPhonetic && settings.passThrough(allowPhonetic);
			appendPhoneticClause(settings, alias, "vocab_phonetic", nullWhere);
			if (altPhonetic)
				appendPhoneticClause(settings, alias + "_alt", "vocab_alt_phonetic", nullWhere);
		}

		/**
		 * Tries the readers in list order and returns the first non-null meaning, or null when no
		 * reader yields one for the current row.
		 */
		private static Meaning findFirstRow(List<Pair<MeaningReader, int[]>> columns, Cursor cursor) {
			for (Pair<MeaningReader, int[]> pair : columns) {
				Meaning meaning = pair.first.readMeaning(cursor, pair.second);
				if (meaning != null)
					return meaning;
			}
			return null;
		}

		public MeaningProvider toRowParser(final Cursor cursor) {
			// Returns null when no reader or join was registered, so the merge strategy receives
			// no dictionary parser.
			if (columns.isEmpty())
				return null;
			
			List<Pair<MeaningReader, int[]>> rowParseList = new ArrayList<Pair<MeaningReader, int[]>>();
			for (Pair<MeaningReader, String[]> pair : columns) {
				MeaningReader parser = pair.first;
				String[] cols = pair.second;
				// Indexes are looked up once against this cursor's result columns; a name missing
				// from the result gives -1 from getColumnIndex.
				int[] colNums = new int[cols.length];
				for (int i = 0; i < colNums.length; i++)
					colNums[i] = cursor.getColumnIndex(cols[i]);
				rowParseList.add(Pair.create(parser, colNums));
			}
			// The provider keeps the cursor and reads whatever row it is positioned on at each
			// call.
			return () -> LangContext.QueryBuilder.findFirstRow(rowParseList, cursor);
		}
	}

	@Override
	public Pair<Cursor, MeaningProvider> queryCursor(EntryTag tag,
			MeaningMergeStrategy meaningStrategy, boolean expandSecondary, boolean vocabFilter,
			String sortColOverride, int limit, int offset) {
		// A WordTag queries the notes store first, with vocabulary as secondary only when
		// vocabFilter is set. An EntryItem queries vocabulary first, with notes as secondary only
		// when expandSecondary was set, and expandSecondary is then replaced by vocabFilter for
		// the createQuery call.
		boolean preferPutOngoing = tag instanceof WordTag;
		BaseUserWords primaryDb;
		BaseUserWords secondaryDb;
		if (preferPutOngoing) {
			primaryDb = getNotes();
			secondaryDb = vocabFilter ? getVocab() : null;
		} else if (tag instanceof EntryItem) {
			primaryDb = getVocab();
			secondaryDb = expandSecondary ? getNotes() : null;
			expandSecondary = vocabFilter;
		} else
			throw new IllegalArgumentException("unknown tag type: " + tag);

		// Returns null rather than an empty cursor when the primary store, its query or the
		// database is unavailable.
		if (primaryDb == null)
			return null;

		Pair<SqlQueryBuilder, String[]> queryPair = primaryDb.createQuery(tag, expandSecondary,
				secondaryDb);
		if (queryPair == null)
			return null;

		SqlQueryBuilder query = queryPair.first;
		String querySql = query.buildQuery();
		String[] selectionArgs = queryPair.second;
		SqliteDatabase dbOb = dbHelper.getWritableDatabase();
		if (dbOb == null)
			return null;

		Set<DictSession> dicts = getDicts();
		boolean allowPhonetic;
		// Dictionary columns are left out for vocab-only merges and for a language with no
		// dictionaries; both cases log a warning.
		if (meaningStrategy == MeaningMergeStrategy.VOCAB_ONLY) {
			allowPhonetic = false;
			AppLog.warning(TAG, "Unnecessary call to lang context for vocab-only query: "
					+ querySql);
		} else if (dicts.isEmpty()) {
			allowPhonetic = false;
			AppLog.warning(TAG, "No dicts for lang context: " + lang.getLanguage());
		} else
			allowPhonetic = true;
		// wrap the vocab query as "V" so dictionary columns can be joined onto it
		query = new SqlQueryBuilder("(" + querySql + ") V");
		// The primary query becomes subquery V, so all of its columns stay in each row and
		// dictionary columns are added beside them.
		query.addProjection("V.*");
		QueryBuilder queryCols;
		if (allowPhonetic) {
			// Alternate phonetic joins need both an alternate phonetic on the tag and support for
			// it in the primary store.
			boolean useAltPhonetic = tag.getAltPhonetic() != null;
			useAltPhonetic = useAltPhonetic && primaryDb.isAltPhoneticAvailable();
			queryCols = new QueryBuilder(query, useAltPhonetic, allowPhonetic);
			StringBuilder nullWherePhonetic = new StringBuilder();
			// Dictionaries are visited in the order of the sorted set from getDicts, which sets
			// both the join order and the order in which findFirstRow tries their readers.
			for (DictSession dict : dicts) {
				DictInfo dictInfo = dict.getInfo();
				MeaningReader meaningReader = tag.createDisplay(dict);
				// A dictionary whose tag display is null is joined in SQL under its dictionary
				// name as alias; otherwise its reader is registered and no join is added for it.
				if (meaningReader == null) {
					String dictAlias = dictInfo.getDictName();
					queryCols.appendPhoneticClauses(dict.getSettings(), dictAlias, nullWherePhonetic);
					continue;
				} else
					queryCols.addRowParser(meaningReader);
			}
		} else
			queryCols = null;
		// Rows are grouped by V._id only when some join added a max column, collapsing rows with
		// the same V._id into one.
		String groupBy = query.hasMaxColumns() ? "V._id" : null;
		String orderBy = tag.orderBy(sortColOverride);
		String sql2 = query.buildGroupedQuery(groupBy, orderBy, limit, offset);
		Cursor cur = dbOb.rawQuery(sql2, selectionArgs);
		// The cursor is returned with a provider that the strategy builds from the vocabulary row
		// helper and the dictionary row parser, which may be null.
		return Pair.create(cur, meaningStrategy.merge(VocabCursorHelper.fromCursor(cur),
				queryCols == null ? null : queryCols.toRowParser(cur)));
	}

	/**
	 * Rows run in this order: one header; when notes are enabled, a tag row and, if the notes are
	 * not blank, a notes line; then a dictionary header and a definition row for each item.
	 * Example: notes enabled, non-blank notes and 2 items give 2 + 1 + 4 = 7 rows.
	 */
	public abstract class TagListAdapter extends ContextBaseAdapter implements Refreshable {

		private final boolean notesEnabled;

		/**
		 * Stays null when notes are disabled, since updateNotes returns early in that case, so the
		 * notes line can only appear when notes are enabled.
		 */
		private String notes;

		/**
		 * Copied from the list passed in, so later changes to the caller's list do not change the
		 * row count.
		 */
		private final List<Entry> items;

		protected final Entry entry;

		protected ViewGroup altHeaderLayout;

		/**
		 * Built once and reused; its view tag holds the LookupItem that fillTags and refreshNotes
		 * read back.
		 */
		protected LinearLayout headerLayout;

		protected TagListAdapter(Entry entry, List<Entry> items, Context context) {
			super(context);

			this.entry = entry;
			// getTag is abstract and called during construction, before subclass fields are
			// initialised.
			LookupItem tag = getTag();
			this.notesEnabled = isNotesEnabled();
			if (notesEnabled) {
					// The label cached on the entry is used first. Notes are read from the store
					// only when that label is null and the entry is not a user tag, and the result
					// is stored back on the entry.
					String notes = entry.getLabel();
					if (notes == null && !isUserTag(entry)) {
						UserWordStore notesLocal = getNotes();
						if (notesLocal != null) {
							notes = notesLocal.readNotes(tag);
							entry.setLabel(notes);
						}
					}
					this.notes = notes;
				} else
					this.notes = null;

			this.items = new ArrayList<Entry>(items);
		}

		/**
		 * For a TaggedEntry, the type segment is at index 3 when the first path segment is
		 * "hanping" or "dictroid", and at index 2 otherwise. A URI with no path segments throws. A
		 * ResultEntry of a user list always counts as a user tag.
		 */
		private boolean isUserTag(Entry entry) {
			if (entry instanceof TaggedEntry) {
				List<String> pathSegments = ((TaggedEntry) entry).getUri().getPathSegments();
				String firstSegment = pathSegments.get(0);
				int typeIdx = "hanping".equals(firstSegment) || "dictroid".equals(firstSegment) ? 3
						: 2;
				// A URI too short to hold the type segment does not count as a user tag.
				if (typeIdx < pathSegments.size())
					if (TagType.parse(pathSegments.get(typeIdx)) == TagType.USER)
						return true;
			} else if (entry instanceof ResultEntry && ((ResultEntry) entry).isUser())
				return true;
			return false;
		}

		abstract protected LookupItem getTag();

		/**
		 * Reloads the notes, saves them on the entry and notifies the list, whose row count
		 * changes if the notes switch between blank and non-blank.
		 */
		private void updateNotes(LookupItem tag) {
			if (!notesEnabled)
				return;
			UserWordStore notesLocal = getNotes();
			if (notesLocal != null) {
				this.notes = notesLocal.readNotes(tag);
				entry.setLabel(notes);
				notifyDataSetChanged();
			}
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public int getCount() {
			// One header row, plus a tag row when notes are enabled, plus a notes line for
			// non-blank notes, plus two rows per item.
			int rows = notesEnabled ? 2 : 1;
			if (!TextHelper.isBlank(notes))
				rows++;
			rows += 2 * items.size();
			return rows;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Matches the values from getItemViewType: 0 header, 1 tag row, 2 notes line, 3
			// dictionary header, 4 definition.
			return 5;
		}

		@Override
		public int getItemViewType(int position) {
			// Each leading row is subtracted as it is passed, so the rest indexes the item rows,
			// even for a dictionary header and odd for a definition. Example: notes enabled, blank
			// notes, position 4 becomes 2 and gives type 3.
			if (position == 0)
				return 0; // normal header
			position--;

			if (notesEnabled) {
					if (position == 0)
						return 1; // tag header
					position--;

					if (!TextHelper.isBlank(notes)) {
						if (position == 0)
							return 2; // notes line
						position--;
					}
				}

			return position % 2 == 0 ? 3 : 4; // dict header : defn (normal)
		}

		@Override
		public boolean isEnabled(int position) {
			// No row is selectable as a list item; taps reach only the listeners set on the views
			// themselves.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Uses the same position stepping as getItemViewType. The header is recycled from
			// convertView, the tag and notes rows reuse the adapter's cached layouts, and item
			// rows are built fresh by the subclass; for example, a remainder of 5 gives offset 2
			// and a definition view.
			if (position == 0)
				return convertView == null ? createHeaderView(parent) : convertView;
			position--;

			if (notesEnabled) {
					if (position == 0) {
						if (headerLayout == null) {
							this.headerLayout = createTagLayout(parent);
							headerLayout.setTag(getTag());
						}
						fillTags(headerLayout);
						return headerLayout;
					}
					position--;

					if (!TextHelper.isBlank(notes)) {
						if (position == 0) {
							if (altHeaderLayout == null)
								this.altHeaderLayout = createNotesView(parent);
							bindNotesView(altHeaderLayout);
							return altHeaderLayout;
						}
						position--;
					}
				}

			int offset = position / 2;
			boolean header = position % 2 == 0;
			return header ? createEntryView(offset, parent) : createDefinitionView(offset, parent);
		}

		/**
		 * location starts at 0
		 */
		abstract protected View createDefinitionView(int location, ViewGroup parent);

		/**
		 * location starts at 0
		 */
		abstract protected View createEntryView(int location, ViewGroup parent);

		abstract protected View createHeaderView(ViewGroup parent);

		private ViewGroup createNotesView(ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			ViewGroup tagLayout = (ViewGroup) inflater.inflate(R.layout.notes_header, parent,
					false);
			// Both the layout and its text view open the note dialog, and only when the hosting
			// activity is a details activity.
			View.OnClickListener listener = TagListAdapter::onNotesClick;
			tagLayout.setOnClickListener(listener);
			TextView name = (TextView) tagLayout.findViewById(android.R.id.text1);
			name.setOnClickListener(listener);
			return tagLayout;
		}

		private static void onNotesClick(View view) {
			Activity activity = AppUtils.getActivity(view.getContext());
			if (activity instanceof DetailsActivity)
				((DetailsActivity) activity).showNoteDialog();
		}

		private void bindNotesView(ViewGroup notesView) {
			TextView name = (TextView) notesView.findViewById(android.R.id.text1);
			TagUtils.setTextWithTags(notes, false, true, name);
		}

		@Override
		public void refreshNotes() {
			// The item comes from headerLayout's view tag, so notes refresh only after the tag row
			// has been shown; before that it just logs a warning.
			if (!notesEnabled)
				return;
			if (headerLayout == null) {
				AppLog.warning(TAG,
						"Unable to refresh notes because cannot grab word from tags layout!");
			} else
				updateNotes((LookupItem) headerLayout.getTag());
		}

		@Override
		public void refreshTags() {
			LinearLayout layout = this.headerLayout;
			if (layout != null)
				fillTags(layout);
		}

		/**
		 * Rebuilds the tag row from scratch. It may add one grey tag for an automatic vocabulary
		 * set matching the item, then either a single plus view when the item has no user tags or
		 * one view per user tag. Taps open the tag dialog; long presses first try to add an
		 * automatic custom tag.
		 */
		protected void fillTags(ViewGroup layout) {
			Context context = layout.getContext();
			Activity activity = AppUtils.getActivity(context);
			LookupItem tag = (LookupItem) layout.getTag();
			layout.removeAllViews();
			int padding = BitmapFiles.dpToPx(6, context);
			LayoutInflater inflater = LayoutInflater.from(context);
			CoreVocab vocabLocal = getVocab();
			if (vocabLocal != null) {
				Collection<?> autoTagSets = vocabLocal.findWordsFor(tag);
				if (!autoTagSets.isEmpty()) {
					// Only the first returned set is shown, and it is cast to RangeTag, so the
					// vocabulary must return range tags here.
					RangeTag matchingTag = (RangeTag) autoTagSets.iterator().next();
					View tagView = createTagView(R.layout.tag_grey, false, matchingTag.getLabel(),
							padding, layout, inflater);
					tagView.setOnClickListener(view -> showNoteToast(view));
					tagView.setOnLongClickListener(view -> showNoteOnLongClick(tag, matchingTag, view));
					layout.addView(tagView);
				}
			}
			View.OnClickListener singleListener = view -> TagListAdapter.openTagDialog(activity, view);
			View.OnLongClickListener listener = view -> handleLongClick(activity, tag, layout, singleListener, view);
			Set<String> userTags = appContext.getTracker().getTagsFor(tag);
			if (userTags == null || userTags.isEmpty()) {
				View plusView = createPlusView("+", padding, layout, inflater);
				plusView.setOnClickListener(singleListener);
				plusView.setOnLongClickListener(listener);
				layout.addView(plusView);
			} else {
				for (String mainTag : userTags) {
					View tagView = createTagView(R.layout.tag_grey, true, mainTag, padding, layout,
							inflater);
					tagView.setOnClickListener(singleListener);
					tagView.setOnLongClickListener(listener);
					layout.addView(tagView);
				}

			}
		}

		/**
		 * Adds an automatic custom tag at the activity's current location; a non-negative result
		 * counts as added, shows a toast and redraws the row. Otherwise, and for any other
		 * activity, it falls back to the tap action. The long press is always consumed.
		 */
		private boolean handleLongClick(Activity activity, LookupItem tag, ViewGroup layout, View.OnClickListener singleListener,
				View v) {
			UserWordStore notesLocal = getNotes();
			if (notesLocal != null && activity instanceof DetailsActivity) {
				if (notesLocal.addAutoCustomTag(tag, ((DetailsActivity) activity)
						.getCurrentLocation()) >= 0) {
					Toaster.showResToast(context, R.string.tag_repetitive_added);
					if (layout != null)
						fillTags(layout);
					return true;
				}
			}
			singleListener.onClick(v);
			return true;
		}

		private static void openTagDialog(Activity activity, View view) {
			if (activity instanceof DetailsActivity) {
				((DetailsActivity) activity).showTagDialog();
			}
		}

		private void showNoteToast(View view) {
			Context context = this.context;
			Toaster.showToast(context, context.getString(2131952324));
		}

		private boolean showNoteOnLongClick(LookupItem tag, RangeTag rangeTag, View view) {
			// The toast text is built by the range tag from the subclass's word key for the item.
			CharSequence line = rangeTag.buildDescription(getWordKey(tag), context);
			Toaster.showToast(context, line);
			return true;
		}

		private View createPlusView(String contents, int padding, ViewGroup layout,
				LayoutInflater inflater) {
			View tagView;
			tagView = inflater.inflate(R.layout.plus_icon, layout, false);
			tagView.setPadding(padding, padding, padding, padding);
			TextView text = (TextView) tagView.findViewById(android.R.id.text1);
			text.setText(contents);
			text.setPadding(text.getPaddingLeft(), text.getPaddingTop() - padding / 3,
					text.getPaddingRight(), text.getPaddingBottom());
			return tagView;
		}

		private View createTagView(int style, boolean isRed, String contents, int padding,
				ViewGroup layout, LayoutInflater inflater) {
			View tagView;
			tagView = inflater.inflate(style, layout, false);
			tagView.setPadding(padding, padding, padding, padding);
			TextView text = (TextView) tagView.findViewById(android.R.id.text1);
			text.setText(contents);
			text.setPadding(text.getPaddingLeft(), text.getPaddingTop() - padding / 3,
					text.getPaddingRight(), text.getPaddingBottom());
			text.setBackground(isRed ? TagUtils.getBlueIcon(text.getContext()) : TagUtils
					.getRedIcon(text.getContext()));
			return tagView;
		}

		protected LinearLayout createTagLayout(ViewGroup parent) {
			Context context = parent.getContext();
			LinearLayout tagLayout = new LinearLayout(context);
			// A horizontal, centered row of fixed 40 dp height, with 12 dp side padding, 8 dp top
			// padding and none at the bottom.
			tagLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					BitmapFiles.dpToPx(40, context)));
			int paddingH = BitmapFiles.dpToPx(12, context);
			tagLayout.setPadding(paddingH, BitmapFiles.dpToPx(8, context), paddingH,
					BitmapFiles.dpToPx(0, context));
			tagLayout.setGravity(Gravity.CENTER);
			tagLayout.setOrientation(LinearLayout.HORIZONTAL);
			return tagLayout;
		}

		protected Spannable createNotesHeader(Context context) {
			SpannableString notesHeaderText = new SpannableString(
					context.getString(R.string.notes)
							+ "\n");
			// The header text is made clickable to open the note dialog only when there are no
			// notes yet.
			if (TextHelper.isBlank(notes)) {
				ColoredClickableSpan noteAnchor = new ColoredClickableSpan() {

					@Override
					public void onClick(View widget) {
						Activity activity = AppUtils.getActivity(widget.getContext());
						if (activity instanceof DetailsActivity)
							((DetailsActivity) activity).showNoteDialog();
					}
				};
				notesHeaderText.setSpan(noteAnchor, 0, notesHeaderText.length(), 0);
			}
			return notesHeaderText;
		}

		protected Entry getEntry(int location) {
			// location is the zero-based item index, as computed in getView; values outside the
			// list throw.
			return items.get(location);
		}
	}
	
	@Override
	public boolean matchSpelling(SearchQuery query, WildcardMode wildcard, boolean spacesFound,
			EntryAppendable entries) {
		// A null query or an empty dictionary set counts as a match. Otherwise each dictionary
		// appends its matches in turn, and the first one returning false stops the loop and
		// returns false.
		if (query == null)
			return true;
		Set<DictSession> dicts = getDicts();
		if (dicts.isEmpty())
			return true;
		for (DictSession dict : dicts) {
			try {
				if (!dict.appendMatches(query, wildcard, entries))
					return false;
			} catch (SQLiteException e) {
				// Only disk or corruption errors are wrapped in a DictException naming the failing
				// dictionary; other SQLite errors are rethrown unchanged.
				if (!SqlUtil.isDiskOrCorruption(e))
					throw e;
				throw new DictException(dict, e);
			}
		}
		return true;
	}

	protected abstract ContextPrefsSource getSettings();

	@Override
	public DictManager getDictManager() {
		return dictManager;
	}

	@Override
	public UserWordStore getNotes() {
		return notesStore;
	}

	@Override
	public synchronized void releaseDict(String name) {
		dbHelper.getWritableDatabase().detachDatabase(name);
	}

	@Override
	public void refresh() {
		// The entry cache is cleared before the dictionaries reload; an empty dictionary set after
		// reloading is only logged.
		getCacheHolder().clearCache();
		dictManager.reload();
		if (getDicts().isEmpty())
			AppLog.warning(TAG, "no dicts in lang: " + lang);
	}

	protected abstract String getWordKey(LookupItem tag);

	/**
	 * The cache of entries built from this context's dictionaries, cleared on refresh.
	 */
	protected abstract EntryIndex getCacheHolder();

	/**
	 * Notes rows are shown only when this language has a notes store.
	 */
	protected boolean isNotesEnabled() {
		return notesStore != null;
	}

	/**
	 * Loads the dictionaries; the context is ready from then until it is torn down.
	 */
	@Override
	public void setUp() {
		refresh();
		ready = true;
	}

	@Override
	public void tearDown() {
		// Teardown goes through onDestroy, so a subclass override of onDestroy also runs here.
		onDestroy();
	}

	/**
	 * Marks the context destroyed and closes its stores. Subclasses release their own resources
	 * first.
	 */
	public void onDestroy() {
		// ready is cleared and destroyed is set before close, so isReady is already false while
		// the stores are being closed.
		ready = false;
		destroyed = true;
		close();
	}

	@Override
	public boolean isReady() {
		return ready && !destroyed;
	}

	@Override
	public boolean isDestroyed() {
		return destroyed;
	}

}
