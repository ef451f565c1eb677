/*
 * Forwards deck, note-type and tag operations to a NoteTypeStore built from the application
 * context. Lookups either scan the store's name-to-id map or load the whole note-type list and
 * filter it in memory. They return -1 or null when the store query fails or nothing matches.
 * Creating a note type inserts it through the store and then reads the new row back as a NoteType.
 * Tag updates compute the new tag set locally and write it only when it differs from the current
 * set.
 */
package app.notetype;

import android.content.Context;

import com.lannora.dictroid.util.FileLog;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NoteTypeManager {
  private static final String logTag = "a";

  private final Context context;
  NoteTypeStore store;

  public NoteTypeManager(Context context) {
    // Only the application context is kept, and the store is built from it, not from the context
    // passed in.
    this.context = context.getApplicationContext();
    this.store = new NoteTypeStore(this.context);
  }

  /** Returns the id of the new deck, or -1. */
  public long createDeck(String name, String description) {
    return store.createDeck(name, description);
  }

  public Long findNoteTypeId(String name, String deckName) {
    return store.findNoteTypeId(name, deckName);
  }

  public NoteType createNoteType(String name, String[] fieldNames, String css, long deckId,
      int sortFieldIndex, String[] templateNames, String[] qFormats, String[] aFormats) {
    long id = store.createNoteType(name, fieldNames, css, deckId, sortFieldIndex, templateNames, qFormats, aFormats);
    // A negative id from the store means the insert failed, so no read-back is attempted.
    if (id < 0)
      return null;
    NoteType nt = store.getNoteType(id);
    // If the insert succeeds but the read-back fails, the method logs the new id and still returns
    // null.
    if (nt == null)
      FileLog.warning(logTag, "created note type: " + id + " but unable to query!");
    return nt;
  }

  public long getIdByName(String name) {
    Map<String, Long> nameToId = store.getNameToIdMap();
    if (nameToId == null)
      return -1;
    // Names are compared case-insensitively. If two names differ only in case, whichever entry the
    // map yields first wins.
    for (Map.Entry entry : nameToId.entrySet()) {
      if (((String) entry.getKey()).equalsIgnoreCase(name))
        return ((Long) entry.getValue()).longValue();
    }
    return -1;
  }

  public String getNameById(long id) {
    Map<String, Long> nameToId = store.getNameToIdMap();
    if (nameToId == null)
      return null;
    for (Map.Entry entry : nameToId.entrySet()) {
      // This reverse lookup scans every entry and returns the first name whose id matches.
      if (((Long) entry.getValue()).longValue() == id)
        return (String) entry.getKey();
    }
    return null;
  }

  public NoteType findNoteTypeById(long id, int numFields) {
    // Each call asks the store for the full list again and then filters it by id here.
    List<NoteType> results = store.getNoteTypes(numFields);
    if (results == null)
      return null;
    for (NoteType result : results) {
      if (result.getId() == id)
        return result;
    }
    return null;
  }

  public NoteType findNoteTypeByName(String name, int numFields) {
    List<NoteType> results = store.getNoteTypes(numFields);
    if (results == null)
      return null;
    for (NoteType result : results) {
      // The comparison here is exact and case-sensitive, unlike getIdByName.
      if (result.getName().equals(name))
        return result;
    }
    return null;
  }

  public List getNoteTypes(int numFields) {
    return store.getNoteTypes(numFields);
  }

  public boolean setFieldNames(long mid, String[] names) {
    return store.setFieldNames(mid, names, null);
  }

  /**
   * @param tagsAdded string tags that should be added
   * @param tagsRemoved string tags that should be removed
   * @return false if the tags would not change, otherwise the result of storing them
   */
  public boolean updateTags(NoteTypeInfo noteTypeInfo, Set<String> tagsAdded, Set<String> tagsRemoved) {
    Set<String> origTags = noteTypeInfo.getTags();
    // The tags are copied so the original set stays unchanged for the comparison below. Removals
    // run before additions, so a tag in both sets ends up present. For example, {a,b} with b
    // removed and c added becomes {a,c}.
    final Set<String> newTags = new HashSet<String>(origTags);
    if (tagsRemoved != null)
      newTags.removeAll(tagsRemoved);
    if (tagsAdded != null)
      newTags.addAll(tagsAdded);
    // An unchanged result returns false without writing to the store.
    if (newTags.equals(origTags))
      return false;
    return store.updateTags(noteTypeInfo.getId(), newTags);
  }
}
