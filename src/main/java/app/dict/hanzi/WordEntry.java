package app.dict.hanzi;

import android.net.Uri;

import app.core.DictionarySource;
import app.dict.entry.BaseEntry;
import app.dict.entry.Entry;
import app.dict.entry.Item;
import app.dict.entry.Meaning;
import app.dict.words.HeadwordBuilder;
import app.dict.words.Word;
import app.dict.words.WordAccumulator;
import app.dict.words.WordItem;
import app.dict.words.WordOps;
import app.dict.words.ZhMatcher;
import app.lookup.WordType;
import app.lookup.WordUris;
import app.tags.UserWordStore;

import search.LookupSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A word looked up in the Chinese dictionaries, with the dictionary entries found for it. The
 * words of those entries are merged into the entry's lexeme as they are added.
 */
public class WordEntry extends BaseEntry implements HanziEntry, PartialEntry {

    /**
     * Meanings longer than this many code points are truncated when asked for.
     */
    private static final int TRUNCATED_LENGTH = 100;

    private final Word headword;
    private final WordAccumulator lexeme;
    private LookupSource lookupSource;
    protected final DictionarySource dict;
    protected List<Entry> children = new ArrayList<>();
    protected boolean resolved;
    private Item parent;

    public WordEntry(Word headword, DictionarySource dict) {
        this(headword, WordAccumulator.of(headword), null, dict);
    }

    public WordEntry(Word headword, LookupSource lookupSource, DictionarySource dict) {
        this(headword, WordAccumulator.of(headword), lookupSource, dict);
    }

    public WordEntry(Word headword, WordAccumulator lexeme, LookupSource lookupSource,
                     DictionarySource dict) {
        super(lexeme, null, dict);
        this.headword = headword;
        this.lexeme = lexeme;
        this.lookupSource = lookupSource;
        this.dict = dict;
    }

    /**
     * An entry whose meaning is already known, so it needs no search.
     */
    public WordEntry(Word headword, ZhMatcher lexeme, Meaning meaning, DictionarySource dict) {
        this(headword, WordAccumulator.of(lexeme), null, dict);
        this.meaning = meaning;
        this.resolved = true;
    }

    /**
     * Adds a dictionary entry found for the word; the first meaning found becomes this entry's.
     *
     * @param matched the entry's word, as far as it matches this word
     */
    public void addEntry(Entry entry, WordItem matched) {
        if (resolved) {
            throw new IllegalStateException("entry already finished: " + this);
        }
        children.add(entry);
        lexeme.absorb(matched);
        if (meaning == null) {
            meaning = entry.getMeaning();
        }
    }

    /**
     * Ends the adding of entries.
     */
    public void finish() {
        children = Collections.unmodifiableList(children);
        resolved = true;
    }

    public List<Entry> getChildren() {
        return children;
    }

    @Override
    public ZhMatcher getLexeme() {
        return lexeme.unwrap();
    }

    @Override
    public Word getMatchedWord() {
        return headword;
    }

    /**
     * Looks the word up: as one entry if a single match covers all of it, otherwise as the
     * composite of the words it breaks into.
     */
    public Item resolveMatch() {
        if (resolved) {
            return this;
        }
        final CompositeEntry view = dict.createView(headword, null);
        if (view == null) {
            // a dictionary aborted the search
            return this;
        }
        if (view.getChildren().size() == 1 && view.getChildren().get(0) instanceof WordEntry) {
            final WordEntry match = (WordEntry) view.getChildren().get(0);
            if (match.lookupSource == null) {
                match.lookupSource = lookupSource;
            }
            match.parent = null;
            return match;
        }
        return view;
    }

    /**
     * @return whether the entry stands for a single simple word
     */
    public boolean isSingleTerm() {
        return WordOps.isSimpleWord(getLexeme());
    }

    void setParent(Item parent) {
        this.parent = parent;
    }

    @Override
    public Word getWordKey() {
        return headword;
    }

    @Override
    public LookupSource getLookupSource() {
        return lookupSource;
    }

    @Override
    public Uri getUri() {
        return WordUris.toUri(headword);
    }

    @Override
    public CharSequence getDisplayText(boolean abbreviateMeaning, boolean truncateMeaning,
                                       WordType wordType) {
        return formatDisplay(abbreviateMeaning, truncateMeaning, wordType);
    }

    /**
     * The headword in the script and phonetic of the Chinese settings, followed by the meaning if
     * there is one.
     */
    protected CharSequence formatDisplay(boolean abbreviateMeaning, boolean truncateMeaning,
                                         WordType wordType) {
        final WordItem key = wordType == null ? getLexeme() : (WordItem) wordType.map(getLexeme());
        final HeadwordBuilder hb = HeadwordBuilder.create(WordOps.asLexeme(key),
                dict.getSettings().getHanziType(), dict.getSettings().getPhoneticType());
        hb.unwrap();
        final StringBuilder sb = new StringBuilder(hb.toCharSequence());
        if (hb.getAnnotation() != null) {
            sb.append(' ').append(hb.getAnnotation());
        }
        if (meaning != null) {
            final Meaning shown = truncateMeaning ? Meaning.truncate(meaning, TRUNCATED_LENGTH) : meaning;
            sb.append(' ').append(shown.getDisplayText(key, abbreviateMeaning));
        }
        return sb;
    }

    @Override
    public boolean isStarred() {
        final UserWordStore store = source.getUserWordStore();
        return store != null && store.isStarred(headword);
    }

    @Override
    public boolean isResolved() {
        return resolved;
    }

    @Override
    public Entry getResolvedEntry() {
        return resolveMatch();
    }

    @Override
    public Item getParent() {
        return parent;
    }

    @Override
    public Item getRoot() {
        return parent == null ? this : parent.getRoot();
    }

    /**
     * A user translation can be added to a simple word that the dictionaries have no meaning for.
     */
    @Override
    public boolean supportsUserTranslation() {
        return meaning == null && isSingleTerm();
    }
}
