/*
 * Compares starred dictionary items with existing notes of the known note types, then writes
 * changed fields and tags back in two phases. startExport runs a background AsyncTask that, for
 * each language collection, indexes that note type's notes by lookup key. It matches each starred
 * item to a note by its word key, fills the desired field values through the note manager, and
 * records what differs in fieldsByNote and notesByType. When counting ends, showFieldDialog lets
 * the user pick which field kinds to sync, and its positive button executes this task with the
 * chosen fields. updateSelectedFields then gathers the affected notes, updateNotes writes them
 * through the host's note store, and updatedCount is passed on by onFinished.
 */
package anki.hanping;

import com.lannora.dictroid.R;

import app.analytics.AnalyticsFacade;
import app.dict.entry.Entry;
import app.search.result.ResultEntry;
import app.lookup.WordUris;
import app.notetype.NoteTypeInfo;
import app.search.AnkiCollection;
import app.stream.EntryStream;
import app.tags.UserWordStore;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;

import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.Toaster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A task for updating fields within notes.
 */
abstract class NoteFieldExportTask extends DialogTask {
	private static final String TAG = AnkiExportTask.class.getSimpleName();

	/** for each note type's mapper, a map from each field to the notes to update */
	private final Map notesByType = new LinkedHashMap();

	/** for each note, the desired field values and tags */
	private final Map fieldsByNote = new HashMap();

	/**
	 * This value starts negative, indicating that no update has run yet.
	 */
	private int updatedCount = -1;

	/** the number of notes of the known note types */
	protected int candidateCount = 0;

	/** the number of starred items found */
	protected int matchedCount = 0;

	NoteFieldExportTask(AnkiIntegration host, Activity activity) {
		super(host, activity);
	}

	private void exportSelected(Set selected, List fields,
			DialogInterface dialog, int which) {
		// With no field chosen the task ends without running, and onFinished reports failure with
		// updatedCount still negative.
		if (selected.isEmpty()) {
			onFinished(false);
		} else {
			NoteField[] selectedArr = new NoteField[fields.size()];
			int count = 0;
			for (Iterator iter = selected.iterator(); iter.hasNext();) {
				selectedArr[count] = (NoteField) iter.next();
				count++;
			}
			showProgress(2131952581, activity);
			// execute hands the chosen fields to doInBackground on a worker thread, which leads to
			// updateSelectedFields.
			execute(selectedArr);
		}
	}

	/**
	 * @param changedFieldTypes the field types that may be updated
	 * @param notes
	 *            for each note type's mapper, the notes to update
	 */
	private void updateNotes(Set changedFieldTypes, Map notes) {
		// count drives the progress bar across all note types, one step per note visited whether
		// or not that note changed.
		int count = 0;
		for (Iterator typeEntries = notes.entrySet().iterator(); typeEntries
				.hasNext();) {
			Map.Entry noteTypeEntry = (Map.Entry) typeEntries.next();
			NoteFieldMapper mapper = 
					(NoteFieldMapper) noteTypeEntry.getKey();
			// lookup field indices
			mapper.updateIndexMapping(changedFieldTypes);
			for (Iterator noteEntries = ((Set) noteTypeEntry
					.getValue()).iterator(); 
					noteEntries.hasNext();) {
				NoteTypeInfo note = (NoteTypeInfo) noteEntries
						.next();
				// Cancellation is checked per note; notes already written stay written.
				if (isCancelled())
					return;
				Pair update = (Pair) fieldsByNote.get(note);
				String [] fields = null;
				if (update == null) {
					FileLog.warning(TAG, "No desired fields/tags for note: " + note);
					continue;
				} 
				boolean updated = false;
				fields = (String []) update.first;
				// copyBackValues writes into a clone of the note's current values, so unmapped
				// slots keep their stored text; the store is called only when it returns true.
				String [] desiredFields = note.getNames().clone();
				// copy the desired values into the note's fields
				if (fields != null && mapper.copyBackValues(
						fields, desiredFields)) {
					host.noteStore.setFieldNames(note.getId(), desiredFields);
					updated = true;
				}
				// Tags are written only when TAGS is among the chosen fields, even if recordUpdate
				// stored desired tags for this note.
				Set desiredTags = (Set) update.second;
				if (desiredTags != null
						&& changedFieldTypes.contains(NoteField.TAGS)) {
					boolean tagsUpdated = host.noteStore.updateTags(
							note, desiredTags, null);
					if (tagsUpdated)
						updated = true;
				}
				// A note that changed in both fields and tags still counts once.
				if (updated)
					updatedCount++;
				count++;
				publishProgress(new Integer[] { count });
			}
		}
	}

