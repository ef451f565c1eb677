/*
 * Implements a Chinese dictionary source that looks up hanzi across every registered dictionary
 * session and builds result entries from them. For a word, the entries whose headwords cover the
 * longest prefix are merged into one entry. Text that has no single match is split into a
 * composite of consecutive longest matches: decomposeWord and EntryCollector do this for plain
 * strings, while collectEntries and createView do it for Word objects. matchQuery, searchPairs,
 * searchList, createLookup and lookupUri build on these. The class also creates shared resources
 * lazily and releases them: the core vocabulary database, the audio player factory and the font
 * loader. onDestroy closes them, and an inventory listener registered in the constructor drops the
 * audio factory when a matching pack arrives.
 */
package app.core;

import app.lookup.LookupItem;
import app.lookup.WordType;

import app.dict.words.Variant;
import app.dict.words.CharInfo;
import app.dict.words.HanziVariants;
import app.dict.words.HeadwordBuilder;
import app.dict.words.WordSequenceBuilder;
import app.dict.words.SingleSyllable;
import app.dict.words.Word;
import app.dict.words.WordAccumulator;
import app.dict.words.WordMatch;
import app.dict.words.WordOps;
import app.dict.words.ElementVisitor;
import app.dict.words.WordItem;
import app.dict.words.ZhMatcher;

import app.analytics.AnalyticsFacade;
import billing.iab.BillingHelperBase;
import billing.iab.MessageSource;
import app.search.LangContext;
import app.search.SearchLang;
import app.search.SearchQuery;
import app.search.WildcardMode;
import app.dict.DictPluginEntry;
import app.dict.DictSession;
import app.dict.entry.Countable;
import app.dict.entry.DictionaryEntry;
import app.dict.entry.Entry;
import app.dict.entry.EntryListAdapter;
import app.dict.entry.EntryTextBinder;
import app.dict.entry.FlagListener;
import search.LookupSource;
import app.dict.entry.MeaningMergeStrategy;
import examples.ExampleDb;
import examples.ExamplesItem;
import font.FontLoader;
import app.dict.hanzi.ComponentEntry;
import app.dict.hanzi.CompositeEntry;
import app.dict.hanzi.EntryIndex;
import app.dict.hanzi.HanziEntry;
import app.dict.entry.Item;
import app.dict.hanzi.PartialEntry;
import app.dict.hanzi.ResultFactory;
import app.dict.hanzi.WordEntry;
import app.dict.hanzi.WrapperEntry;
import app.phonetic.PhoneticUtils;
import app.phonetic.Pinyin;
import app.phonetic.Syllable;
import app.phonetic.SyllableSequence;
import app.phonetic.UnknownSyllable;
import app.plugin.AddOn;
import app.plugin.Plugin;
import search.BaseQuery;
import search.DictQuery;
import search.Tag;
import app.stream.EmptyStream;
import app.stream.EntryAppendable;
import app.stream.EntryStream;
import app.stream.VocabStream;
import app.stroke.StrokeIndex;
import app.tags.BaseUserWords;
import app.tags.EntryItem;
import app.tags.CoreVocab;
import app.tags.UserWordStore;
import app.tags.WordTag;
import tts.TtsManager;
import tts.ZhAudioSource;

import com.lannora.dictroid.R;
import com.lannora.dictroid.audio.AudioPlayer;
import com.lannora.dictroid.audio.AudioUtil;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.lang.zh.CoreVocabPlugin;
import com.lannora.dictroid.ui.ColoredClickableSpan;
import com.lannora.dictroid.ui.UiViewUtils;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.FileUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UriBuilder;
import com.lannora.dictroid.util.UserPreferences;
import com.lannora.dictroid.util.Validatable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.CancellationSignal;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Subclasses must supply createCoreVocabPlugin. It is called from a field initializer while this
 * class is being constructed, and again from getVocab after a release.
 */
public abstract class AbstractHanziDictionary extends LangContext implements DictionarySource {
    /**
     * Log tag passed to every FileLog call in this class.
     */
    static final String TAG = "s";
    private FontLoader fontLoader;
    /**
     * Null until initAudioPlayer first runs. onDestroy and networkListener set it back to null, so
     * the next audio request builds a new factory.
     */
    TtsManager audioPlayerFactory = null;
    /**
     * This field initializer runs after the LangContext constructor and before the constructor
     * body below. It therefore also runs before any subclass field is set, so a subclass's
     * createCoreVocabPlugin must not read its own fields. releaseCoreVocab and onDestroy set it to
     * null, and getVocab attaches it again.
     */
    private CoreVocab coreVocabManager = CoreVocab.attach(createCoreVocabPlugin(), dbHelper, getContext());

    /**
     * Records which script the matched text was found in. ANY means no evidence yet. TRAD or SIMP
     * means only matches specific to that script were seen. MIX means both kinds were seen, and
     * once reached it never goes back within one accumulation.
     */
    private enum ChineseScript {
        ANY,
        TRAD,
        SIMP,
        MIX
    }

    /**
     * Cache holder that resolves words to entries in lookupKeys; getCacheHolder also exposes it.
     */
    private final EntryIndex entryBuilder;
    protected final ChinesePrefs settings;
    /**
     * Used only by searchList, to turn the query string into a spelling query.
     */
    private ChineseLanguage langPrefs;
    final ResultFactory resultFactory;
    /**
     * May be null. When it is not null, networkListener is registered on it in the constructor and
     * removed in onDestroy.
     */
    private final BillingHelperBase dataManager;

    @Override
    public Dictionary getLang() {
        return (Dictionary) lang;
    }

    @Override
    public ResultFactory getResultFactory() {
        return resultFactory;
    }

    /**
     * Builds the list shown under a root entry in the details adapter. Wrapper entries are
     * unwrapped recursively first. A component entry yields itself plus the matching component
     * entries from each dictionary. A composite yields itself plus the children of each child, but
     * not the direct children. A word entry yields its children, or itself when it has none. Any
     * other entry becomes an immutable one-element list. That last branch also sets no word, so
     * addExamples never tries to add to it.
     */
    private List expandEntries(final HanziEntry rootEntry) {

        if(rootEntry instanceof WrapperEntry) {
            WrapperEntry wrapperEntry = (WrapperEntry) rootEntry;
            return expandEntries(wrapperEntry.unwrap());
        }

        final List subEntries;
        final ZhMatcher addExamplesWord;

        if(rootEntry instanceof ComponentEntry) {
            final ComponentEntry component = (ComponentEntry) rootEntry;
            subEntries = collectSubEntries(component);
            addExamplesWord = component.getWord();
        }
        else if(rootEntry instanceof CompositeEntry) {
            final CompositeEntry compositeEntry = (CompositeEntry) rootEntry;
            subEntries = new ArrayList();
            subEntries.add(rootEntry);
            // Assumes every child of a composite is a WordEntry; the cast fails otherwise.
            for(WordEntry subEntry : (List<WordEntry>) (List) compositeEntry.getChildren()) {
                subEntries.addAll(subEntry.getChildren());
            }
            addExamplesWord = compositeEntry.getLexeme();
        }
        else if(rootEntry instanceof WordEntry) {
            final WordEntry wordEntry = (WordEntry) rootEntry;
            final List subs = wordEntry.getChildren();
            subEntries = new ArrayList();
            if(subs.isEmpty()) {
                subEntries.add(wordEntry);
            }
            else {
                subEntries.addAll(subs);
            }
            addExamplesWord = wordEntry.getLexeme();
        }
        else {
            subEntries = Collections.singletonList(rootEntry);
            addExamplesWord = null;
        }

        // Examples are appended to the same list that is returned, so they show after the
        // dictionary sub-entries.
        if(addExamplesWord != null) {
            this.addExamples(addExamplesWord, subEntries);
        }
        return subEntries;
    }

    /**
     * Collects the component entries that every dictionary returns for each simple word of the root.
     * @param root The root entry being displayed
     * @return the root followed by the component entries found
     */
    private List collectSubEntries(final ComponentEntry root) {

        // The root comes first; the entries found later are appended in dictionary order, then in
        // the order of the simple words.
        final List subEntries = new ArrayList();
        subEntries.add(root);

        for(final DictSession dict : (SortedSet<DictSession>) getDicts()) {
            WordOps.forEachSimple(root.getWord(), new ElementVisitor() {
                @Override
                public boolean visit(Word word) {
                    // A null search result makes the visitor return false to forEachSimple for
                    // this dictionary; an answered search returns true.
                    List entries = dict.search(DictQuery.SearchType.DEFAULT, word);
                    if(entries == null) {
                        return false;
                    }
                    for(DictionaryEntry entry : (List<DictionaryEntry>) entries) {
                        if(! (entry instanceof ComponentEntry)) {
                            continue;
                        }
                        ComponentEntry comp = (ComponentEntry) entry;
                        // Duplicates are detected with contains, which uses equals. This also
                        // skips the root when a dictionary returns it again.
                        if(subEntries.contains(comp)) {
                            continue;
                        }
                        subEntries.add(((HanziEntry) entry));
                    }
                    return true;
                }
            });
        }

        return subEntries;
    }

