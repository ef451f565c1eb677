/*
 * Exports a user's tagged vocabulary entries for sharing, optionally joined with dictionary
 * definitions. export picks a merge mode, asking first for acceptance of the export terms and,
 * with debug settings on, for a refresh choice. exportInBackground then runs writeItems on an
 * AsyncTask and afterwards either reports failure by snackbar or toast, or opens the share
 * chooser. writeItems filters the items, builds notificationBuilder and, for each item, gets a
 * cursor from the language's dictionary or from the vocab database, then hands it to a subclass
 * RowWriter. RowWriter picks a CursorRow variant per language; that variant reads the columns and
 * delegates formatting back to the writer.
 */
package app.export;

import app.dict.entry.Meaning;
import app.dict.entry.MeaningMergeStrategy;
import app.dict.entry.MeaningProvider;
import app.dict.entry.VocabCursorHelper;
import app.search.AnkiCollection;
import app.core.AppBase;
import app.analytics.AnalyticsFacade;
import app.tags.BaseUserWords;
import app.tags.EntryTag;
import app.tags.WordTag;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.ui.AnnouncementHelper;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.SqlQueryBuilder;
import com.lannora.dictroid.util.SqliteDatabase;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UserPreferences;
import com.google.android.material.snackbar.Snackbar;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public abstract class VocabExporter {
	private static final String LOG_TAG = "i";

	protected final EntryTag source;
	private final int titleResId;
	/**
	 * Passed to the dictionary query; for the plain vocab query it is used only when the source is
	 * a WordTag.
	 */
	protected final boolean keepDuplicates;
	protected final Activity activity;
	/**
	 * Rebuilt at each writeItems call; row writers add file streams to it, and the background task
	 * returns it so the chooser can be started.
	 */
	protected ShareCompat.IntentBuilder notificationBuilder;

	protected VocabExporter(EntryTag source, boolean keepDuplicates,
	                        int titleResId, Activity activity) {
		this.activity = activity;
		this.source = source;
		this.keepDuplicates = keepDuplicates;
		this.titleResId = titleResId;
	}

	/**
	 * Called once per filtered item, with that item's language.
	 */
	protected abstract RowWriter createRowWriter(Language lang);

	protected abstract String getMimeType();

	/**
	 * writeRows rejects a cursor with more rows than this and shows a toast.
	 */
	protected abstract int getMaxRowCount();

	/**
	 * writeItems skips items whose language fails this check.
	 */
	protected abstract boolean supportsLanguage(Language lang);

	/**
	 * Runs the action at once if the acceptance flag is stored. Otherwise it shows a dialog whose
	 * positive button stores the flag and then runs the action; the negative button only closes
	 * the dialog, so the action never runs.
	 */
	public static void confirmExportTerms(Activity activity, Runnable Runnable) {
		final AppPreferences prefs = AppPreferences.getInstance(activity);
		if (prefs.getBoolean("alreadyAcceptedExportTerms",
				false))
			Runnable.run();
		else
			new AlertDialog.Builder(activity)
					.setIcon(AppEdition.getIconRes(activity))
					.setTitle(2131951924)
					.setMessage(2131951926)
					.setPositiveButton(2131951659,
							(d, w) -> acceptExportTerms(prefs, Runnable, d, w))
					.setNegativeButton(2131951858, null).show();
	}

	private static void acceptExportTerms(AppPreferences prefs,
	                                      Runnable Runnable,
	                                      final DialogInterface dialog, int which) {
		// apply() stores the flag asynchronously before the action runs, so later calls skip the
		// dialog.
		prefs.edit()
				.putBoolean("alreadyAcceptedExportTerms",
						true).apply();
		Runnable.run();
	}

	public void export(final Collection<? extends BaseUserWords> items) {
		// dict content is exported too: the terms have to be accepted first
		if (supportsDicts()) {
			// PREFER_DICT is the starting mode; outside debug settings it is used unchanged.
			final MeaningMergeStrategy meaningsMode = MeaningMergeStrategy.PREFER_DICT;
			confirmExportTerms(activity,
					() -> exportWithPreferenceDialog(meaningsMode, items));
		}
		else {
			// Subclasses without dictionary support skip the terms dialog and export vocab rows
			// only.
			exportInBackground(items, MeaningMergeStrategy.VOCAB_ONLY);
		}
	}

	private void exportWithPreferenceDialog(
			final MeaningMergeStrategy meaningsMode,
			final Collection<? extends BaseUserWords> items) {
		final UserPreferences userPreferences = UserPreferences
				.getInstance(activity);
		// Only with debug settings enabled can the user choose: checked means PREFER_DICT,
		// unchecked means PREFER_VOCAB. The box starts checked because export always passes
		// PREFER_DICT.
		if (!userPreferences.isDebugSettingsEnabled())
			exportInBackground(items, meaningsMode);
		else {
			final LayoutInflater inflater = LayoutInflater.from(activity);
			final View dialogView = inflater.inflate(
					2131558565, null);
			final CheckBox refreshCheckbox = (CheckBox) dialogView
					.findViewById(R.id.importRefreshCheckbox);
			refreshCheckbox.setChecked(meaningsMode == MeaningMergeStrategy.PREFER_DICT);
			// A titleResId of 0 falls back to the same resource used for the positive button.
			final int title = 0 == titleResId ? 2131952397 : titleResId;
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					activity);
			// The dialog is cancelable and has no negative button, so dismissing it drops the
			// export.
			builder.setIcon(AppContext.getAppIconId(activity)).setTitle(title)
					.setView(dialogView).setCancelable(true)
					.setPositiveButton(2131952397,
							(d, which) -> exportWithChoice(refreshCheckbox,
									items, d, which));
			builder.show();
		}
	}

	private void exportWithChoice(final CheckBox refreshCheckbox,
	                              final Collection<? extends BaseUserWords> items, final DialogInterface d,
	                              int which) {
		final MeaningMergeStrategy strategy = refreshCheckbox.isChecked() ? MeaningMergeStrategy.PREFER_DICT
				: MeaningMergeStrategy.PREFER_VOCAB;
		exportInBackground(items, strategy);
	}

	private void exportInBackground(final Collection<? extends BaseUserWords> items,
	                                final MeaningMergeStrategy mode) {
		final int messageResId = 2131952320;
		// The indefinite progress snackbar stays until showResult dismisses it on the main thread.
		final Snackbar snackbar = AnnouncementHelper
				.showSnackbarText(R.id.tabhost, messageResId,
						Snackbar.LENGTH_INDEFINITE, activity);
		new AsyncTask<Void, Object, ShareCompat.IntentBuilder>() {
			// Written in doInBackground and read in onPostExecute; AsyncTask orders these calls,
			// so the read sees the write.
			private Throwable failure;

			protected ShareCompat.IntentBuilder runExport(
					Void... nothing) {
				ShareCompat.IntentBuilder result = null;
				// Returns the builder only when writeItems reports at least one written row. A
				// false result or any Throwable yields null.
				try {
					if (writeItems(items, mode))
						result = notificationBuilder;
				} catch (Throwable t) {
					failure = t;
				}
				return result;
			}

			protected void showResult(ShareCompat.IntentBuilder notificationBuilder) {
				if (null != snackbar)
					snackbar.dismiss();
				// A FileNotFoundException is only logged, while other throwables go to analytics.
				// Either way a failure snackbar is shown if a progress snackbar existed, and the
				// exception message is toasted.
				if (null != failure) {
					if (failure instanceof FileNotFoundException)
						AppLog.errorWithException(LOG_TAG,
								"unable to export", failure);
					else
						AnalyticsFacade.logException("exportTaggedItems", failure);
					if (null != snackbar)
						AnnouncementHelper.showSnackbarText(R.id.tabhost,
								2131952531,
								Snackbar.LENGTH_LONG, activity);
					Toaster.showToast(AppBase.getInstance(),
							failure.getMessage());
					return;
				}
				// A null builder without a failure means nothing was written, for example because
				// no items matched or every cursor was empty.
				if (null == notificationBuilder) {
					if (null != snackbar)
						AnnouncementHelper.showSnackbarText(R.id.tabhost,
								2131952275,
								Snackbar.LENGTH_LONG, activity);
					else
						Toaster.showResToast(activity,
								2131952275);
					return;
				}
				// Opens the share chooser with the streams the row writers attached.
				notificationBuilder.startChooser();
			}

			@Override
			protected ShareCompat.IntentBuilder doInBackground(
					Void... nothing) {
				return runExport(nothing);
			}

			@Override
			protected void onPostExecute(ShareCompat.IntentBuilder notificationBuilder) {
				showResult(notificationBuilder);
			}
		}.execute();
	}

	protected String getFilterName() {
		if ("_starred_tagged".equals(source.getCode()))
			return null;
		return source.getDisplayName();
	}

	protected abstract void beforeExport();

	protected abstract void afterExport(boolean successful);

	protected boolean supportsDicts() {
		return true;
	}

	public final boolean writeItems(final Collection<? extends BaseUserWords> items,
	                                final MeaningMergeStrategy meaningsMode) throws IOException {
		final List<BaseUserWords> filteredItems = new ArrayList<>();
		// Keeps only items in a supported language that carry the source tag. For example, of
		// three tagged items one in an unsupported language, two remain.
		for (final BaseUserWords item : items) {
			if (!supportsLanguage(item.getLanguage()) || !item.hasTag(source.getCode()))
				continue;
			filteredItems.add(item);
		}
		// Returning here comes before notificationBuilder is built and before beforeExport, so
		// afterExport is not called either.
		if (filteredItems.isEmpty())
			return false;
		boolean succeeded = false;
		String title = AppEdition.getTitle(activity) + " Vocab Export";
		final String filterName = getFilterName();
		// For example, the filter name "HSK 1" appends " (hsk 1)" to the title.
		if (null != filterName)
			title += " (" + filterName.toLowerCase(Locale.US) + ')';
		notificationBuilder = ShareCompat.IntentBuilder.from(activity).setType(getMimeType())
				.setSubject(title).setChooserTitle(2131952390);
		// beforeExport runs once per call, and the finally block pairs it with afterExport,
		// passing whether any item wrote rows, even when a writer throws.
		beforeExport();
		try {
			MeaningMergeStrategy openMode;
			for (final BaseUserWords items2 : filteredItems) {
				// Reset for each item because the vocab-only fallback below overrides the mode for
				// that item alone.
				openMode = meaningsMode;
				final Language language = items2.getLanguage();
				final RowWriter writer = createRowWriter(language);
				Pair<Cursor, MeaningProvider> providerEntries = null;
				if (supportsDicts()) {
					// A missing language context or a null query result both lead to the plain
					// vocab query below, with a warning logged.
					final AnkiCollection dict = AppContext.getLangContext(language, activity);
					if (null != dict)
						providerEntries = dict.queryCursor(
								source, openMode, keepDuplicates, false, null, -1, -1);
					if (null == providerEntries)
						AppLog.warning(LOG_TAG, "unable to join dicts for vocab (continuing without dicts): " + filterName);
				}
				if (null == providerEntries) {
					// without dict data: read the vocab rows directly
					final SqliteDatabase database = items2.getDatabase();
					// Without a database or a query, the whole call returns false and the
					// remaining items are not visited.
					if (null == database)
						return false;
					final Pair<SqlQueryBuilder, String[]> queryBuilderWithArgs = items2.createQuery(source, source instanceof WordTag ? keepDuplicates : false, null);
					if (null == queryBuilderWithArgs)
						return false;
					final Cursor vocabCursor = database.rawQuery(queryBuilderWithArgs.first.buildSortedQuery(null), queryBuilderWithArgs.second);
					providerEntries = Pair.create(vocabCursor, VocabCursorHelper.fromCursor(vocabCursor));
					// The plain vocab cursor has no dictionary data, so its rows are written in
					// VOCAB_ONLY mode whatever mode was chosen.
					openMode = MeaningMergeStrategy.VOCAB_ONLY;
				}
				// Each cursor is closed after its rows are written, or when writing throws.
				try (Cursor cursor = providerEntries.first) {
					// succeeded turns true once any item's writer writes a row and then stays
					// true.
					if (writer.writeRows(cursor, providerEntries.second, openMode))
						succeeded = true;
				}
			}
			return succeeded;
		} finally {
			afterExport(succeeded);
		}
	}

	/** helper to format cursor entries for export */
	protected abstract class RowWriter {
		/**
		 * Selects the CursorRow variant in createRow and names the language in the header lines.
		 */
		protected final Language language;

		protected RowWriter(Language language) {
			this.language = language;
		}

		protected CursorRow createRow(Cursor cursor,
		                              MeaningProvider lookup, Language language,
		                              MeaningMergeStrategy openMode) {
			// YUE and CMN rows pass traditional, simplified and phonetic text to formatRow, EN
			// rows go to formatEnglish, and every other language goes to formatOther.
			// formatEnglish and formatOther throw IllegalStateException unless overridden. All
			// variants render definitions through getEntryText.
			switch (language) {
				case YUE:
				case CMN:
					return new ChineseRow(cursor, lookup,
							openMode) {
						@Override
						public String formatChinese(String trad, String simp, String pron,
						                            String defn, String notes, String tags) {
							return RowWriter.this.formatRow(trad, simp, pron, defn, notes, tags);
						}

						@Override
						protected String getDefinition(Meaning meaning) {
							return RowWriter.this.getEntryText(meaning);
						}
					};
				case EN:
					return new EnglishRow(cursor, lookup,
							openMode) {
						@Override
						public String formatWithEnglish(String english, String defn,
						                                String notes, String tags) {
							return RowWriter.this.formatEnglish(english, defn, notes, tags);
						}

						@Override
						protected String getDefinition(Meaning meaning) {
							return RowWriter.this.getEntryText(meaning);
						}
					};
				default:
					return new KeyedRow(cursor, lookup, openMode) {
						@Override
						public String formatKeyed(String key1, final String key2,
						                          String defn, String notes, String tags) {
							return RowWriter.this.formatOther(key1, key2, defn, notes, tags);
						}

						@Override
						protected String getDefinition(Meaning meaning) {
							return RowWriter.this.getEntryText(meaning);
						}
					};
			}
		}

		protected String getEntryText(Meaning defn) {
			return (defn).toDisplayString(null).toString();
		}

		protected abstract String formatRow(String trad, String simp, String pron, String defn,
		                                    String notes, String tags);

		protected String formatEnglish(String english, String defn, String notes, String tags) {
			throw new IllegalStateException("english not supported");
		}

		protected String formatOther(String key1, String key2, String defn, String notes, String tags) {
			throw new IllegalStateException("lang not supported: " + language);
		}

		protected abstract Writer openWriter(MeaningMergeStrategy openMode)
				throws IOException;

		protected abstract void closeWriter(boolean successful);

		protected final boolean writeRows(Cursor cursor,
		                                  MeaningProvider lookup,
		                                  MeaningMergeStrategy openMode) throws IOException {
			// An empty cursor returns false before openWriter, so no output is opened. Exceeding
			// getMaxRowCount shows a toast and also returns false.
			final int numRows = cursor.getCount();
			if (0 == numRows)
				return false;
			if (numRows > getMaxRowCount()) {
				Toaster.showResToast(activity, 2131952495);
				return false;
			}
			// Opened outside the try block, so if openWriter throws, closeWriter is not called.
			final Writer writer = openWriter(openMode);
			boolean success = false;
			try {
				final CursorRow row = createRow(cursor, lookup, language, openMode);
				// row holds this same cursor, so getText reads whichever row moveToNext has just
				// reached.
				while (cursor.moveToNext()) {
					final String text = row.getText();
					// Rows whose variant returns null, such as a keyed row with a blank key1, are
					// skipped without writing a separator.
					if (text == null) {
						AppLog.debug(LOG_TAG, "Row does not contain any data");
						continue;
					}
					// A false return from writeSeparator stops the loop early with a toast, but
					// rows already written still count as success.
					if (writeSeparator(cursor.getPosition(), writer)) {
						writer.write(text);
						success = true;
					}
					else {
						AppLog.info(LOG_TAG, "Not continuing with other items in cursor (pos: " + cursor.getPosition() + ")");
						Toaster.showToast(activity, "Too many items");
						break;
					}
				}
				writer.flush();
			} finally {
				// Once the writer is open, closeWriter always runs; success is true only if at
				// least one row was written.
				closeWriter(success);
			}

			return success;
		}

		/**
		 * Called before each written row with the cursor position. Overrides can write a different
		 * separator or return false to stop the loop.
		 */
		protected boolean writeSeparator(int position, final Writer writer) throws IOException {
			// default, just write newline
			writer.write("\n");
			return true;
		}

		protected Iterable<String> getHeaderLines(
				final MeaningMergeStrategy openMode) {
			final List<String> result = new ArrayList<>();
			result.add("date: " + AppUtils.getDateTimeStamp());
			result.add("lang: "
					+ language.getDisplayName(activity).toLowerCase(Locale.US));
			final String filter = getFilterName();
			result.add("filter: " + (null != filter ? filter : "<none>"));
			final String options;
			if (openMode == MeaningMergeStrategy.PREFER_DICT)
				options = "refresh definitions";
			else
				options = "<none>";
			result.add("options: " + options);
			if (supportsDicts())
				result.add("legal: this content includes copyrighted material and so is for PERSONAL USE ONLY");
			return result;
		}
	}

	/**
	 * Row variant for languages other than Chinese and English, keyed by the key1 and key2
	 * columns; a key2 column missing from the cursor reads as an empty string.
	 */
	private static abstract class KeyedRow extends CursorRow {
		private final int key1Index;
		private final int key2Index;

		protected KeyedRow(Cursor cursor,
		                   MeaningProvider lookup, MeaningMergeStrategy openMode) {
			super(cursor, lookup);
			key1Index = cursor.getColumnIndex("key1");
			key2Index = cursor.getColumnIndex("key2");
		}

		@Override
		protected String buildText(Cursor cursor, String defn, String notes,
		                           String tags) {
			final String key1 = key1Index < 0 ? "" : cursor
					.getString(key1Index);
			// A blank key1 returns null, which makes writeRows skip the row.
			if (TextHelper.isBlank(key1))
				return null;
			final String key2 = key2Index < 0 ? ""
					: TextHelper.toStringSafe(cursor
					.getString(key2Index));
			return formatKeyed(key1, key2, defn, notes, tags);
		}

		protected abstract String formatKeyed(String key1, String key2, String defn, String notes, String tags);
	}

	/**
	 * Reads the English text and an optional prefix, trimming both; a column missing from the
	 * cursor gives an empty string.
	 */
	private static abstract class EnglishRow extends CursorRow {
		private final int englishIndex;
		private final int prefixIndex;

		protected EnglishRow(Cursor cursor, MeaningProvider lookup, MeaningMergeStrategy openMode) {
			super(cursor, lookup);
			englishIndex = cursor.getColumnIndex("vocab_english");
			prefixIndex = cursor.getColumnIndex("vocab_prefix");
		}

		@Override
		protected String buildText(Cursor cursor, String defn, String notes,
		                           String tags) {
			final String english = englishIndex < 0 ? ""
					: TextHelper
					.toStringSafe(cursor.getString(englishIndex))
					.trim();
			final String prefix = prefixIndex < 0 ? ""
					: TextHelper
					.toStringSafe(cursor.getString(prefixIndex))
					.trim();
			// A non-blank prefix is joined with a space; for example, prefix "to" and english
			// "run" give "to run".
			final String fullEnglish = TextHelper.isBlank(prefix) ? english
					: prefix.trim() + " " + english;
			return formatWithEnglish(fullEnglish, defn, notes, tags);
		}
		protected abstract String formatWithEnglish(String english, String defn, String notes,
		                                            String tags);
	}
	/**
	 * Reads the traditional, simplified and phonetic columns, each trimmed; a column missing from
	 * the cursor gives an empty string.
	 */
	private static abstract class ChineseRow extends CursorRow {
		private final int tradIndex;
		private final int simpIndex;
		private final int phoneticIndex;

		protected ChineseRow(Cursor cursor,
		                     MeaningProvider lookup, MeaningMergeStrategy openMode) {
			super(cursor, lookup);
			tradIndex = cursor.getColumnIndex("vocab_trad");
			simpIndex = cursor.getColumnIndex("vocab_simp");
			phoneticIndex = cursor.getColumnIndex("vocab_phonetic");
		}

		@Override
		protected String buildText(Cursor cursor, String defn, String notes,
		                           String tags) {
			final String trad = tradIndex < 0 ? "" : TextHelper
					.toStringSafe(cursor.getString(tradIndex))
					.trim();
			final String simp = simpIndex < 0 ? "" : TextHelper
					.toStringSafe(cursor.getString(simpIndex))
					.trim();
			final String phonetic = phoneticIndex < 0 ? ""
					: TextHelper
					.toStringSafe(cursor.getString(phoneticIndex))
					.trim();
			return formatChinese(trad, simp, phonetic, defn, notes, tags);
		}

		protected abstract String formatChinese(String trad, String simp, String phonetic, String defn,
		                                        String notes, String tags);
	}
	/**
	 * Base for the row variants. Column indexes are looked up once per cursor in the constructor.
	 * getText then reads the notes, user tags and the lookup's current meaning for the current row
	 * and passes them to buildText.
	 */
	protected abstract static class CursorRow {
		private final MeaningProvider lookup;
		protected final Cursor cursor;
		protected final int notesIndex;
		protected final int userTagsIndex;
		private final int timestampIndex;

		protected CursorRow(Cursor cursor, MeaningProvider lookup) {
			this.cursor = cursor;
			this.lookup = lookup;
			notesIndex = cursor.getColumnIndex("vocab_notes");
			userTagsIndex = cursor.getColumnIndex("vocab_user_tags");
			timestampIndex = cursor.getColumnIndex("vocab_timestamp");
		}

		/**
		 * Orders null first, then tags starting with '_' before all others, then by
		 * String.compareTo. For example, "b", "_z", "a" sort as "_z", "a", "b".
		 */
		private static int compareTags(String a, String b) {
			if (AppUtils.equalsNullSafe(a, b))
				return 0;
			// a or b must be non-null at this point (else equal)
			if (null == a)
				return -1;
			if (null == b)
				return 1;
			// tags starting with '_' come before all others
			int result = -Boolean.compare(a.startsWith("_"), b.startsWith("_"));
			if (0 != result)
				return result;
			// fall back on java string compare if both/neither underscored
			return a.compareTo(b);
		}

		/**
		 * Blank input gives an empty string, and a single tag is returned unchanged. Comma lists
		 * are split, deduplicated by the TreeSet because equal tags compare as 0, and rejoined in
		 * compareTags order; for example, "b,_x,a,b" becomes "_x,a,b".
		 */
		private static String normalizeTags(String tags) {
			if (TextHelper.isBlank(tags))
				return "";
			if (!tags.contains(","))
				return tags;
			final Set<String> tagSet = new TreeSet<>(new Comparator<String>() {
				@Override
				public int compare(final String a, final String b) {
					return compareTags(a, b);
				}
			});
			tagSet.addAll(Arrays.asList(TextUtils.split(tags, ",")));
			return TextUtils.join(",", tagSet);
		}

		public String getText() {
			final String notes = notesIndex < 0 ? "" : TextHelper
					.toStringSafe(cursor.getString(notesIndex))
					.trim();
			final String tags = userTagsIndex < 0 ? "" : normalizeTags(cursor
					.getString(userTagsIndex));

			// A null lookup or a null meaning gives an empty definition without calling
			// getDefinition.
			final Meaning defn = lookup == null ? null : lookup.getMeaning();
			final String defnText = defn != null ? getDefinition(defn) : "";

			return buildText(cursor, defnText, notes, tags);
		}

		protected abstract String buildText(Cursor cursor, String defn, String notes,
		                                    String tags);

		protected abstract String getDefinition(Meaning defn);
	}
}
