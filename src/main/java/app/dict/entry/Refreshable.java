package app.dict.entry;

/**
 * A view of an entry whose tags and notes are redrawn after the user changed them.
 */
public interface Refreshable {

    void refreshNotes();

    void refreshTags();
}
