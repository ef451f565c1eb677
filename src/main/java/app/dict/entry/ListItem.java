package app.dict.entry;

import android.text.SpannableStringBuilder;

import app.core.ChinesePrefs;
import app.dict.DictSession;
import app.dict.hanzi.ComponentEntry;
import app.dict.words.Word;
import app.dict.words.WordItem;
import app.lookup.WordType;
import app.render.EntryRenderer;
import app.tags.UserWordStore;

import search.LookupSource;

/**
 * A row of a dictionary: a word and its meaning, read from the dictionary under its id.
 */
public abstract class ListItem extends BaseDictionaryEntry implements ComponentEntry {

    /**
     * Meanings longer than this many code points are truncated when asked for.
     */
    private static final int TRUNCATED_LENGTH = 100;

    protected ListItem(DictSession dictionary, long id, Word word, Meaning meaning) {
        super(dictionary, id, word, meaning, dictionary.getLangContext());
    }

    /**
     * @return whether the meaning holds markup to be shown as rich text
     */
    public abstract boolean isRich();

    @Override
    public Word getWord() {
        return (Word) word;
    }

    @Override
    public Word getWordKey() {
        return (Word) word;
    }

    /**
     * The headword in the script, phonetic and colouring of the Chinese settings, followed by the
     * meaning.
     */
    @Override
    public CharSequence getDisplayText(boolean abbreviateMeaning, boolean truncateMeaning,
                                       WordType wordType) {
        final WordItem key = wordType == null ? getWord() : (WordItem) wordType.map(word);
        final SpannableStringBuilder sb = new SpannableStringBuilder(EntryRenderer.formatEntry(
                (Word) key, ChinesePrefs.getInstance(source.getContext()), false));
        if (meaning != null) {
            final Meaning shown = truncateMeaning ? Meaning.truncate(meaning, TRUNCATED_LENGTH) : meaning;
            sb.append(' ').append(shown.getDisplayText(key, abbreviateMeaning));
        }
        return sb;
    }

    @Override
    public boolean isStarred() {
        final UserWordStore store = source.getUserWordStore();
        return store != null && store.isStarred(word);
    }

    /**
     * A row is read from its dictionary, so it needs no lookup and stands on its own.
     */
    @Override
    public boolean isResolved() {
        return true;
    }

    @Override
    public Entry getResolvedEntry() {
        return this;
    }

    @Override
    public Item getParent() {
        return null;
    }

    @Override
    public Item getRoot() {
        return this;
    }

    /**
     * The row already carries its dictionary's meaning.
     */
    @Override
    public boolean supportsUserTranslation() {
        return false;
    }

    /**
     * A row comes from its dictionary, not from a lookup elsewhere.
     */
    @Override
    public LookupSource getLookupSource() {
        return null;
    }
}