    /**
     * getHeadwordText and getKeyText both delegate here, so display text and key text agree unless
     * a subclass overrides one of them.
     */
    private String formatHeadword(Word input) {
        return Dictionary.selectText(input, settings.getHanziType());
    }

    @Override
    public String getDisplayText(LookupItem input) {
        return getHeadwordText((Word) input);
    }

    public String getHeadwordText(Word input) {
        return formatHeadword(input);
    }

    @Override
    protected String getWordKey(LookupItem input) {
        return getKeyText((Word) input);
    }

    protected String getKeyText(Word input) {
        return formatHeadword(input);
    }

    /**
     * Probes the appendable with a null entry and treats a false answer as a request to stop.
     * EntryCollector in this class answers such probes from its cancellation state.
     */
    private static boolean isStopRequested(EntryAppendable entryAppendable) {
        return entryAppendable.append(null) == false;
    }

    /**
     * Counts only syllables that are present and not UnknownSyllable. It always returns true, so
     * the allMatch walk in countHanzi is never cut short.
     */
    private static boolean incrementIfKnown(AtomicInteger ret, Syllable syllable) {
        if(syllable != null && ((syllable instanceof UnknownSyllable) == false)) {
            ret.incrementAndGet();
        }
        return true;
    }

    /**
     * Used as a lambda Validatable in findPrefixEntry, so that search never reports cancellation.
     */
    private static boolean neverCancelled() {
        return false;
    }

    /**
     * Returning true means this source has nothing to add and the search goes on. That happens for
     * wildcard queries, for search languages other than Cantonese or Mandarin, and for normalized
     * text without hanzi. False is returned when decomposition throws or aborts, or when the
     * appendable refuses the composite or its children. For example, the query "abc" returns true
     * without appending anything.
     */
    @Override
    public boolean matchQuery(SearchQuery query, final EntryAppendable entryAppendable) {

        if(WildcardMode.hasWildcard(query.queryStr)) {
            return true;
        }

        if(ChineseText.isCantoneseOrMandarin(query.searchLang) == false) {
            return true;
        }

        final String normalizedStr = query.normalizedStr;

        if(TextHelper.containsHanzi(normalizedStr) == false) {
            return true;
        }

        final CompositeEntry composite;
        try {
            // The lambda lets each EntryCollector inside decomposeWord poll this appendable for a
            // stop request while dictionaries are still streaming matches.
            composite = decomposeWord(query.queryStr, () -> isStopRequested(entryAppendable),
                    entryAppendable.getCancellationSignal());
        }
        catch(Exception e) {
            AnalyticsFacade.logCategoryErrorParams(
                    AnalyticsFacade.LogCategory.DICT, "decomposeHanzi", query.queryStr);
            return false;
        }
        if(composite == null) {
            return false;
        }
        final List entries = composite.getChildren();
        //If there are no sub-matches, then there is nothing helpful here
        if(entries.isEmpty()) {
            return true;
        }
        // The composite is appended before its children, so consumers see the whole-word entry
        // first.
        if(! entryAppendable.append(composite)) {
            return false;
        }
        if(! entryAppendable.appendAll(entries)) {
            return false;
        }
        return true;
    }

    @Override
    public EntryIndex getCacheHolder() {
        return entryBuilder;
    }

    @Override
    public boolean containsWord(String input) {

        // Lengths are counted in UTF-16 units. Under a Chinese locale, input longer than 4 units
        // is rejected; otherwise the limit is 140. Example: a 6-character hanzi string returns
        // false in a Chinese locale and true elsewhere.
        if(ChineseText.isChineseLocale()) {
            if(input.length() > 4) {
                return false;
            }
        }
        else if(input.length() > 140) {
            return false;
        }

        return ChineseText.containsHanzi(input);
    }

    /**
     * meanings holds the pairs of matched word and Entry that EntryCollector produces. Each entry
     * is added to a new WordEntry under its own lexeme when that lexeme is a single simple word;
     * otherwise the first simple word of the matched word is used. An empty list gives null.
     * Otherwise the result pairs the merged entry's lexeme with the first entry's meaning text as
     * a String, or null when that entry has no meaning text.
     */
    private Pair buildEntryPair(Word headword, List meanings) {

        final WordEntry entry = new WordEntry(headword, this);
        Entry firstEntry = null;

        for(Object val : meanings) {
            final Pair pair = (Pair) val;
            final Entry dictEntry = (Entry) pair.second;

            if(firstEntry == null) {
                firstEntry = dictEntry;
            }

            ZhMatcher lexeme = WordOps.asLexeme((WordItem) dictEntry.getWord());
            if(WordOps.isSimpleWord(lexeme) == false) {
                lexeme = WordOps.firstSimpleWord((WordItem) pair.first);
            }
            entry.addEntry((Entry) pair.second, lexeme);
        }

        if(firstEntry == null) {
            return null;
        }

        final ZhMatcher lexeme = entry.getLexeme();
        final CharSequence meaningText = firstEntry.getMeaningText(false);
        return Pair.create(lexeme, meaningText == null ? null : meaningText.toString());
    }

    @Override
    public AudioPlayer createPlayer(final LookupItem entry, final Activity activity) {
        return getAudioPlayer((Word) entry, activity);
    }

    /**
     * The returned WordType maps a lexeme to its first simple word whose form matches the given
     * headword. EntryAdapter uses such a mapping to choose the word shown as its heading.
     */
    @Override
    public WordType lookupWordType(final String headword) {
        final WordOps.WordPredicate filter = word -> matchesKey(headword, word);
        return item -> toQuery(filter, (WordItem) item);
    }

    private static boolean matchesKey(String word, Word item) {
        return item.matchesForm(word);
    }

    private static Word toQuery(WordOps.WordPredicate filter, WordItem query) {
        return WordOps.firstSimpleWordMatching(query, filter);
    }

    /**
     * Returns wildcard patterns as strings, ordered from broadest to narrowest. A blank headword
     * gives an empty list. Example for 中国人: "*中国人*", "中国人#*", "中国人*", "中国#*", "中国*", "*#中国人",
     * "*中国人", "*#国人", "*国人". A one-character headword produces only the five patterns that do not
     * drop a character.
     */
    @Override
    public List findRelated(Entry entry) {
        final String headwordText = formatHeadword((Word) entry.getWordKey());
        if(TextHelper.isBlank(headwordText)) {
            return Collections.emptyList();
        }

        final List patterns = new LinkedList();
        patterns.add('*' + headwordText + '*');
        patterns.add(headwordText + "#*");
        patterns.add(headwordText + '*');
        if(headwordText.length() > 1) {
            // Drops the last UTF-16 unit to make the prefix patterns, and below drops the first
            // unit to make the suffix patterns.
            final String prefix = headwordText.substring(0, headwordText.length() - 1);
            patterns.add(prefix + "#*");
            patterns.add(prefix + '*');
        }
        patterns.add('*' + "#" + headwordText);
        patterns.add('*' + headwordText);
        if(headwordText.length() > 1) {
            final String suffix = headwordText.substring(1);
            patterns.add('*' + "#" + suffix);
            patterns.add('*' + suffix);
        }
        return patterns;
    }

    @Override
    public EntryStream query(BaseQuery baseQuery) {
        // Only DictQuery instances are inspected; every other query type goes straight to the
        // parent class. A keys array shorter than two counts its missing slots as null.
        if(baseQuery instanceof DictQuery) {
            final String[] keys = ((DictQuery) baseQuery).getKeys();
            String query = null;
            //Neither hanzi key is set, so search by the third key as text
            if((keys.length < 1 ? null : keys[0]) == null &&
                    (keys.length < 2 ? null : keys[1]) == null) {
                // With keys {null, null, "hao3"}, "hao3" becomes a text search in this
                // dictionary's search language. A missing or blank third key gives an EmptyStream
                // instead of searching.
                if(keys.length >= 3) {
                    query = keys[2];
                }
                if(TextHelper.isBlank(query)) {
                    return new EmptyStream(this);
                }
                final SearchLang searchLang = lang.getSearchLang();
                final search.SearchQuery textQuery = new search.SearchQuery(query, true, searchLang, lang.getLanguage());
                // The query plan is created on the new text query before it is handed to the
                // parent class's query.
                appContext.createQueryPlan(textQuery);
                return super.query(textQuery);
            }
        }

        return super.query(baseQuery);
    }

