/*
 * Note writer that fills a note for one stored item. It queries that item's row by id through a
 * single-item source, preferring dictionary meanings, and returns the formatted meaning together
 * with the row's notes column.
 */
package app.tags;

import android.database.Cursor;
import android.util.Pair;

import anki.hanping.AnkiIntegration;
import app.dict.entry.Meaning;
import app.dict.entry.MeaningMergeStrategy;
import app.dict.entry.MeaningProvider;
import app.search.AnkiCollection;

import app.lookup.LookupItem;

class NotesLoader extends AnkiIntegration.NoteWriter {
  final UserWordStore store;
  final long itemId;

  NotesLoader(UserWordStore store, AnkiIntegration ankiIntegration, LookupItem item, long id) {
    // The superclass is an inner class, so the enclosing integration instance must be named
    // explicitly for the super call.
    ankiIntegration.super(item);
    this.store = store;
    itemId = id;
  }

  @Override
  protected Pair<String, String> getMeaningPair(AnkiCollection ankiForDroid, LookupItem item) {
    Meaning meaning = null;
    String notes = null;
    Pair<Cursor, MeaningProvider> result =
        ankiForDroid.queryCursor(
            new UserWordStore.SingleItemSource(itemId), MeaningMergeStrategy.PREFER_DICT, false, false, null, -1, -1);
    if (result == null) return null;
    try (Cursor cursor = result.first) {
      if (cursor.moveToNext()) {
        meaning = result.second.getMeaning();
        int notesIndex = cursor.getColumnIndex("vocab_notes");
        // The column may be absent from the cursor; getColumnIndex then gives -1 and notes stay
        // null.
        if (notesIndex >= 0) notes = cursor.getString(notesIndex);
      }
    }
    // An empty cursor still yields a pair, built from a null meaning and null notes.
    return Pair.create(Meaning.formatMeaning(meaning, item), notes);
  }
}