	/**
	 * Determine how the note's fields or tags might be updated.
	 * 
	 * @param note
	 *            the note to compare against
	 * @param fieldNames
	 *            the desired field values
	 * @param tags
	 *            the desired tags, or null
	 * @param bldr
	 *            the note type's field mapper
	 * @param notesByField
	 *            a map from each field we might modify to the set of notes we
	 *            might modify
	 * @param fieldsByNote
	 *            a map from each note we might modify to the new values (which
	 *            can be null) and tags (which can be null)
	 * @return true if this note will be updated
	 */
	private boolean recordUpdate(NoteTypeInfo note, String [] fieldNames,
			Set tags, NoteFieldMapper bldr, Map notesByField, 
			Map fieldsByNote) {
		if (bldr == null) {
			FileLog.warning(TAG, "noteType null when updating");
			return false;
		}

		// find the fields whose values differ from the note's
		Set changedFields = bldr.findChangedFields(note,
				fieldNames);
		// With no changed field, null field values tell updateNotes to skip the copy for this
		// note, though tags may still apply.
		if (changedFields.isEmpty()) {
			fieldNames = null;
		}
		if (tags != null) {
			// Desired tags already present on the note are dropped; otherwise TAGS joins the
			// changed set, so the note is also listed under it.
			if (CardStyles.containsAllTags(note.getTags(), tags)) {
				tags = null;
			} else {
				changedFields.add(NoteField.TAGS);
			}
		}
		// When nothing differs, the note stays out of both maps.
		if (fieldNames == null && tags == null)
			return false;
		// updateNotes later reads this pair; a note recorded twice keeps the last pair.
		fieldsByNote.put(note, Pair.create(fieldNames, tags));
		// Example: a note whose meaning differs and which lacks some desired tags ends up in both
		// the MEANING set and the TAGS set.
		for (Iterator fieldIter = changedFields.iterator(); fieldIter.hasNext();) {
			final NoteField fieldName = (NoteField) fieldIter.next();
			Set changedNotes = (Set) notesByField.get(fieldName);
			if (changedNotes == null) {
				changedNotes = new LinkedHashSet();
				notesByField.put(fieldName, changedNotes);
			}
			changedNotes.add(note);
		}
		return true;
	}

	/**
	 * @param notes
	 *            A list of notes.
	 * @param bldr
	 *            the mapper used to build each note's lookup key
	 * @return the notes by lookup key; notes without a key, or whose key is
	 *         already taken, are left out
	 */
	private static Map indexNotesByKey(
			List notes, NoteFieldMapper bldr) {
		// null and empty are kept apart: null passes through unchanged, while an empty list gives
		// an immutable empty map.
		if (notes == null) {
			return null;
		} else if (notes.isEmpty()) {
			return Collections.emptyMap();
		} else {
			Map notesByKey = new LinkedHashMap();
			for (Iterator iter = notes.iterator(); iter.hasNext();) {
				NoteTypeInfo note = (NoteTypeInfo) iter.next();
				List key = bldr.toLookupKey(note.getNames());
				if (key == null) {
					continue;
				} else if (notesByKey.containsKey(key)) {
					FileLog.warning(TAG, "HanpingKey appears multiple times: "
							+ note);
					continue;
				} else {
					notesByKey.put(key, note);
				}
			}
			return notesByKey;
		}
	}

	/**
	 * Update the Set of desired fields.
	 */
	private static void setFieldChecked(List fields, Set desiredFields,
			DialogInterface dialog, int which, boolean isChecked) {
		// which is the dialog row position; rows follow countByField's order, which is also the
		// order of the fields list.
		final NoteField field = (NoteField) fields.get(which);
		if (isChecked) {
			desiredFields.add(field);
		} else {
			desiredFields.remove(field);
		}
	}

