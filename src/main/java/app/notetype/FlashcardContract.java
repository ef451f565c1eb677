/*
 * Holds the provider's base content URI and, for decks, note types and notes, the child URIs and
 * the column-name arrays used as query projections.
 */
package app.notetype;

import android.net.Uri;

public abstract class FlashcardContract
{
  public static final Uri contentUri = Uri.parse("content://com.ichi2.anki.flashcards");

  /**
   * Each URI here is built by appending one path segment to contentUri. For example, the decks URI
   * is the base URI followed by "/decks".
   */
  public static abstract class DecksContract { public static final Uri decksUri = Uri.withAppendedPath(FlashcardContract.contentUri, "decks");
    public static final Uri selectedDeckUri = Uri.withAppendedPath(FlashcardContract.contentUri, "selected_deck");
    public static final String[] deckProjection = { "deck_name", "deck_id", "deck_count", "options", "deck_dyn", "deck_desc" };
  }

  public static abstract class ModelsContract {
    public static final Uri modelsUri = Uri.withAppendedPath(FlashcardContract.contentUri, "models");
    /**
     * This list of note-type columns includes the sort-field index and CSS that NoteType later
     * exposes.
     */
    public static final String[] modelProjection = { "_id", "name", "field_names", "num_cards", "css", "deck_id", "sort_field_index", "type", "latex_post", "latex_pre" };
  }

  public static abstract class NotesContract {
    public static final Uri notesUri = Uri.withAppendedPath(FlashcardContract.contentUri, "notes");
    public static final Uri notesV2Uri = Uri.withAppendedPath(FlashcardContract.contentUri, "notes_v2");
    public static final String[] noteProjection = { "_id", "guid", "mid", "mod", "usn", "tags", "flds", "sfld", "csum", "flags", "data" };
  }
}