    /**
     * <p>When looking up pronunciation or definition for a Chinese word, some words can have any
     * number of additional characters which typically follow it, which are not part of the
     * word itself.  The actual meaning of the word usually does not match the meaning of the
     * word when combined with this character.</p>
     * @param args arguments to the query to be further narrowed
     * @return the narrowed query, or null if it cannot be narrowed any further
     */
    public DictQuery nextKeyVariant(final DictQuery args) {

        final String[] keys = args.getKeys();
        if(keys.length < 1) {
            return null;
        }

        final String key = keys[0];

        // Single-key form: only one trailing 的 is stripped, and only when the key has more than
        // one code point. "我的" becomes "我", while "的" alone or "我们" gives null. A null result ends
        // the narrowing loops in findPrefixEntry and lookupKeys.
        if(keys.length < 2) {
            if(key == null) {
                return null;
            }
            final int codePointCnt = TextHelper.codePointCount(key);
            if(codePointCnt <= 1 || (key.endsWith("的") == false)) {
                return null;
            }
            final String stripped = TextHelper.substringByCodePoints(key, 0, codePointCnt - 1);
            return new DictQuery(args.getLangCode(), args.getType(), stripped, null, null);
        }

        final String simpKey = keys[1];

        if(key == null && simpKey == null) {
            return null;
        }

        final String pinyinKey = keys.length < 3 ? null : keys[2];
        // Without a pinyin key, a query with both hanzi keys drops the one that does not match the
        // script set in settings. A query with only one hanzi key gives null, so the next call
        // after this step always ends the chain.
        if(pinyinKey == null) {
            if(key != null && simpKey != null) {
                if(settings.isTraditional()) {
                    return new DictQuery(args.getLangCode(), args.getType(), key, null, null);
                }
                else {
                    return new DictQuery(args.getLangCode(), args.getType(), null, simpKey, null);
                }
            }
            return null;
        }

        final String text = (key == null ? simpKey : key);
        final int codePointCnt = TextHelper.codePointCount(text);

        // Both present hanzi keys must end in 的 and the pinyin must end in "de5". The hanzi keys
        // lose their last character, and the pinyin loses "de5", the trailing whitespace and one
        // trailing comma. Example: {"我的", "我的", "wo3 de5"} becomes {"我", "我", "wo3"}, and
        // "wo3,de5" also becomes "wo3".
        if(codePointCnt > 1 && (key == null || key.endsWith("的")) && (simpKey == null || simpKey.endsWith("的")) &&
                pinyinKey.endsWith("de5")) {

            String strippedKey = key;
            String strippedSimp = simpKey;
            String strippedPinyin = pinyinKey;

            if(strippedKey != null) {
                strippedKey = strippedKey.substring(0, strippedKey.length() - 1);
            }

            if(strippedSimp != null) {
                strippedSimp = strippedSimp.substring(0, strippedSimp.length() - 1);
            }

            if(strippedPinyin.endsWith("de5")) {
                strippedPinyin = strippedPinyin.substring(0, strippedPinyin.length() - 3).trim();
                if(strippedPinyin.endsWith(",")) { strippedPinyin = strippedPinyin.substring(0, strippedPinyin.length() - 1); }
            }

            return new DictQuery(args.getLangCode(), args.getType(), strippedKey, strippedSimp, strippedPinyin);
        }

        // Otherwise the pinyin key is dropped and both hanzi keys are kept. A full chain runs
        // {"我的", "我的", "wo3 de5"}, then {"我", "我", "wo3"}, then {"我", "我", null}, then the single
        // script from settings, then null.
        return new DictQuery(args.getLangCode(), args.getType(), key, simpKey, null);
    }

    protected AbstractHanziDictionary(Dictionary dict, AppContext ctx) {
        // Field initializers, including networkListener and coreVocabManager, have already run by
        // the time the body starts, so the listener can be registered below. settings must exist
        // before ResultFactory is built from it.
        super(dict, ctx);
        entryBuilder = new EntryIndex(dict, ctx.context);
        this.settings = dict.createLoader(ctx.context);
        this.langPrefs = ChineseLanguage.getInstance(getLanguage());

        this.resultFactory = new ResultFactory(settings, ctx.context);
        dataManager = ctx.getDictManagerInstance();
        if(dataManager != null) {
            dataManager.addObserver(networkListener);
        }
    }

    /**
     * Walks the word from left to right. Runs without hanzi become display-only segments. At each
     * hanzi, every dictionary streams matches for the rest of the word into an EntryCollector, and
     * the longest match becomes one segment; an unmatched hanzi becomes a one-code-point segment.
     * Any dictionary returning false aborts with null. The segments then become WordEntry children
     * and a phonetic sequence, combined by createEntry.
     */
    private CompositeEntry decomposeWord(String word, Validatable validator,
            CancellationSignal cancelSignal) {

        Set searchers = getDicts();
        final boolean blockOffensive = UserPreferences.getInstance(appContext.context).isBlockOffensiveWordsEnabled();

        final List segs = new ArrayList();

        ChineseScript script = ChineseScript.ANY;

        int i = 0;
        int foundCnt = 0;
        while(i < word.length()) {

            // Text before the next hanzi is kept as its own segment, shown in fullwidth form. When
            // no hanzi remains, the rest of the word becomes the final segment.
            final int hanziIndex = ChineseText.indexOfHanzi(word, i);
            if(hanziIndex < 0) {
                final HanziSegment seg = new HanziSegment();
                seg.text = word.substring(i);
                seg.display = String.valueOf(ChineseText.toFullwidthChar(seg.text));
                segs.add(seg);
                //No further hanzi in the rest of the word
                break;
            }
            else if(hanziIndex > i) {
                final HanziSegment seg = new HanziSegment();
                seg.text = word.substring(i, hanziIndex);
                seg.display = String.valueOf(ChineseText.toFullwidthChar(seg.text));
                segs.add(seg);
            }

            final String remain = word.substring(hanziIndex);
            EntryCollector collector = new EntryCollector(remain, false, blockOffensive, validator, cancelSignal);

            for(QueryMatcher dict : (Set<QueryMatcher>) searchers) {
                if(dict.matchesPhrase(remain, false, collector) == false) {
                    return null;
                }
            }

            List results = collector.results;

            // Only when offensive words are blocked and nothing was found, the dictionaries are
            // asked again with an exact collector. That collector also keeps matches shorter than
            // the longest one; starred entries stay blocked.
            if(blockOffensive && results.isEmpty()) {
                collector = new EntryCollector(remain, true, blockOffensive, validator, cancelSignal);
                for(QueryMatcher dict : (Set<QueryMatcher>) searchers) {
                    if(dict.matchesPhrase(remain, true, collector) == false) {
                        return null;
                    }
                }

                results = collector.results;
                int shortestLength = -1;
                // Uses the first result's headword length as the reference, drops the first later
                // result whose headword is shorter than that, then stops scanning.
                for(Iterator iter = results.iterator(); iter.hasNext();) {
                    final Pair pair = (Pair) iter.next();
                    final Entry entry = (Entry) pair.second;
                    final int entryLength = ((Word) entry.getWordKey()).length();
                    if(shortestLength < 0) {
                        shortestLength = entryLength;
                    }
                    else if(entryLength < shortestLength) {
                        iter.remove();
                        break;
                    }
                }
            }

            final HanziSegment seg = new HanziSegment();

            //If there is no match for the character, use the code point itself
            if(results.isEmpty()) {
                final int chr = word.codePointAt(hanziIndex);
                seg.text = TextHelper.codePointToString(chr);
                seg.display = seg.text;
                i = hanziIndex + Character.charCount(chr);
            }
            else {
                final int sublen = collector.maxLength.get();
                if(sublen <= 0) {
                    // A zero length here would leave i unchanged and repeat the same position
                    // forever, so an inconsistent collector fails loudly instead.
                    throw new IllegalStateException("at least one entry but longest length is <= 0");
                }

                i = hanziIndex;
                // The match length is counted in code points, so the index advances one code point
                // at a time. For "中国人" with a length of 2, the segment is "中国" and i moves to 人.
                for(int j = 0; j < sublen; ++j) {
                    i += Character.charCount(word.codePointAt(i));
                }
                seg.text = word.substring(hanziIndex, i);

                seg.display = seg.text;

                // Script evidence from each segment is combined. One segment specific to
                // traditional and another specific to simplified turn the word into MIX, and
                // buildHeadword then fills both scripts with the same text.
                if(collector.script == ChineseScript.TRAD) {
                    if(script == ChineseScript.ANY) {
                        script = ChineseScript.TRAD;
                    }
                    else if(script == ChineseScript.SIMP) {
                        script = ChineseScript.MIX;
                    }
                }
                else if(collector.script == ChineseScript.SIMP) {
                    if(script == ChineseScript.ANY) {
                        script = ChineseScript.SIMP;
                    }
                    else if(script == ChineseScript.TRAD) {
                        script = ChineseScript.MIX;
                    }
                }

                seg.matches.addAll(results);
                ++foundCnt;
            }

            segs.add(seg);
        }

        final ZhMatcher lexeme;
        final Word headItem;
        final List entries = new ArrayList();

        //If we couldn't break down the hanzi at all, then just duplicate original word
        if(foundCnt == 0) {
            headItem = WordOps.wordFromStrings(word, word, null, getLanguage());
            lexeme = headItem;
        }
        else {
            final StringBuilder joinedSeg = new StringBuilder();
            WordSequenceBuilder builder = new WordSequenceBuilder(getLanguage());

            for(HanziSegment seg : ((List<HanziSegment>) segs)) {
                joinedSeg.append(seg.display);
                final Word headword = buildHeadword(script, seg.display, getLanguage());

                WordEntry currentEntry = null;

                //Without sub matches there is no entry to add, only the parsed text
                if((seg.matches == null) || seg.matches.isEmpty()) {
                    if(seg.display.length() == 1) {
                        char c = seg.display.charAt(0);
                        String pinyinText = String.valueOf(ChineseText.asciiOrQuestion(c));
                        Syllable syllable = Pinyin.parseWithCode(pinyinText, String.valueOf(c), getLanguage());
                        builder.addParsed(seg.display, seg.display, syllable);
                        if(ChineseText.isHanziChar(c) == false || ChineseText.isFullStopType(c) ||
                                Character.isWhitespace(c)) {
                            continue;
                        }
                    }
                    else {
                        builder.addParsed(seg.display, seg.display, UnknownSyllable.forLanguage(getLanguage()));
                    }
                    continue;
                }

                for(final Pair pair : ((List<Pair>) seg.matches)) {
                    final ZhMatcher entryLexeme = WordOps.asLexeme((WordItem) ((Entry) pair.second).getWord());

                    final HanziVariants simpleLexeme;
                    if(WordOps.isSimpleWord(entryLexeme)) {
                        simpleLexeme = WordOps.firstSimpleWord(entryLexeme);
                    }
                    else {
                        simpleLexeme = WordOps.firstSimpleWord((WordItem) pair.first);
                    }

                    // For SIMP, only matches whose simplified form equals the segment text are
                    // kept; for TRAD, only those whose traditional form equals it. ANY and MIX
                    // keep every match.
                    if(script == ChineseScript.SIMP) {
                        if(AppUtils.safeEquals(simpleLexeme.getSimplified(), seg.display) == false) {
                            continue;
                        }
                    }
                    else if(script == ChineseScript.TRAD) {
                        if(AppUtils.safeEquals(simpleLexeme.getTraditional(), seg.display) == false) {
                            continue;
                        }
                    }

                    if(currentEntry == null) {
                        currentEntry = new WordEntry(headword, WordAccumulator.of((ZhMatcher) pair.first), null, this);
                    }

                    currentEntry.addEntry((Entry) pair.second, (WordItem) pair.first);
                }

                // When the script filter rejected every match, the first match still yields an
                // entry, but one with no sub-entries, so the segment keeps its lexeme in the
                // sequence.
                if(currentEntry == null) {
                    FileLog.warning(TAG, "Unable to match any sub entries to original hanzi: " + seg.display + ": " + seg.matches);
                    final Pair first = (Pair) seg.matches.get(0);
                    currentEntry = new WordEntry(headword, WordAccumulator.of((ZhMatcher) first.first), null, this);
                }
                builder.add(currentEntry.getLexeme());

                // finish is called before the entry is added, so the composite receives completed
                // children.
                currentEntry.finish();
                entries.add(currentEntry);
            }

            final String formattedText = joinedSeg.toString();
            headItem = buildHeadword(script, formattedText, getLanguage());
            lexeme = builder.build();
        }

        return createEntry(headItem, lexeme, entries);
    }