	/**
	 * Ask the user which fields to sync.
	 */
	public void showFieldDialog() {
		// A TreeMap keyed by NoteField orders the rows by enum declaration order and sums, over
		// all note types, how many notes each field kind would change.
		final Map countByField = new TreeMap();
		for (Iterator iter = notesByType.values().iterator(); iter.hasNext();) {
			Map fields = (Map) iter.next();
			for (Iterator fieldIter = fields.entrySet().iterator(); fieldIter
					.hasNext();) {
				Map.Entry entry = (Map.Entry) fieldIter.next();
				final NoteField field = (NoteField) entry.getKey();
				AtomicInteger count = (AtomicInteger) countByField.get(field);
				if (count == null) {
					count = new AtomicInteger();
					countByField.put(field, count);
				}
				Set notes = (Set) entry.getValue();
				count.addAndGet(notes.size());
			}
		}
		// Every field starts selected: the set holds all keys, and each row's checked column is 1.
		final List desiredFields = new ArrayList(countByField.keySet());
		final Set desiredFieldsSet = new HashSet(desiredFields);
		// The cursor supplies the dialog rows: _id is the row position, and label shows the
		// display name with its note count, e.g. "Meaning (12 items)".
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name", "label", "checked" });
		int count = 0;
		for (Iterator iter = countByField.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			final NoteField field = (NoteField) entry.getKey();
			AtomicInteger totalItemCount = (AtomicInteger) entry.getValue();
			cursor.addRow(new Object[] { count, field,
					field.displayName() + " (" + totalItemCount.get() + " items)",
					1 });
			count++;
		}
		if (activity.isFinishing()) {
			FileLog.info(
					TAG,
					"activity already finishing, so not showing dialog");
			return;
		}
		final AlertDialog.Builder bldr = new AlertDialog.Builder(activity);
		bldr.setIcon(2131230839);
		bldr.setTitle(2131952578);
		// The dialog is not cancelable, so it closes only through its buttons.
		bldr.setCancelable(false);
		bldr.setMultiChoiceItems(cursor, "checked", "label",
				(dialog, which, isChecked) -> setFieldChecked(desiredFields,
                        desiredFieldsSet, dialog, which, isChecked));
		bldr.setPositiveButton(activity.getString(2131952578),
				(dialog, which) -> exportSelected(desiredFieldsSet, desiredFields, dialog, which));
		addNegativeButton(bldr);
		bldr.show();
	}

