/*
 * Exports the user's tagged dictionary entries into Anki as a background task with a progress
 * dialog. beginExport keeps only languages that have tagged items, and chooseNoteTypes then asks
 * for one card type per language, one prompt after another, collecting the answers in
 * selectedCardTypes. startExport runs that map on the worker, which goes through doInBackground
 * and runExport to exportWords. exportWords pairs each language's entries with the notes already
 * in Anki, adds notes for the new entries in timed chunks through addNotes, and writes a marker on
 * existing notes whose enabler field is empty. The added and updated counts reach
 * onExportFinished.
 */
package anki.hanping;

import app.stream.EntryStream;

import app.lookup.WordUris;

import app.tags.EntryTag;
import app.tags.UserWordStore;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.Toaster;

import app.notetype.NoteType;
import app.notetype.NoteTypeInfo;

import app.dict.entry.Entry;
import app.search.result.ResultEntry;

import app.search.AnkiCollection;

import app.analytics.AnalyticsFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

abstract class AnkiExportTask extends DialogTask {

	/** we need to know how many words were actually added or updated */
	private AtomicInteger addedCount = new AtomicInteger(-1);
	private AtomicInteger updatedCount = new AtomicInteger(-1);
	/**
	 * Accumulates the number of existing notes seen across all languages, while totalEntryCount
	 * accumulates tagged entries; neither is reset between runs.
	 */
	protected int totalFieldCount = 0;
	protected int totalEntryCount = 0;
	private final AppContext appContext;
	private final EntryTag exportSelection;
	private static final String logTag = "I";

	/**
	 * Maps each existing note's lookup key to the note, keeping insertion order; the first note
	 * with a key wins and later duplicates are logged and skipped. A null list gives null, and an
	 * empty list returns before the mapper is used.
	 */
	private static Map indexWordsByKey(List words, NoteFieldMapper mapper) {
		if (words == null)
			return null;
		if (words.isEmpty())
			return Collections.emptyMap();

		Map index = new LinkedHashMap();
		for (Iterator iter = words.iterator(); iter.hasNext();) {
			NoteTypeInfo word = (NoteTypeInfo) iter.next();
			List key = mapper.toLookupKey(word.getNames());
			if (index.containsKey(key)) {
				FileLog.warning(logTag, "Word appears multiple times: " + word);
				continue;
			}
			index.put(key, word);
		}

		return index;
	}

	AnkiExportTask(EntryTag exportSelection, AnkiIntegration host, AppContext appContext, Activity activity) {
		super(host, activity);
		this.appContext = appContext;
		this.exportSelection = exportSelection;
	}