    /**
     * Creates the factory once, and again only after it has been reset to null. findAudio passes a
     * null activity here.
     */
    private void initAudioPlayer(Activity activity) {
        if(audioPlayerFactory != null) {
            return;
        }
        AppBase app = AppBase.getInstance();
        audioPlayerFactory = app.loadPlugins(activity);
    }

    public AudioPlayer getAudioPlayer(Word word, Activity activity) {
        initAudioPlayer(activity);
        return audioPlayerFactory.play(word);
    }

    /**
     * Returns null for words shorter than two units, when the factory cannot be created, when the
     * factory reports the syllables as supported, and when no path exists for the phonetic.
     * Otherwise it returns the first available audio add-on whose plugin holds the asset file.
     * Spaces are removed before the path is built, so "ni3 hao3" is looked up as "ni3hao3".
     */
    public ZhAudioSource findAudio(Word word) {
        if(word.length() < 2) {
            return null;
        }

        try {
            initAudioPlayer(null);
        }
        catch(Exception e) {
            FileLog.error(TAG, "Unable to get audioPlayerFactory", e);
            return null;
        }

        final SyllableSequence syllableSequence = word.getPhonetic();
        if(audioPlayerFactory.isSupported(syllableSequence)) {
            return null;
        }

        final String rawPhonetic = PhoneticUtils.toPlainText(syllableSequence);

        if(TextHelper.isBlank(rawPhonetic)) {
            return null;
        }

        String filename = AudioUtil.getEeaPath(rawPhonetic.replaceAll(" ", ""));

        if(filename == null) {
            FileLog.warning(TAG, "filename null rawPhonetic: " + rawPhonetic);
            return null;
        }

        AssetManager assets = appContext.context.getAssets();

        for(final ZhAudioSource source : (Collection<ZhAudioSource>) AddOn.listByType(ZhAudioSource.class)) {
            if(source.isAvailable(appContext.context) == false) {
                continue;
            }
            // Sources for which AppBase.isPluginAvailable returns true are skipped here, as are
            // sources that lack a plugin or the asset.
            if(AppBase.getInstance().isPluginAvailable(source)) {
                continue;
            }
            Plugin plugin = source.getPlugin();
            if((plugin == null) || (FileUtils.assetExists(plugin.resolvePath(filename), assets) == false)) {
                continue;
            }
            return source;
        }

        return null;
    }

    /**
     * Always returns true, so the long click is consumed. Examples show their source. An entry
     * with an intent starts it. Otherwise a long press on the root entry itself shows a tip, and
     * any other entry opens its details by URI.
     */
    private static boolean onEntryLongClick(HanziEntry entry, HanziEntry headword, View view) {
        final Context context = view.getContext();
        if(entry instanceof ExamplesItem) {
            ((ExamplesItem) entry).showSource(context);
        }
        else {
            final Intent intent = entry.getIntent();
            if(intent == null) {
                if(entry == headword) {
                    Toaster.showResToast(context, R.string.tip_long_press_current);
                }
                else {
                    Toaster.cancelPending();
                    UriBuilder.canOpenDetails(entry.getUri(), context);
                }
            }
            else {
                AppUtils.startActivitySafely(intent, view.getContext());
            }
        }
        return true;
    }

    @Override
    public boolean supportsTags() {
        return true;
    }

