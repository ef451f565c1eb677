/*
 * Represents one note type as a snapshot of its id, name, field names, sort field, CSS and type,
 * bound to the NoteTypeStore that created it. The snapshot values are fixed at construction.
 * Counts, notes and updates are instead fetched live by passing this id to the store, so they
 * reflect the store's current state. Updates made through this object do not refresh its own
 * fields, so the name stays as it was until the note type is queried again.
 */
package app.notetype;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class NoteType
{
  private final long id;
  private final NoteTypeStore store;
  private final int type;
  private final int sortFieldIndex;
  private String css;
  private final String name;
  private final String[] fieldNames;

  /**
   * The constructor is package-private, so instances come from code in app.notetype such as the
   * store. The fieldNames array is kept as given and is not copied.
   */
  NoteType(NoteTypeStore store, long id, String name, String[] fieldNames, int sortFieldIndex, String css, int type)
  {
    this.store = store;
    this.id = id;
    this.name = name;
    this.fieldNames = fieldNames;
    
    this.sortFieldIndex = sortFieldIndex;
    this.css = css;
    this.type = type;
  }

  public int getCardCount() {
    return store.getCardCount(this.id);
  }

  public int getNoteCount() {
    return store.getNoteCount(this.id);
  }

  public int getSortFieldIndex() {
    return this.sortFieldIndex;
  }

  public String getCss() {
    return this.css;
  }

  public String[] getFieldNames() {
    return this.fieldNames;
  }

  public long getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public int getTemplateCount() {
    return store.getTemplateCount(this.id);
  }

  public int getType() {
    return this.type;
  }

  public int countNotes(String guid, String csum, String fieldValue) {
    return store.countNotes(this.id, guid, csum, fieldValue);
  }

  public int countNotesByChecksum(String csum) {
    return store.countNotesByChecksum(this.id, csum);
  }

  public long addNote(long cardId, String[] answers, Set<String> flags) {
    return store.addNote(this.id, cardId, answers, flags);
  }

  public int addNotes(long noteId, List<String> tags, List<String> state) {
    return store.addNotes(this.id, noteId, tags, state);
  }

  /** Returns the first match for the given key, or null if there is none. */
  public NoteTypeInfo findNote(String name) {
    List<NoteTypeInfo> noteTypesInfo = store.findNotes(this.id, Collections.singleton(name));
    // A null result and an empty list both give null. When several notes match, every match after
    // the first is dropped.
    return (noteTypesInfo == null) || (noteTypesInfo.isEmpty()) ? null : noteTypesInfo.get(0);
  }

  public List<Long> getNoteIds() {
    return store.getNoteIds(this.id);
  }

  /** Returns every note of this type, or null if they cannot be queried. */
  public List<NoteTypeInfo> getNotes() {
    return store.findNotes(this.id, null);
  }

  /** Deletes the cards of this type with an empty front; returns their number or -1. */
  public int deleteEmptyCards() {
    return store.deleteEmptyCards(this.id);
  }

  public boolean updateField(int position, String fieldName, String fieldValue, String newFieldValue)
  {
    return store.updateField(this.id, position, fieldName, fieldValue, newFieldValue);
  }

  /** Updates only this value; the other settings are passed as null or -1. */
  public boolean updateDisplayKey(String name)
  {
    // The argument fills the store's display-key slot while the name slot is null, so the store is
    // asked to change the display key and leave the other settings unset.
    return store.updateNoteType(this.id, null, name, -1L, -1);
  }

  public boolean update(String name, String displayKey, long interval, int cardEase)
  {
    // The store's result passes through unchanged. The method reports true only when the store
    // reports success.
    if (!store.updateNoteType(this.id, name, displayKey, interval, cardEase))
      return false;
    return true;
  }

  public String toString()
  {
    // For example, a note type named "Basic" with id 42 prints as "Basic (42)".
    return String.format("%s (%d)", new Object[] { this.name, Long.valueOf(this.id) });
  }
}
