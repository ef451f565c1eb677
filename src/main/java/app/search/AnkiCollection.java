package app.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;

import app.dict.DictInstallReceiver.DictState;
import app.dict.DictManager;
import app.dict.DictPluginEntry;
import app.dict.DictSession;
import app.dict.entry.Entry;
import app.dict.entry.MeaningMergeStrategy;
import app.dict.entry.MeaningProvider;
import app.dict.entry.TagProvider;
import app.stream.EntryAppendable;
import app.stream.EntryStream;
import app.tags.CoreVocab;
import app.tags.EntryTag;
import app.tags.UserWordStore;

import com.lannora.dictroid.audio.AudioPlayer;
import com.lannora.dictroid.dict.DictPlugin;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.util.Language;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import app.lookup.LookupItem;
import app.lookup.WordType;
import search.BaseQuery;
import search.LanguageHandler;
import search.Tag;
import tts.ZhAudioSource;

/**
 * The collection of one language: its dictionaries, user words and core vocab, which answers the
 * queries made in that language. {@link LangContext} is the base implementation.
 */
public interface AnkiCollection {

	EntryStream searchByWord(Tag tag);

	EntryStream query(BaseQuery query);

	boolean supports(BaseQuery query);

	Context getContext();

	AppContext getAppContext();

	void onDictStateChanged(DictPlugin plugin, DictState state);

	Language getLanguage();

	LanguageHandler getLang();

	/**
	 * The search languages to try for the query, the preferred first; with no query, the defaults.
	 */
	Set getLangs(SearchQueryCache queryState);

	SortedSet<DictSession> getDicts();

	DictManager getDictManager();

	DictPluginEntry getDefaultDict();

	UserWordStore getNotes();

	CoreVocab getVocab();

	void setNoteId(String noteId);

	boolean isDbEmpty();

	Pair<Cursor, MeaningProvider> queryCursor(EntryTag tag, MeaningMergeStrategy meaningStrategy,
			boolean expandSecondary, boolean vocabFilter, String sortColOverride, int limit, int offset);

	/**
	 * Appends the dictionary matches of the query in the given wildcard mode; false stops the
	 * search.
	 */
	boolean matchSpelling(SearchQuery query, WildcardMode wildcard, boolean spacesFound,
			EntryAppendable entries);

	/**
	 * Appends what the query breaks down into, for when nothing else matched; false stops the
	 * search.
	 */
	boolean matchQuery(SearchQuery query, EntryAppendable entries);

	WordType lookupWordType(String headword);

	/**
	 * The headword of the item as it is shown in this language.
	 */
	String getDisplayText(LookupItem item);

	Pair findPromo(String query, SearchLang searchLang);

	List findRelated(Entry entry);

	LangContext.TagListAdapter createDetailsAdapter(Entry entry, WordType root,
			boolean withPinyinDefn, LayoutInflater inflater);

	AudioPlayer createPlayer(LookupItem entry, Activity activity)
			throws java.io.IOException, AudioPlayer.UnableToPlayException;

	ZhAudioSource getZhSource(LookupItem entry);

	void releaseDict(String name);

	void refresh();

	void setUp();

	void tearDown();

	boolean isReady();

	boolean isDestroyed();

	void close();

	default Language getLangCode() {
		return getLanguage();
	}

	default LanguageHandler getDictionary() {
		return getLang();
	}

	/**
	 * Formats an entry as the entry's headword followed by the shared hashtags.
	 */
	default TagProvider getTagProvider() {
		return entry -> getDisplayText(entry.getWordKey()) + " " + TextUtils.join(" ", TagProvider.HASHTAGS);
	}

	default EntryStream createExecutor(BaseQuery query) {
		return query(query);
	}

	default EntryStream createStream(BaseQuery query) {
		return query(query);
	}

	default UserWordStore getUserWordStore() {
		return getNotes();
	}

	default UserWordStore getUserWords() {
		return getNotes();
	}

	default UserWordStore getUserVocab() {
		return getNotes();
	}

	default UserWordStore getCollection() {
		return getNotes();
	}

	default CoreVocab getCoreVocab() {
		return getVocab();
	}

	default SortedSet<DictSession> getDictSessions() {
		return getDicts();
	}

	default Pair<Cursor, MeaningProvider> queryEntries(EntryTag tag,
			MeaningMergeStrategy meaningStrategy, boolean expandSecondary, boolean vocabFilter,
			String sortColOverride, int limit, int offset) {
		return queryCursor(tag, meaningStrategy, expandSecondary, vocabFilter, sortColOverride,
				limit, offset);
	}

	default Pair<Cursor, MeaningProvider> joinVocab(EntryTag tag,
			MeaningMergeStrategy meaningStrategy, boolean expandSecondary, boolean vocabFilter,
			String sortColOverride, int limit, int offset) {
		return queryCursor(tag, meaningStrategy, expandSecondary, vocabFilter, sortColOverride,
				limit, offset);
	}
}