	void startExport() {
		final Collection langContexts = host
				.getLangContexts();
		// Without language collections nothing is queued and no progress is shown.
		if (langContexts == null || langContexts.isEmpty()) {
			FileLog.warning(TAG, "could not find any langcontexts");
			return;
		}

		AsyncTask task = new AsyncTask() {
			private void updateInBackground() {
				// for each collection, pair its starred items with the notes
				// of its note type
				final Map byMgr = new LinkedHashMap();
				// The finally block closes every stream placed in byMgr, including when the pass
				// returns early on cancellation or throws.
				try {
					int candidateTotal = 0;
					for (Iterator iter = langContexts.iterator(); iter
							.hasNext();) {
						final AnkiCollection context = (AnkiCollection) iter
								.next();
						final Language lang = context.getLanguage();
						final AnkiNoteManager mgr = host.getSourceForLang(lang);
						if (mgr == null) {
							continue;
						}
						final NoteFieldMapper noteBuilder = mgr
								.findNoteBuilder();
						// A language whose manager has no mapper, or whose note type has no notes,
						// is skipped and adds nothing to the counts.
						final List matchingNotes = noteBuilder == null ? null
								: noteBuilder.getNoteType().getNotes();
						if (matchingNotes == null || matchingNotes.isEmpty()) {
							continue;
						}
						candidateCount += matchingNotes.size();
						EntryStream list = queryCards(null, context, this);
						int desiredCount = 0;
						if (list == null) {
							FileLog.debug(TAG, "no starred items: " + lang);
						} else if (list.size() == 0) {
							list.close();
							desiredCount = 0;
							list = null;
						} else {
							desiredCount = list.size();
							matchedCount += list.size();
						}
						// This language's share of the progress maximum is the larger of its
						// starred-item count and its note count; e.g. 40 items and 25 notes add
						// 40.
						desiredCount = Math.max(desiredCount, matchingNotes.size());
						if (desiredCount > 0) {
							candidateTotal += desiredCount;
						}
						byMgr.put(mgr, Pair.create(list, matchingNotes));
					}
					// check we should continue
					if (candidateCount <= 0) {
						return;
					}
					progressDialog.setMax(candidateTotal);

					int count = 0;
					for (Iterator iter = byMgr.entrySet().iterator(); iter
							.hasNext();) {
						Map.Entry entry = (Map.Entry) iter.next();
						final AnkiNoteManager mgr = (AnkiNoteManager) entry
								.getKey();
						final NoteFieldMapper bldr = mgr.findNoteBuilder();
						final Map notesByField = new TreeMap();
						final Pair itemsAndNote = (Pair) entry.getValue();
						final EntryStream stream = (EntryStream) itemsAndNote.first;
						final List matchingNotes = (List) itemsAndNote.second;
						// Matching removes notes from notesByKey, so whatever remains after the
						// item loop is the notes that no starred item claimed.
						final Map notesByKey = indexNotesByKey(
								matchingNotes, (bldr));
						final UserWordStore userItems;
						if (stream != null) {
							userItems = stream.getSubject().getNotes();
							if (userItems == null) {
								throw new IllegalStateException(
										"user vocab manager null");
							}
							final List allStrings = new ArrayList(
									stream.size());
							final List allTags = new ArrayList(
									allStrings.size());
							// Template sized to the manager's field count; each item gets its own
							// clone for fillFromNote to fill.
							final String[] fields = new String[mgr
									.getFieldNames().length];
							for (int i = 0; i < stream.size(); i++) {
								if (isCancelled()) {
									return;
								}
								final Entry item = stream.getEntry(i);
								if (!(item instanceof ResultEntry)) {
									FileLog.warning(TAG, "Not a listitementry: " + item);
									continue;
								}
								// Progress advances only for ResultEntry items, before the key and
								// note checks.
								publishProgress(new Integer[] { ++count });
								final ResultEntry itemEntry = (ResultEntry) item;
								// The item's word key becomes a lookup-key list to compare with
								// the keys the mapper built for the notes; an item with no key or
								// no matching note is skipped.
								final List key = WordUris.toLookupFields(itemEntry
										.getWordKey());
								if (key == null) {
									continue;
								}
								final NoteTypeInfo note = (NoteTypeInfo) notesByKey
										.remove(key);
								if (note == null) {
									continue;
								}
								// When the item has no tags, they are loaded from the user word
								// store and the _notes code is removed before they are cached on
								// the item.
								if (itemEntry.getTags() == null) {
									Set tags = userItems.getAllTagCodes(itemEntry.getWordKey());
									if (tags != null) {
										tags.remove("_notes");
										itemEntry.setTags(tags);
									}
								}
								final Set tags = itemEntry.getTags();
								long timestamp = itemEntry.getTimestamp();
								String [] itemFields = fields.clone();
								mgr.fillFromNote(itemEntry.getWordKey(), 
										itemEntry.getMeaningText(true), 
										itemEntry.getNotes(), timestamp, true, itemFields);
								// recordUpdate's boolean result is not needed here, because the
								// two maps carry what changed.
								recordUpdate(note, itemFields, tags, bldr,
										notesByField, fieldsByNote);
								allStrings.add(itemFields);
								allTags.add(itemEntry.getTags());
								if (matchingNotes.isEmpty()) {
									break;
								}
							}
						}
						// notes without a matching starred item are compared
						// against their own converted values
						if (!notesByKey.isEmpty()) {
							final Set leftoverNotes 
								= new LinkedHashSet(notesByKey
										.values());
							for (Iterator iter2 = leftoverNotes
									.iterator(); iter2.hasNext();) {
								if (isCancelled())
									return;
								publishProgress(new Integer[] { ++count });
								final NoteTypeInfo note = (NoteTypeInfo) iter2
										.next();
								// convertEntry may return null, and such a note is not recorded;
								// leftover notes never get tag changes because null tags are
								// passed.
								String [] itemStrings = bldr.convertEntry(note);
								if (itemStrings != null) {
									recordUpdate(note,
											itemStrings, null, bldr, notesByField,
											fieldsByNote);
								}
							}
						}
						// Only note types with at least one recorded change reach the dialog.
						if (!notesByField.isEmpty() && bldr != null) {
							notesByType.put(bldr, notesByField);
						}
					}
				} finally {
					// close collection streams
					for (Iterator iter = byMgr.values().iterator(); iter
							.hasNext();) {
						Pair itemsAndNote = (Pair) iter.next();
						final EntryStream stream = (EntryStream) itemsAndNote.first;
						if (stream != null) {
							stream.close();
						}
					}
				}
			}

			protected Void doWork(Void... input) {
				updateInBackground();
				return null;
			}

			/**
			 * counting is finished, prepare to show dialog to user
			 */
			protected void finishUpdate(Void result) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// When nothing differs anywhere, a toast is shown instead of the dialog and the
				// write phase never starts.
				if (notesByType.isEmpty()) {
					Toaster.showResToast(activity,
							2131951696);
				} else {
					showFieldDialog();
				}
			}

			/**
			 * shows the counting progress
			 */
			protected void reportProgress(Integer... value) {
				int progress = value[0];
				if (progressDialog != null) {
					progressDialog.setProgress(progress);
				}
			}

			@Override
			protected Object doInBackground(Object[] params) {
				// The raw AsyncTask callbacks forward to the typed doWork, finishUpdate and
				// reportProgress methods.
				return doWork((Void[])params);
			}

			@Override
			protected void onPostExecute(Object result) {
				finishUpdate((Void)result);
			}

			@Override
			protected void onProgressUpdate(Object [] values) {
				reportProgress((Integer[])values);
			}

		};
		showCancelableProgress(task, activity);
		task.execute(new Void [0]);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return updateSelectedFields((NoteField[])params);
	}

	@Override
	protected void onFinished(boolean success) {
		onExportFinished(success, updatedCount);
	}

	@Override
	protected void updateProgress(Integer... values) {
		if (progressDialog == null) {
			return;
		}
		int val = values[0];
		// A negative progress value switches the dialog message and fills the bar to its maximum.
		if (val < 0) {
			final int max = progressDialog.getMax();
			progressDialog.setMessage(progressDialog.getContext().getString(
					2131951871));
			val = max;
		}
		progressDialog.setProgress(val);
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		updateProgress((Integer[]) values);
	}

	protected Integer updateSelectedFields(NoteField... fields) {
		// update the set of fields we want to
		final Set desiredFields = new HashSet();
		Collections.addAll(desiredFields, fields);
		// From here updatedCount counts written notes instead of signalling that no update ran.
		updatedCount = 0;
		int progressMax = 0;
		// For each mapper, the notes from all chosen fields are merged into one ordered set, so a
		// note listed under several fields is written once.
		final Map notesByBuilder
			= new LinkedHashMap();
		for (Iterator iter = notesByType.entrySet().iterator(); iter
				.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			final NoteFieldMapper mapper = (NoteFieldMapper) entry.getKey();
			for (Iterator iter2 = ((Map) entry.getValue())
					.entrySet().iterator(); iter2.hasNext();) {
				if (isCancelled())
					return -1;
				Map.Entry fieldEntry = (Map.Entry) iter2.next();
				final NoteField field = (NoteField) fieldEntry
						.getKey();
				if (!desiredFields.contains((field)))
					continue;
				Set newChanges = (Set) notesByBuilder
						.get(mapper);
				if (newChanges == null) {
					newChanges = new LinkedHashSet();
					notesByBuilder.put(mapper, newChanges);
				}
				newChanges.addAll((Collection) 
						fieldEntry.getValue());
			}
		}
		// The progress maximum is the number of distinct notes to visit, matching the one step per
		// note in updateNotes.
		for (Iterator iter = notesByBuilder.values().iterator(); iter.hasNext();) {
			Set noteSet = (Set) iter.next();
			progressMax += noteSet.size();
		}
		progressDialog.setMax(progressMax);
		try {
			updateNotes(desiredFields, notesByBuilder);
		} catch (SecurityException e) {
			AnalyticsFacade.logCategoryParams(
					AnalyticsFacade.LogCategory.ANKI, "permissionProblem",
					NoteFieldExportTask.class.getSimpleName());
			reportPermissionProblem();
		}
		return updatedCount;
	}

	/**
	 * Receives the success flag and the number of notes written, which is negative when no update
	 * ran.
	 */
	protected abstract void onExportFinished(boolean success, int updatedCount);
}