    /**
     * Merges the entries of all dictionaries that match the longest possible prefix of the word.
     * @param str Chinese word to search for
     * @param validator reports when the search should stop, may be null
     * @param cancelSignal A cancellation signal that can be used to interrupt a search
     * @return the merged entry, or null if a dictionary aborted the search
     */
    public WordEntry collectEntries(final Word str, final Validatable validator,
            final CancellationSignal cancelSignal) {

        // A reference holder is needed because the anonymous appendable cannot assign a captured
        // local. It always holds the WordEntry for the current longest length.
        final AtomicReference mergedWordEntry = new AtomicReference();

        final EntryAppendable appendable = new EntryAppendable() {

            // Starts at -1, so the first accepted entry always creates the merged entry, even when
            // its match length is zero.
            int maxLength = -1;

            @Override
            public boolean appendAll(Collection entries) {
                if(entries == null) {
                    throw new NullPointerException("entries null");
                }
                for(Object entrie : entries) {
                    Entry entry = (Entry) entrie;
                    if(append(entry) == false) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public boolean append(Entry entry) {
                // Keeps only the headwords acceptable for str. An entry with none is logged and
                // ignored, and the search still continues.
                final ZhMatcher filtered = WordOps.asLexeme((WordItem) entry.getWord()).filter(str, true);
                if(filtered == null) {
                    FileLog.warning(TAG, "Ignoring entry because no acceptable headwords: " + entry);
                    return true;
                }
                final int newLength = WordOps.lengthOf(filtered);

                // Shorter matches are dropped. An equal length merges into the current entry. A
                // longer match starts a new WordEntry, discarding the shorter ones. Example for
                // "中国人": 中 creates an entry keyed 中, then 中国 replaces it with an entry keyed 中国,
                // and a later 中 is ignored.
                if(newLength >= maxLength) {

                    final WordEntry wordEntry;
                    if(newLength > maxLength) {
                        // Uses str itself when the previous longest length already covers str;
                        // otherwise the key is the prefix of str with the new match length.
                        final Word key = str.length() <= maxLength ? str : WordOps.substring(str, 0, newLength);
                        wordEntry = new WordEntry(key, AbstractHanziDictionary.this);
                        mergedWordEntry.set(wordEntry);
                        maxLength = newLength;
                    }
                    else {
                        wordEntry = (WordEntry) mergedWordEntry.get();
                    }

                    wordEntry.addEntry(entry, filtered);
                }

                final Validatable validatorInstance = validator;
                // Dictionaries are told to stop once the validator reports cancellation; a null
                // validator never stops them.
                return validatorInstance == null || validatorInstance.isCancelled() == false;
            }

            @Override
            public CancellationSignal getCancellationSignal() {
                return cancelSignal;
            }
        };

        // Dictionaries are visited in the order of the sorted set, and any false answer aborts the
        // whole merge with null.
        Iterator iterator = getDicts().iterator();
        while(iterator.hasNext()) {
            if(((QueryMatcher) iterator.next()).matchesSyllables(str, false, appendable) == false) {
                return null;
            }
        }

        WordEntry entry = (WordEntry) mergedWordEntry.get();

        if(entry == null) {
            //No dictionary matched any part of the word, so return an entry without children
            Word lexeme = str;
            final Variant headword = WordOps.singleVariantOf(lexeme);

            // For a SingleSyllable headword with isPartial, the simplified and traditional
            // indices are rebuilt from getIndex and getCode according to isFixed and isPlain. The
            // word is then rebuilt with the same syllables.
            if(headword instanceof CharInfo && WordOps.isPartial(headword)) {
                CharInfo singleSyllable = (CharInfo) headword;
                int simplifiedIndex = singleSyllable.getSimplifiedCodePoint();
                int traditionalIndex = singleSyllable.getTraditionalCodePoint();

                // A character marked simplified-only uses its simplified code point for the
                // traditional side too. The next check copies the traditional code point to the
                // simplified side in the mirror case, so the rebuilt syllable holds one character
                // in both scripts.
                if(singleSyllable.isTraditionalOnly() == false && singleSyllable.isSimplifiedOnly()) {
                    traditionalIndex = singleSyllable.getSimplifiedCodePoint();
                }
                if(headword.isSimplifiedOnly() == false && headword.isTraditionalOnly()) {
                    simplifiedIndex = singleSyllable.getTraditionalCodePoint();
                }

                Syllable pinyin = WordOps.firstAnnotated(lexeme).getTone();

                Language language = settings.getDictionary().getLanguage();
                lexeme = WordOps.createSyllable(traditionalIndex, simplifiedIndex, pinyin, language);
            }
            entry = new WordEntry(lexeme, AbstractHanziDictionary.this);
        }

        // Both the merged entry and the childless fallback are finished before they are returned.
        entry.finish();
        return entry;
    }

    /**
     * SIMP fills only the simplified text and TRAD only the traditional text. ANY and MIX put the
     * same text in both.
     */
    private static Word buildHeadword(ChineseScript script, String headword, Language language) {
        String simp;
        String trad;
        if(script == ChineseScript.SIMP) {
            simp = headword;
            trad = null;
        }
        else if(script == ChineseScript.TRAD) {
            trad = headword;
            simp = null;
        }
        else {
            trad = headword;
            simp = headword;
        }
        return WordOps.wordFromStrings(trad, simp, null, language);
    }

    /**
     * text is the slice of the input word that the segment covers. display is what is shown: the
     * fullwidth form for non-hanzi runs, and the text itself for hanzi. matches holds the pairs of
     * matched word and Entry taken from the collector.
     */
    private static class HanziSegment {
        private String text;
        private String display;
        private final List matches = new ArrayList();
    }

    /**
     * Collects the entries whose headwords match the longest prefix of the query.
     */
    private class EntryCollector implements EntryAppendable {
        /**
         * Longest match so far, in code points, and -1 before any match. decomposeWord reads it
         * directly to advance through the word.
         */
        private final AtomicInteger maxLength = new AtomicInteger(-1);
        /**
         * Reset to ANY whenever a longer match arrives, so it only reflects matches of the longest
         * length.
         */
        private ChineseScript script = ChineseScript.ANY;
        private final List results = new ArrayList();
        private final String query;
        private final boolean exact;
        private final boolean blockOffensive;
        private Validatable validator;
        private final CancellationSignal cancelSignal;

        /**
         * Builds the headword from the first maxLength code points of the query, in the script
         * gathered so far. Example: for the query "中国人民" with a longest match of 2, the headword
         * is "中国". Returns null when nothing matched.
         */
        private Pair getResult() {
            if(results.isEmpty()) {
                return null;
            }
            final String headwordString = TextHelper.substringByCodePoints(query, 0, maxLength.get());
            final Word headword = buildHeadword(script, headwordString, getLanguage());
            return buildEntryPair(headword, results);
        }

        @Override
        public CancellationSignal getCancellationSignal() {
            return cancelSignal;
        }

        @Override
        public boolean appendAll(Collection entries) {
            if(entries == null) {
                throw new NullPointerException("entries null");
            }
            for(Object obj : entries) {
                Entry entry = (Entry) obj;
                if(append(entry) == false) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean append(Entry entry) {
            // A null entry is a stop probe. It returns false only when the validator is present
            // and cancelled and the cancel signal is also present and cancelled. With a null
            // validator or a null signal, the answer is true.
            if(entry == null) {
                final Validatable validatable = validator;
                if(validatable == null || validatable.isCancelled() == false) {
                    return true;
                }
                if((cancelSignal == null) || cancelSignal.isCanceled() == false) {
                    return true;
                }
                return false;
            }

            // Blocked entries are skipped, but the dictionary is told to keep going.
            if(blockOffensive && entry.isStarred()) {
                FileLog.debug(TAG, "Blocked offensive word: " + entry.getWordKey());
                return true;
            }

            final ZhMatcher lexeme = (ZhMatcher) entry.getWord();

            // In non-exact mode, a lexeme shorter than the current best cannot win, so findMatches
            // is not even called for it.
            if((exact == false) && (WordOps.lengthOf(lexeme) < maxLength.get())) {
                return true;
            }

            final WordMatch eqParam = lexeme.findMatches(query, true);
            if(eqParam == null) {
                FileLog.debug(TAG, "none of the headwords were accepted: " + lexeme + " (" + query + ")");
                return true;
            }

            final ZhMatcher match = eqParam.word;
            final int newLength = eqParam.matchedCodePoints();

            // A longer match raises the best length and restarts the script vote. Only non-exact
            // mode clears the earlier results.
            if(newLength > maxLength.get()) {
                maxLength.set(newLength);
                script = ChineseScript.ANY;
                if(exact == false) {
                    results.clear();
                }
            }

            // Shorter matches are kept only in exact mode, and they never affect the script vote.
            if(newLength < maxLength.get()) {
                if(exact) {
                    results.add(Pair.create(match, entry));
                }
            }
            else {
                results.add(Pair.create(match, entry));

                // A match specific to traditional or to simplified moves the script as in
                // decomposeWord. A match valid in both scripts, or in neither, leaves it
                // unchanged.
                final boolean matchesTraditional = eqParam.matchesAllTraditional();
                final boolean matchesSimplified = eqParam.matchesAllSimplified();

                if(matchesTraditional && (matchesSimplified == false)) {
                    if(script == ChineseScript.ANY) {
                        script = ChineseScript.TRAD;
                    }
                    else if(script == ChineseScript.SIMP) {
                        script = ChineseScript.MIX;
                    }
                }

                if((matchesTraditional == false) && matchesSimplified) {
                    if(script == ChineseScript.ANY) {
                        script = ChineseScript.SIMP;
                    }
                    else if(script == ChineseScript.TRAD) {
                        script = ChineseScript.MIX;
                    }
                }
            }

            final Validatable validatable = validator;
            // After a real entry, either the validator or the cancel signal on its own is enough
            // to stop the dictionaries.
            if(validatable != null && validatable.isCancelled()) {
                return false;
            }
            return (cancelSignal == null) || cancelSignal.isCanceled() == false;
        }

        /**
         * @param query Original query string.
         * @param exact If true, also keep entries shorter than the longest match.
         */
        private EntryCollector(String query, boolean exact, Validatable validator,
                CancellationSignal cancelSignal) {
            // Reads the offensive-word preference at construction, so the setting stays fixed for
            // the life of this collector.
            this(query, exact, UserPreferences.getInstance(getContext()).isBlockOffensiveWordsEnabled(), validator, cancelSignal);
        }

        private EntryCollector(String query, boolean exact, boolean blockOffensive,
                Validatable validator, CancellationSignal cancelSignal) {
            this.query = query;
            this.exact = exact;
            this.blockOffensive = blockOffensive;
            this.validator = validator;
            this.cancelSignal = cancelSignal;
        }
    }

    /**
     * An empty query throws. With no dictionaries, or when one aborts, the result is null.
     * Otherwise it is the longest-prefix pair from getResult, which is null when nothing matched.
     */
    @Override
    public Pair searchPairs(String query, CancellationSignal cancelSignal) {
        if(TextHelper.isEmpty(query)) {
            throw new IllegalArgumentException("hanzi empty");
        }

        final Collection searchers = getDicts();
        if(searchers.isEmpty()) {
            return null;
        }

        final EntryCollector collector = new EntryCollector(query, false, null, cancelSignal);
        for(final QueryMatcher dict : (Collection<QueryMatcher>) searchers) {
            if(dict.matchesPhrase(query, false, collector) == false) {
                return null;
            }
        }

        return collector.getResult();
    }

    @Override
    public List searchList(String query, CancellationSignal cancelSignal) {
        if(TextHelper.isEmpty(query)) {
            throw new IllegalArgumentException("hanzi empty");
        }

        final EntryCollector collector = new EntryCollector(query, false, null, cancelSignal);
        final List ret = new ArrayList();

        // The boolean result of matchSpelling is not checked; only what reached the collector
        // counts.
        matchSpelling(langPrefs.createQuery(query), WildcardMode.NONE, true, collector);
        final Pair pair = collector.getResult();
        // With no direct match, the word is decomposed. The list then holds the composite's lexeme
        // and meaning first, followed by one pair per child. If decomposition aborts, the list
        // comes back empty.
        if(pair == null) {
            final CompositeEntry composite = decomposeWord(query, null, cancelSignal);

            if(composite != null) {

                final CharSequence meaningText = composite.getMeaningText(false);
                ret.add(Pair.create(composite.getLexeme(), meaningText == null ? null : meaningText.toString()));

                final List entries = composite.getChildren();
                if(entries != null) {
                    for(WordEntry entry : ((List<WordEntry>) entries)) {
                        final ZhMatcher lexeme = entry.getLexeme();
                        final CharSequence meaning = entry.getMeaningText(false);
                        ret.add(Pair.create(lexeme, meaning == null ? null : meaning.toString()));
                    }
                }
            }
        }
        else {
            ret.add(pair);
        }

        return ret;
    }

    /**
     * With no example database this does nothing. Failures are logged and swallowed, so the
     * details list is still returned without examples.
     */
    private void addExamples(ZhMatcher headword, List entries) {
        final ExampleDb exampleDb = AppBase.getInstance().getExampleDb();
        if(exampleDb == null) {
            return;
        }
        try {
            exampleDb.addExamples(headword, entries, this);
        }
        catch(Exception e) {
            AnalyticsFacade.logException("appendExamplesEntries", e);
        }
    }

    public boolean releaseCoreVocab() {
        // Returns false when the database was already released.
        final BaseUserWords db = coreVocabManager;
        if(db == null) {
            return false;
        }
        // Detaches the database. The next getVocab call attaches again.
        db.close();
        coreVocabManager = null;
        return true;
    }

    @Override
    public void onDestroy() {
        final BaseUserWords db = coreVocabManager;
        if(db != null) {
            db.close();
            coreVocabManager = null;
        }
        if(audioPlayerFactory != null) {
            audioPlayerFactory.disable();
            audioPlayerFactory = null;
        }
        if(dataManager != null) {
            dataManager.removeObserver(networkListener);
        }
        super.onDestroy();
    }

    /**
     * Narrows the return type to SortedSet. The search loops above visit dictionaries in this
     * set's order.
     */
    @Override
    public SortedSet getDicts() {
        return super.getDicts();
    }

    /**
     * True when any new product name resolves to an audio add-on for this dictionary's language.
     */
    private boolean containsCurrentPack(List newPacks) {
        for(Object newPack : newPacks) {
            final String str = (String) newPack;
            AddOn addOn = AddOn.forProductName(str);
            if(addOn instanceof ZhAudioSource) {
                ZhAudioSource audioSource = (ZhAudioSource) addOn;
                if(audioSource.language == lang.getLanguage()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Registered in the constructor and removed in onDestroy. onQueryFailure always returns false.
     */
    private final BillingHelperBase.InventoryListener networkListener = new BillingHelperBase.InventoryListener() {
        @Override
        public boolean onQueryFailure(MessageSource source) {
            return false;
        }

        @Override
        public void onChanged(List newPacks, List stalePacks) {

            // When a new audio pack for this language arrives, the existing factory is disabled
            // and dropped, and initAudioPlayer builds a new one on the next audio request.
            // stalePacks is not read.
            boolean invalidateNeeded = (audioPlayerFactory != null) && containsCurrentPack(newPacks);
            if(invalidateNeeded) {
                FileLog.debug(TAG, "tearing down existing audio factory, so that it can be started up again with new pack");
                audioPlayerFactory.disable();
                audioPlayerFactory = null;
            }

            for(Object pack : newPacks) {
                final String packName = (String) pack;
                // Arrival of the pack named "zh_stroke_extended" turns off the stroke promotion
                // once.
                if(AppUtils.safeEquals(packName, "zh_stroke_extended")) {
                    StrokeIndex.disablePromo();
                    break;
                }
            }
        }
    };

    @Override
    public CoreVocab getVocab() {
        // The null check is repeated inside the lock, so concurrent first calls attach only once.
        // On success the tracker is given the new manager. A failure is reported as non-fatal with
        // the language code and leaves the field null, so the next call tries again.
        if(coreVocabManager == null) {
            synchronized(this) {
                if(coreVocabManager == null) {
                    try {
                        if((coreVocabManager = CoreVocab.attach(createCoreVocabPlugin(), dbHelper, getContext())) != null) {
                            FileLog.debug(TAG, "successfully created core vocab manager");
                            appContext.getTracker().setCoreVocab(coreVocabManager);
                        }
                    }
                    catch(Throwable e) {
                        AnalyticsFacade.errorBuilder("attachCoreVocabDb", e).nonFatal().
                                put("langCode", lang.getLanguage().getLowerName()).
                                send();
                    }
                }
            }
        }
        return coreVocabManager;
    }

    @Override
    public ZhAudioSource getZhSource(LookupItem input) {
        return findAudio((Word) input);
    }

    /**
     * Looks up the keys, and if that only gives a composite of smaller words, tries the single key
     * as simplified text and keeps whichever result covers more hanzi.
     */
    @Override
    public Item createLookup(DictQuery args) {

        Item result = lookupKeys(args);
        if((result instanceof CompositeEntry) == false) {
            return result;
        }

        final String[] keys = args.getKeys();
        // The retry only applies to single-key queries; multi-key composites are returned
        // unchanged.
        if(keys.length != 1) {
            return result;
        }

        // The one key is treated as simplified text with no traditional form or pinyin.
        final Word word = WordOps.wordFromStrings(null, keys[0], null, lang.getLanguage());

        final Item shortMatch = new WordEntry(word, this).resolveMatch();
        final int origLength = countHanzi((Word) result.getWordKey());

        // The shorter match wins only when it covers strictly more known syllables. Example: a
        // composite counting 2 against a short match counting 3 returns the short match; equal
        // counts keep the composite.
        if(countHanzi((Word) shortMatch.getWordKey()) > origLength) {
            return shortMatch;
        }
        return result;
    }

    /**
     * Counts the syllables of the word's phonetic that are not UnknownSyllable. A null or empty
     * word, or a null or empty phonetic, gives 0. Example: a sequence of known, unknown, known
     * gives 2.
     */
    private static int countHanzi(Word original) {

        if((original == null) || (original.length() == 0)) {
            return 0;
        }

        final SyllableSequence syllables = original.getPhonetic();
        if((syllables == null) || (syllables.length() == 0)) {
            return 0;
        }

        final AtomicInteger ret = new AtomicInteger();

        syllables.allMatch(syllable -> incrementIfKnown(ret, syllable));

        return ret.get();
    }

    /**
     * Used for the inverse prefix query types. It merges prefix matches for the keys and then for
     * each narrowed variant, returning the first entry with children. When none has children, it
     * returns the childless entry from the original keys, or null as soon as a dictionary aborts.
     */
    private WordEntry findPrefixEntry(DictQuery args) {

        WordEntry firstEntry = null;

        do {
            final WordEntry entry = collectEntries(WordOps.lookupWord(args.getKeys(), (Dictionary) lang),
                    () -> neverCancelled(), null);
            if(entry == null) {
                return null;
            }
            if(firstEntry == null) {
                firstEntry = entry;
            }
            if(!entry.getChildren().isEmpty()) {
                return entry;
            }
            args = nextKeyVariant(args);
        } while(args != null);

        return firstEntry;
    }

    /**
     * Looks up the keys, narrowing them until a match is found that is not a composite of smaller words.
     */
    private Item lookupKeys(final DictQuery args) {

        // An empty key array throws before any lookup.
        if(args.getKeys().length == 0) {
            throw new IllegalArgumentException("keys query empty");
        }

        switch(args.getType()) {
            case INVERSE_PREFIX:
            case INVERSE_PREFIX_DEEP:
                return findPrefixEntry(args);
            default:
        }

        Item shortMatch = null;
        DictQuery currentArgs = args;

        // Returns the first result that is not a composite. Each composite is logged and the keys
        // are narrowed. When the variants run out, the composite from the original keys is
        // returned. Example: "我的" with pinyin "wo3 de5" resolving to a composite is retried as
        // "我".
        do {
            final Word word = WordOps.lookupWord(currentArgs.getKeys(), (Dictionary) lang);

            final Item result = entryBuilder.resolve(word, this);

            if(!(result instanceof CompositeEntry)) {
                return result;
            }

            FileLog.info(TAG, "Unable to match: " + currentArgs);
            if(shortMatch == null) {
                shortMatch = result;
            }

            currentArgs = nextKeyVariant(currentArgs);
        } while(currentArgs != null);

        return shortMatch;
    }

    @Override
    public Item lookupUri(Uri uri) {
        // Only WORD and WORDENTRY paths with exactly three segments are accepted; anything else
        // gives null. Keys that cannot be split throw.
        final UriBuilder.UriPath pathComponent = UriBuilder.UriPath.fromUri(uri);
        if(pathComponent == null) {
            return null;
        }

        switch(pathComponent) {
            case WORD:
            case WORDENTRY:
                break;
            default:
                return null;
        }

        final List uriPathSegments = uri.getPathSegments();

        if(uriPathSegments.size() != 3) {
            return null;
        }

        String[] keys = TextHelper.splitKeys(uri.getLastPathSegment());
        if(keys == null) {
            throw new IllegalArgumentException("no keys in word uri: " + uri);
        }

        final String headword;
        // A fourth key is the shown headword. It is removed from the lookup keys and becomes the
        // LookupSource, together with the "src" parameter, but only when it is not blank.
        if(keys.length >= 4) {
            headword = keys[3];
            keys = Arrays.copyOf(keys, 3);
        }
        else {
            headword = null;
        }
        final String src = uri.getQueryParameter("src");
        final LookupSource lookupSource = TextHelper.isBlank(headword) ? null : new LookupSource(headword, src);
        final Word word = WordOps.lookupWord(keys, (Dictionary) lang);
        final String srcUri = uri.getQueryParameter("external_uri");

        // Without an "external_uri" parameter or an example database, a plain WordEntry is
        // returned. Otherwise an example item is tried first, with the plain entry as the
        // fallback.
        if(srcUri == null) {
            return new WordEntry(word, lookupSource, this);
        }

        final Uri parsedUri = Uri.parse(srcUri);
        final ExampleDb exampleDb = AppBase.getInstance().getExampleDb();
        if(exampleDb == null) {
            return new WordEntry(word, lookupSource, this);
        }

        ExamplesItem ret = exampleDb.createSearchItem(word, headword, parsedUri, this);
        return ret != null ? ret : new WordEntry(word, lookupSource, this);
    }

    /**
     * Splits the query into consecutive longest matches and combines them into a composite entry.
     */
    @Override
    public CompositeEntry createView(final Word query, Validatable validator) {

        final WordSequenceBuilder builder = new WordSequenceBuilder(query.getLanguage());

        final List entries = new ArrayList();

        PartialEntry mergedEntry;
        // Each step merges the longest match at the start of what remains, then cuts that match
        // off. If the dictionaries know 中国 and 人民, "中国人民" becomes two children. An aborted merge
        // returns null.
        for(Word rem = query; rem.length() > 0; rem = WordOps.substringFrom(rem, mergedEntry.getMatchedWord().length())) {
            mergedEntry = collectEntries(rem, validator, null);
            if(mergedEntry == null) {
                return null;
            }
            builder.add(mergedEntry.getLexeme());
            entries.add(mergedEntry);
        }

        return new CompositeEntry(query, builder.build(), entries, 0, this);
    }

    @Override
    protected VocabStream createWordQuery(final Tag tag) {
        // The stream opens a cursor over the core vocabulary entry named by the tag. There is no
        // cursor when the vocabulary cannot be attached or the tag is unknown. Paging comes from
        // the tag's fragment, limit and offset.
        return new VocabStream(this, tag) {
            @Override
            protected Pair openCursor() {
                final CoreVocab coreVocab = AbstractHanziDictionary.this.getVocab();
                if(coreVocab == null) {
                    return null;
                }

                final EntryItem coreEntry = coreVocab.findTag(tag.getName());
                if(coreEntry == null) {
                    return null;
                }

                return AbstractHanziDictionary.this.queryCursor(coreEntry, MeaningMergeStrategy.PREFER_DICT,
                        false, false, tag.getFragment(), tag.getLimit(), tag.getOffset());
            }
        };
    }

    @Override
    protected VocabStream createTagQuery(final Tag tag) {
        // Same as createWordQuery, but the tag names a source in the user word store instead of
        // the core vocabulary.
        return new VocabStream(this, tag) {
            @Override
            protected Pair openCursor() {
                final UserWordStore storeManager = AbstractHanziDictionary.this.getUserWordStore();
                if(storeManager == null) {
                    return null;
                }

                final WordTag wordTag = storeManager.getSource(tag.getName());
                if(wordTag == null) {
                    return null;
                }

                return AbstractHanziDictionary.this.queryCursor(wordTag, MeaningMergeStrategy.PREFER_DICT,
                        false, false, tag.getFragment(), tag.getLimit(), tag.getOffset());
            }
        };
    }

    /**
     * Hook used by decomposeWord to build its composite, so a subclass can return its own
     * composite type.
     */
    protected CompositeEntry createEntry(Word query, ZhMatcher lexeme, List subEntries) {
        return new CompositeEntry(query, lexeme, subEntries, 0, this);
    }

    public abstract CoreVocabPlugin createCoreVocabPlugin();

    @Override
    public ChinesePrefs getSettings() {
        return settings;
    }

    @Override
    public FontLoader getFontLoader() {
        // Created on first use from settings and then reused.
        if(fontLoader == null) {
            fontLoader = FontLoader.getInstance(settings);
        }
        return fontLoader;
    }

    @Override
    public final TagListAdapter createDetailsAdapter(Entry entry, final WordType root, final boolean withPinyinDefn, LayoutInflater inflater) {

        // Headword text and annotation are built from the root lexeme in the script and phonetic
        // type set in settings, with blank values turned into null. The sub-entries are expanded
        // before the adapter exists, which includes adding examples.
        final HanziEntry hanziEntry = (HanziEntry) entry;

        final ZhMatcher lexeme = WordOps.asLexeme((WordItem) hanziEntry.getWord());

        final HeadwordBuilder hwb = HeadwordBuilder.create(lexeme, settings.getHanziType(), settings.getPhoneticType());
        hwb.unwrap();
        final String text = TextHelper.nullIfBlank(hwb.toCharSequence());
        final String alt = TextHelper.nullIfBlank(hwb.getAnnotation());

        final List subEntries = expandEntries(hanziEntry);

        return new EntryAdapter(hanziEntry, subEntries, withPinyinDefn,
                inflater.getContext(), root, hanziEntry, lexeme, inflater, text, alt);
    }

    /**
     * Keeps the FlagListener tags of rows that have been bound, so that onFlagChanged reaches
     * every visible listener. hasMore turns true once any listener is registered.
     */
    private abstract class TrackingEntryAdapter extends TagListAdapter implements EntryListAdapter {

        private final List flagListeners = new ArrayList();
        private DataSetObserver observer = null;
        /**
         * Set from the pinyin argument. When true, each newly bound listener is switched on at
         * once.
         */
        private final boolean flagEnabled;

        TrackingEntryAdapter(HanziEntry rootEntry, List subEntries, boolean pinyin, Context context) {
            super(rootEntry, subEntries, context);
            flagEnabled = pinyin;
        }

        @Override
        public void setObserver(DataSetObserver observer) {
            this.observer = observer;
        }

        @Override
        public void onFlagChanged(boolean checked) {
            for(Object flagListener : flagListeners) {
                ((FlagListener) flagListener).onFlagChanged(checked);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final boolean hadMore = hasMore();
            // The old tag of a recycled view is recorded first. If binding replaced it, the old
            // listener is unregistered so it stops receiving flag changes.
            final Object oldTag = convertView == null ? null : convertView.getTag();
            View view = super.getView(position, convertView, parent);
            final Object tag = view.getTag();
            if(oldTag != tag && oldTag instanceof FlagListener) {
                flagListeners.remove(oldTag);
            }
            // Views whose tag is a FlagListener are registered once and given the current flag
            // state. The first registration makes hasMore true, so the observer is told.
            if(tag instanceof FlagListener) {
                FlagListener flagListener = (FlagListener) tag;
                if(flagListeners.contains(flagListener) == false) {
                    flagListeners.add(flagListener);
                }
                if(flagEnabled) {
                    flagListener.onFlagChanged(true);
                }
                // The observer is notified only on the change from no listeners to some, so
                // hasMore's new value is picked up.
                if(hadMore == false && observer != null) {
                    observer.onChanged();
                }
            }

            return view;
        }

        @Override
        public boolean hasMore() {
            return (flagListeners.isEmpty() == false);
        }

    }

    private class EntryAdapter extends TrackingEntryAdapter {

        /**
         * Maps the root lexeme to the word shown as the heading; null to use the root entry's key.
         */
        final WordType wordType;
        final HanziEntry root;
        final ZhMatcher lexeme;
        final LayoutInflater inflater;
        final String text;
        final String altText;

        EntryAdapter(
                HanziEntry rootEntry,
                List subEntries,
                boolean pinyin,
                Context context,
                WordType wordType,
                HanziEntry root,
                ZhMatcher lexeme,
                LayoutInflater inflater,
                String text,
                String altText) {
            super(rootEntry, subEntries, pinyin, context);
            this.wordType = wordType;
            this.root = root;
            this.lexeme = lexeme;
            this.inflater = inflater;
            this.text = text;
            this.altText = altText;
        }

        /**
         * Also called from the super constructor, before this class's fields are set: the root
         * entry is read from the super's field.
         */
        @Override
        protected Word getTag() {
            return (Word) (wordType == null ? entry.getWordKey() : wordType.map(lexeme));
        }

        @Override
        protected View createHeaderView(ViewGroup parent) {
            // Uses the same mapping as getTag, applied to this adapter's root field, which is
            // already set by the time headers are built.
            final Word parentKey = (Word) (wordType == null ? root.getWordKey() : wordType.map(lexeme));
            return AbstractHanziDictionary.this.resultFactory.createHeaderView(root, parentKey, parent, inflater.getContext());
        }

        @Override
        protected View createDefinitionView(int position, ViewGroup parent) {
            Entry entry = ((HanziEntry) getEntry(position));
            final Pair info = entry.getPairInfo();
            final TextView view = (TextView) inflater.inflate(R.layout.zh_defn_entry, parent, false);

            // Text becomes selectable only when isEnabledByPrefs returns true.
            if(AbstractHanziDictionary.this.isEnabledByPrefs()) {
                view.setTextIsSelectable(true);
            }
            SpannableString promoText = null;
            view.setOnTouchListener(null);

            // The pair info holds the definition text and a flag that says whether it carries link
            // markup; a missing pair means no text and no markup.
            final CharSequence text = info == null ? null : ((CharSequence) info.first);
            boolean linkMarkup = info == null ? false : ((Boolean) info.second);

            final CharSequence resText;

            if(TextHelper.isBlank(text)) {
                // With no definition text, a Countable whose count has bit value 2 set and whose
                // count info exists shows a promotion instead. The promotion is a string resource
                // at 80% size, clickable through the dictionary manager, and with a link touch
                // listener.
                if(entry instanceof Countable) {
                    Countable countable = (Countable) entry;
                    if((countable.getCount() & 2) != 0) {
                        Pair promoPair = countable.getCountInfo();

                        if(promoPair != null) {
                            DictPluginEntry dictEntry = (DictPluginEntry) promoPair.second;
                            AnalyticsFacade.logCategoryParams(AnalyticsFacade.LogCategory.PROMO, "promoMsgShown", String.valueOf(countable.getPromoId()));
                            promoText = new SpannableString(context.getString(((Integer) promoPair.first).intValue()) + "\n");
                            promoText.setSpan(new RelativeSizeSpan(0.8f), 0, promoText.length(), 0);
                            promoText.setSpan(dictEntry.createClickableSpan(AppContext.getDictManager()), 0, promoText.length(), 0);
                            view.setOnTouchListener(UiViewUtils.createLinkTouchListener());
                        }
                    }
                }

                Spannable spannable;
                // Without a promotion, the notes header is shown, and any ColoredClickableSpan in
                // it switches link markup on. Either replacement is centred and italic.
                if(promoText == null) {
                    spannable = createNotesHeader(context);
                    int numLinked = spannable.getSpans(0, spannable.length(), ColoredClickableSpan.class).length;
                    if(numLinked > 0) {
                        linkMarkup = true;
                    }
                }
                else {
                    spannable = promoText;
                }
                spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, spannable.length(), 0);
                spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannable.length(), 0);
                resText = spannable;

            }
            else {
                resText = text;
            }

            EntryTextBinder.setTextOrHide(resText, linkMarkup, view);
            return view;
        }

        @Override
        protected View createEntryView(int position, ViewGroup parent) {
            final HanziEntry entry = (HanziEntry) (EntryAdapter.this.getEntry(position));
            final Object info;
            final String meaningSource;
            final boolean isComponent = entry instanceof ComponentEntry;

            // The source label comes from the dictionary name for components, from the icon or
            // source name for examples, and from the lookup source otherwise. A non-zero drawable
            // id replaces the text label.
            if(isComponent) {
                meaningSource = ((ComponentEntry) entry).getDictionary().getInfo().getDictName();
                info = meaningSource;
            }
            else if(entry instanceof ExamplesItem) {
                ExamplesItem examplesItem = (ExamplesItem) entry;
                meaningSource = examplesItem.getSourceName();
                final int iconRes = examplesItem.getIconResId();
                info = iconRes == 0 ? meaningSource : Integer.valueOf(iconRes);
            }
            else {
                final LookupSource lookupSource = entry.getLookupSource();
                if(lookupSource == null) {
                    meaningSource = null;
                }
                else {
                    meaningSource = lookupSource.getSource();
                }
                if(meaningSource == null) {
                    info = null;
                }
                else {
                    final int resId;
                    // The "TM" source is looked up as a drawable by name; if it is absent the id
                    // is 0 and the plain name is used instead.
                    if("TM".equals(meaningSource)) {
                        resId = context.getResources().getIdentifier("tm_logo_grey_24dp", "drawable", context.getPackageName());
                    }
                    else {
                        resId = 0;
                    }
                    info = resId == 0 ? meaningSource : Integer.valueOf(resId);
                }
            }

            // Rows without a source label get no click listener at all.
            final View.OnClickListener onClickListener = info == null ? null : new View.OnClickListener() {
                private void handleClick(HanziEntry entryToDisplay, Context context) {
                    // Clicking the row of the entry the screen is built around shows a tip instead
                    // of opening it again. So does clicking a row whose word equals the matched
                    // word of a WordEntry root or the word of a ComponentEntry root. Any other row
                    // opens its own details.
                    if(entryToDisplay == entry) {
                        Toaster.showResToast(context, R.string.tip_long_press_current);
                        return;
                    }
                    if(entryToDisplay instanceof WordEntry) {
                        final Word word = ((WordEntry) entryToDisplay).getMatchedWord();
                        //The entry is already the one being displayed
                        if(((WordItem) entry.getWord()).equals(word)) {
                            Toaster.showResToast(context, R.string.tip_long_press_displaying);
                        }
                        else {
                            openEntry(context);
                        }
                    }
                    else if(entryToDisplay instanceof ComponentEntry) {
                        final ComponentEntry comp = (ComponentEntry) entryToDisplay;
                        //If the component refers to the same entry, the user is already there
                        if(((WordItem) entry.getWord()).equals(comp.getWord())) {
                            Toaster.showResToast(context, R.string.tip_long_press_displaying);
                        }
                        else {
                            openEntry(context);
                        }
                    }
                    else {
                        openEntry(context);
                    }
                }

                private void openEntry(Context context) {
                    Toaster.cancelPending();
                    UriBuilder.canOpenDetails(entry.getUri(), context);
                }

                @Override
                public void onClick(View view) {
                    final Context context = view.getContext();
                    if(entry instanceof ExamplesItem) {
                        ((ExamplesItem) entry).launch(context);
                        return;
                    }

                    // A wrapper root is compared by its unwrapped entry, and a null unwrapped
                    // entry ignores the click.
                    final HanziEntry entryToDisplay = (root instanceof WrapperEntry) ?
                            ((WrapperEntry) root).unwrap() :
                            root;
                    if(entryToDisplay == null) {
                        return;
                    }
                    handleClick(entryToDisplay, context);
                }
            };

            final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return onEntryLongClick(entry, root, view);
                }
            };

            final ZhMatcher lexeme = WordOps.asLexeme((WordItem) entry.getWord());

            final Word headwordMatched;

            //No headword is recorded if it is the same as the parent
            if(lexeme.equals(this.lexeme)) {
                headwordMatched = null;
            }
            else {

                Word matcher = null;

                // A simple lexeme shows its own first simple word. Otherwise the row's lexeme is
                // matched against the root's simple words, in order when the root has several.
                // When nothing matches, the entry's key is used.
                if(WordOps.isSimpleWord(lexeme)) {
                    matcher = WordOps.firstSimpleWord(lexeme);
                }
                else if(!WordOps.isSimpleWord(this.lexeme)) {
                    Iterator iterator = WordOps.simpleWordsOf(this.lexeme).iterator();
                    while(iterator.hasNext()) {
                        matcher = WordOps.findMatchingWord(lexeme, (Word) iterator.next());
                        if(matcher != null) {
                            break;
                        }
                    }
                }
                else {
                    matcher = WordOps.findMatchingWord(lexeme, WordOps.firstSimpleWord(this.lexeme));
                }

                if(matcher == null) {
                    matcher = (Word) entry.getWordKey();
                }
                headwordMatched = matcher;
            }

            // The header text and annotation computed in createDetailsAdapter are passed to every
            // row, together with the root lexeme.
            return AbstractHanziDictionary.this.resultFactory.createEntryView(headwordMatched, this.lexeme, text, altText,
                    info, meaningSource, onClickListener, onLongClickListener, parent, inflater);
        }
    }
}
