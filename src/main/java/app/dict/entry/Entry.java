package app.dict.entry;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.search.AnkiCollection;

import app.lookup.LookupItem;
import app.lookup.WordType;

/**
 * A single word entry from a dictionary
 *
 */
public interface Entry {
    /**
     * May be null; EntryActions returns false from reporting when it is.
     */
    @Nullable
    LookupItem getWordKey();

    AnkiCollection getSource();

    @Nullable
    Intent getIntent();

    @Nullable
    Uri getUri();

    @Nullable
    Meaning getMeaning();

    /**
     * @return text to be displayed to the user when this entry is shown
     */
    @NonNull
    CharSequence getDisplayText(boolean abbreviateMeaning, boolean truncateMeaning,
                                @Nullable WordType wordType);

    void setLabel(@Nullable String label);

    @Nullable
    String getLabel();

    /**
     * Never null in BaseEntry subclasses, because their constructor rejects a null word.
     */
    LookupItem getWord();

    /**
     * Gets whether this entry is currently starred
     */
    boolean isStarred();

    /**
     * Get the meaning text for display, or null if there is no meaning
     */
    @Nullable
    CharSequence getMeaningText(boolean stripDescriptor);

    /**
     * The first element is the meaning text; the base Meaning.getTextPair always sets the Boolean
     * to false.
     */
    @Nullable
    Pair<CharSequence, Boolean> getPairInfo();
}