	/**
	 * export the tagged words of each language with its selected card type
	 */
	private void exportWords(Map langManagerToBuilders) {
		// Counters go from their initial -1 to 0 so that onFinished sums real counts from here on.
		addedCount.set(0);
		updatedCount.set(0);
		// gather up all of the notes that need to be added
		final Map wordsToAddByManager = new LinkedHashMap();
		// Keyed by marker field index, each value is the set of existing notes whose field at that
		// index must be filled.
		final SparseArray wordsToUpdateByIdx = new SparseArray();
		/*
		 * (note manager, card type) --> (tagged entries, existing notes)
		 */
		Map extantAnkiWords = new LinkedHashMap();

		int target_word_count;
		int updateWordCount;
		try {
			int maxCount = 0;
			for (Iterator iter = langManagerToBuilders.entrySet().iterator(); iter.hasNext();) {
				final Map.Entry builderEntry = (Map.Entry) iter.next();
				final AnkiCollection langContext = (AnkiCollection) builderEntry.getKey();
				CardTemplate cardType = (CardTemplate) builderEntry.getValue();
				Language lang = langContext.getLanguage();

				// A null stream means this language has nothing tagged, so it is skipped.
				EntryStream words = queryCards(exportSelection, langContext, this);
				if (words == null) {
					FileLog.debug(logTag, "no tagged items (" + exportSelection + ") so nothing to export: " + lang);
					continue;
				}

				int wordCount = words.size();
				totalEntryCount += wordCount;

				AnkiNoteManager source = host.getSourceForLang(lang);
				if (source == null) {
					// The stream is not yet recorded in extantAnkiWords, so the finally block
					// would not close it; it is closed here.
					words.close();
					continue;
				}

				NoteFieldMapper builder = source.findNoteBuilder();
				List templates = builder == null ? null : builder.getNoteType().getNotes();
				if (templates == null) {
					templates = Collections.emptyList();
				}
				// nothing to add and nothing to compare against
				if (templates.isEmpty() && wordCount <= 0) {
					words.close();
					continue;
				}

				totalFieldCount += templates.size();

				// Without a selection the larger side sets the progress rows, e.g. 10 entries and
				// 25 existing notes give 25; with a selection only the entries count.
				int numRows = exportSelection == null ? Math.max(wordCount, templates.size()) : wordCount;
				maxCount += numRows;

				Pair notesAndEntries = Pair.create(words, templates);
				// Recording the stream here also hands it to the finally block for closing.
				extantAnkiWords.put(Pair.create(source, cardType), notesAndEntries);
			}

			// Returning here still runs the finally block, so the recorded streams are closed.
			if (maxCount <= 0)
				return;

			super.progressDialog.setMax(maxCount);

			int wordProgress = 0;
			target_word_count = 0;
			updateWordCount = 0;
			for (Iterator iter = extantAnkiWords.entrySet().iterator(); iter.hasNext();) {
				Map.Entry e = (Map.Entry) iter.next();
				Pair noteType = (Pair) e.getKey();
				AnkiNoteManager ankiNoteManager = (AnkiNoteManager) noteType.first;
				CardTemplate cardType = (CardTemplate) noteType.second;

				final NoteFieldMapper indexBuilder = ankiNoteManager.findNoteBuilder();
				Set wordsToUpdate = new LinkedHashSet();
				String enabledByField = cardType.getEnablerName();
				// Stays -1 when there is no builder or the card type's enabler field is absent
				// from the note type; in that case no existing note is ever queued for update.
				int markerIdx = -1;
				if (indexBuilder != null)
					markerIdx = indexBuilder.targetFieldNames.indexOf(enabledByField);

				/*
				 * prepare new words and updates to extant anki words
				 */
				Pair val = (Pair) e.getValue();
				EntryStream words = (EntryStream) val.first;
				Map extantWords = indexWordsByKey((List) val.second, indexBuilder);

				if (words != null) {
					UserWordStore vocab = words.getSubject().getNotes();
					if (vocab == null) {
						throw new IllegalStateException("user vocab manager null");
					}

					// the set of new notes to add
					List values = new ArrayList(words.size());
					List tags = new ArrayList(values.size());

					// initialize the defaults
					final String[] defaultValues = ankiNoteManager.getFieldMarks(Collections.singleton(cardType));

					for (int wordIdx = 0; wordIdx < words.size(); wordIdx++) {
						Entry w = words.getEntry(wordIdx);

						if (!(w instanceof ResultEntry)) {
							FileLog.warning(logTag, "Not a taggeditementry: " + w);
							continue;
						}

						// Cancelling here writes nothing to Anki; the finally block still closes
						// the streams.
						if (isCancelled())
							return;

						++wordProgress;
						// Progress counts only ResultEntry items, so skipped non-ResultEntry items
						// do not advance the bar.
						publishProgress(new Integer[] { wordProgress });
						final ResultEntry tw = (ResultEntry) w;

						// Entries whose word key yields no lookup fields cannot be matched or
						// built, so they are dropped.
						List lookupFields = WordUris.toLookupFields(tw.getWordKey());
						if (lookupFields == null)
							continue;

						/* guarantee the item has tags */
						if (tw.getTags() == null) {
							// Tags come from the vocabulary when the entry has none, with the
							// "_notes" code removed before they are attached.
							Set itemTags = vocab.getAllTagCodes(tw.getWordKey());
							if (itemTags != null) {
								itemTags.remove("_notes");
								tw.setTags(itemTags);
							}
						}

						/*
						 * Finally, at this level, check to see if the word is new to Anki
						 */
						final NoteTypeInfo existingAnkiNote = (NoteTypeInfo) extantWords.remove(lookupFields);

						/* create it if it is new */
						if (existingAnkiNote == null) {
							// No existing note has this key, so a fresh copy of the defaults is
							// filled from the entry; a matched note was removed from the index
							// just above.
							String[] fieldValues = defaultValues.clone();
							ankiNoteManager.fillFromNote(tw.getWordKey(), tw.getMeaningText(true), tw.getNotes(),
									tw.getTimestamp(), false, fieldValues);

							values.add(fieldValues);
							tags.add(tw.getTags());
							++target_word_count;
						}
						/* mark the marker if it hasn't been marked correctly */
						else {
							// Only an empty marker queues the note, e.g. with markerIdx 2 a note
							// whose third field is "" is queued, while one holding "x" is left
							// alone.
							if (markerIdx >= 0) {
								String marker = existingAnkiNote.getNames()[markerIdx];
								if (TextUtils.isEmpty(marker)) {
									wordsToUpdate.add(existingAnkiNote);
									++updateWordCount;
								}
							}
						}
					}
					if (!values.isEmpty()) {
						wordsToAddByManager.put(ankiNoteManager, Pair.create(values, tags));
					}
				}

				// Grouping by marker index lets the update loop write the same field index for
				// every note in a set.
				if (wordsToUpdate.isEmpty() || indexBuilder == null)
					continue;

				Set set = (Set) wordsToUpdateByIdx.get(markerIdx);
				if (set == null) {
					set = new LinkedHashSet();
					wordsToUpdateByIdx.put(markerIdx, set);
				}
				set.addAll(wordsToUpdate);
			}
		} finally {
			// close all of the entry streams
			for (Iterator iter = extantAnkiWords.values().iterator(); iter.hasNext();) {
				Pair val = (Pair) iter.next();
				EntryStream words = (EntryStream) val.first;
				if (words != null)
					words.close();
			}
		}

		/* reset the maximum progress target */
		int totalWords = target_word_count + updateWordCount;
		if (totalWords <= 0)
			return;

		// The -1 value tells updateProgress to switch the message to saving and reset progress to
		// 0.
		publishProgress(new Integer[] { -1 });

		progressDialog.setMax(totalWords);

		if (target_word_count > 0) {
			try {
				for (Iterator iter = wordsToAddByManager.entrySet().iterator(); iter.hasNext();) {
					if (isCancelled())
						break;

					Map.Entry entry = (Map.Entry) iter.next();
					AnkiNoteManager ankiNoteManager = (AnkiNoteManager) entry.getKey();

					Pair vals = (Pair) entry.getValue();
					List values = (List) vals.first;
					// Suggests a third of all new notes, rounded up, e.g. 100 gives 34; addNotes
					// limits this further.
					int chunkSize = (int) Math.ceil(target_word_count * 1.0f / 3);
					int numAdded = addNotes(ankiNoteManager, values, (List) vals.second, chunkSize);
					// addNotes returns -1 when the note type or deck cannot be ensured, so only
					// positive results are counted.
					if (numAdded > 0)
						addedCount.addAndGet(numAdded);
					FileLog.debug(logTag, "numAdded: " + numAdded + ", numIgnored: " + (values.size() - numAdded));
				}
			} finally {
				// Dismissal is posted to the main thread half a second later, however the add loop
				// ends.
				AppUtils.getMainHandler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Dialog dialog = progressDialog;
						if (dialog != null && dialog.isShowing())
							progressDialog.dismiss();
					}

				}, 500L);
			}
		}

		if (updateWordCount > 0) {
			try {
				for (int i = 0; i < wordsToUpdateByIdx.size(); i++) {
					int index = wordsToUpdateByIdx.keyAt(i);
					Set wordsToUpdate = (Set) wordsToUpdateByIdx.valueAt(i);
					for (Iterator iter = wordsToUpdate.iterator(); iter.hasNext();) {
						if (isCancelled())
							return;

						NoteTypeInfo nt = (NoteTypeInfo) iter.next();
						// The marker is written to a copy of the fields, which is then stored by
						// note id; "x" is non-empty, so a later export finds the note already
						// marked.
						String[] names = nt.getNames().clone();
						names[index] = "x";

						host.noteStore.setFieldNames(nt.getId(), names);
						updatedCount.incrementAndGet();
						publishProgress(new Integer[] { progressDialog.getProgress() + 1 });
					}
				}
			} catch (SecurityException e) {
				// Notes updated before the exception keep their updates and stay counted; the
				// problem is logged and reported.
				AnalyticsFacade.logCategoryParams(AnalyticsFacade.LogCategory.ANKI, "permissionProblem",
						AnkiExportTask.class.getSimpleName());
				reportPermissionProblem();
			}
		}
	}

	/**
	 * @return the number of notes added
	 */
	private int addNotes(AnkiNoteManager ankiNoteManager, List values, List allTags, int suggestedChunkSize) {
		// Writes the notes in chunks timed towards 500 ms each. For example, with 1000 notes and a
		// suggestion of 334, the first chunk is min(50*2, 334) = 100; if it takes 250 ms, the next
		// size is 100*500/250 = 200, clamped to between 50 and 334. Returns -1 when the note type
		// or deck cannot be ensured, otherwise the sum of positive add counts.
		long start = SystemClock.uptimeMillis();
		int totalNotes = values.size();
		// A non-positive or oversized suggestion becomes the full count, so a single chunk covers
		// everything.
		if (suggestedChunkSize <= 0 || suggestedChunkSize > totalNotes)
			suggestedChunkSize = totalNotes;
		int initialChunkSize = Math.min(50, suggestedChunkSize);
		int chunkSize = Math.min(initialChunkSize * 2, suggestedChunkSize);
		List notes = new ArrayList(chunkSize);

		List newNoteTags = new ArrayList(chunkSize);

		// ensure the note type
		NoteFieldMapper note_builder = ankiNoteManager.getOrCreateNoteBuilder();
		if (note_builder == null) {
			FileLog.warning(logTag, "Unable to ensure note type: " + ankiNoteManager);
			return -1;
		}

		long deckId = ankiNoteManager.getOrCreateDeckId();
		if (deckId < 0) {
			FileLog.warning(logTag, "Unable to ensure deck for note type: " + ankiNoteManager);
			return -1;
		}

		NoteType noteType = note_builder.getNoteType();

		int total_added = 0;
		for (int i = 0; i < values.size(); i++) {
			// Fields are remapped from the manager's layout into the note type's field order
			// before storing.
			String[] nativeFields = note_builder.remapFields((String[]) values.get(i));
			notes.add(nativeFields);
			newNoteTags.add(allTags.get(i));

			if (notes.size() < chunkSize)
				continue;

			long chunk_start = SystemClock.uptimeMillis();
			// Cancellation is checked before each write, so a full buffer that is not yet written
			// is dropped.
			if (isCancelled())
				break;

			int updated = noteType.addNotes(deckId, notes, newNoteTags);
			if (updated > 0)
				total_added += updated;
			final long end_chunk = SystemClock.uptimeMillis();
			final long elapsed = end_chunk - chunk_start;
			publishProgress(new Integer[] { progressDialog.getProgress() + notes.size() });

			notes.clear();
			newNoteTags.clear();

			// After a flush, remainingWords counts the notes not yet buffered, and below it is
			// reused to hold the new chunk size.
			int remainingWords = totalNotes - i - 1;
			if (remainingWords <= 0)
				break;
			if (remainingWords > chunkSize) {
				// adjust the chunk size so that each chunk takes about 500ms
				if (elapsed > 400 && elapsed < 600) {
					// within the target range, keep the chunk size
				} else {
					// A chunk larger than what remains is never useful, so the upper bound shrinks
					// to the remaining count.
					if (suggestedChunkSize > remainingWords)
						suggestedChunkSize = remainingWords;

					// scale the chunk size towards 500ms per chunk
					if (elapsed > 0)
						remainingWords = (int) (chunkSize * 500.0f / elapsed);

					// now make sure we stay within our limits
					if (remainingWords > suggestedChunkSize)
						remainingWords = suggestedChunkSize;
					else if (remainingWords < initialChunkSize)
						remainingWords = initialChunkSize;

					if (chunkSize != remainingWords) {
						chunkSize = remainingWords;
					}
				}
			}
		}

		// add the remaining notes
		if (!notes.isEmpty() && !isCancelled()) {
			if (isCancelled())
				return total_added;

			int updated = noteType.addNotes(deckId, notes, newNoteTags);
			if (updated > 0)
				total_added += updated;
			publishProgress(new Integer[] { progressDialog.getProgress() + notes.size() });
		}

		long duration = SystemClock.uptimeMillis() - start;
		FileLog.debug(logTag, "export of " + totalNotes + " words (" + total_added + " added) took: " + duration + "ms");

		return total_added;
	}

	/**
	 * Maps language context to the card type the user chose; it is filled by the chooser callbacks
	 * and becomes the map passed to startExport.
	 */
	private final Map selectedCardTypes = new LinkedHashMap();

	void beginExport() {
		selectedCardTypes.clear();
		List langContexts = new ArrayList();
		for (Iterator iterator2 = appContext.getLangContexts().iterator(); iterator2.hasNext();) {
			AnkiCollection cx = (AnkiCollection) iterator2.next();
			// Only languages with at least one tagged item are offered; with none, a failure toast
			// ends the export.
			int count = appContext.getTracker().countTaggedItems(cx.getLanguage(), null);
			if (count > 0) {
				langContexts.add(cx);
			}
		}

		if (langContexts.isEmpty()) {
			Toaster.showResToast(activity, R.string.complete_failure);
			return;
		}
		chooseNoteTypes(langContexts, langContexts.size() > 1);
	}

	/**
	 * Takes the head of the list on each call and continues from the listener callback, so the
	 * prompts run one after another. Languages without a note manager, and prompts answered with a
	 * null card type, are left out of the export. Once the list is empty, the export starts only
	 * if some card type was chosen.
	 */
	private void chooseNoteTypes(final List langContexts, final boolean multiLangExport) {
		if (langContexts.isEmpty()) {
			if (selectedCardTypes.isEmpty())
				Toaster.showToast(activity, "No card types selected");
			else
				startExport(selectedCardTypes);
			return;
		}

		final AnkiCollection langContext = (AnkiCollection) langContexts.remove(0);

		AnkiNoteManager store = host.getSourceForLang(langContext.getLanguage());
		if (store == null) {
			chooseNoteTypes(langContexts, multiLangExport);
			return;
		}

		// A multi-language export uses a generic prompt for the English config and a per-language
		// prompt otherwise; the flag is true when earlier choices exist or languages remain.
		store.chooseCardType(
				multiLangExport ? store instanceof EnglishNoteConfig ? R.string.toast_choose_note_type_generic
						: R.string.toast_choose_note_type : R.string.choose_note_type, !selectedCardTypes.isEmpty()
						|| !langContexts.isEmpty(), new AnkiNoteManager.CardTypeListener() {
					@Override
					public void onCardTypeSelected(CardTemplate cardType) {
						if (cardType != null) {
							selectedCardTypes.put(langContext, cardType);
						}

						chooseNoteTypes(langContexts, multiLangExport);
					}
				}, activity);
	}

	private void startExport(Map langManagerToBuilders) {
		showProgress(R.string.export_, activity);
		// The map travels as the single parameter and reaches exportWords through doInBackground
		// and runExport.
		execute(new Map[] { langManagerToBuilders });
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return runExport((Map[]) params);
	}

	@Override
	protected void onFinished(boolean result) {
		onExportFinished(result, addedCount.get() + updatedCount.get());
	}

	@Override
	protected void updateProgress(Integer... progress) {
		// A negative value is the phase-switch signal from exportWords, not a progress count.
		if (progress[0] < 0) {
			progressDialog.setMessage(activity.getString(R.string.saving_anki_data));
			progressDialog.setProgress(0);
		} else {
			super.updateProgress(progress);
		}

	}

	protected abstract void onExportFinished(boolean isSuccess, int totalCount);

	@Override
	protected void onProgressUpdate(Object[] values) {
		updateProgress((Integer[]) values);
	}

	/**
	 * Disk I/O failures from either database are logged and shown as a toast instead of ending the
	 * task; the result is always null.
	 */
	protected Void runExport(Map... params) {
		try {
			exportWords(params[0]);
		} catch (SQLiteDiskIOException e) {
			AnalyticsFacade.logLegacyException("exportTaskDoWorkSync", e);
			Toaster.showToast(appContext.context, "Some problem with either your Hanping or Anki database");
		}

		return null;
	}
}
