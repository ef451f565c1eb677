/*
 * Process-wide hub for tags. It keeps one UserWordStore per language and at most one CoreVocab.
 * Per-item calls go to the store of the item's language, while rename, delete, merge and count
 * calls fan out over every store. Each added store is watched by a shared observer, so a change in
 * any language reaches this manager's own observers. getInstance builds the singleton with its
 * core vocab and the package language's store before publishing it. Most methods lock the manager,
 * and the map is also synchronized.
 */
package app.tags;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.Toast;

import com.lannora.dictroid.R;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.lang.zh.CoreVocabPlugin;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DataSetNotifier;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.Toaster;

import app.lookup.LookupItem;

import app.core.AppBase;
import app.dict.entry.Meaning;
import search.Tag;
import search.TagType;
import search.TagUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class TagManager extends DataSetNotifier {

  /**
   * Map of language to the user word store for that language
   */
  private final Map<Language, UserWordStore> tagsByLang = Collections
      .synchronizedMap(new LinkedHashMap<Language, UserWordStore>());

  /**
   * Bound to a single language; getCoreVocabForLang hides it from callers asking for any other
   * language.
   */
  private CoreVocab coreVocab = null;


  private static final String logTag = "q";

  /**
   * Volatile so that double-checked locking publishes the fully set up manager to threads that
   * skip the lock.
   */
  private static volatile TagManager instance = null;

  private final Context context;

  /**
   * Registered on each added store, so a change in any store re-notifies this manager's observers.
   */
  private final DataSetObserver observer = new DataSetObserver() {
    @Override
    public void onChanged() {
      notifyChanged();
    };
  };

  /**
   * Only the first call's arguments matter; later calls return the same manager and ignore them. A
   * null plugin leaves the manager without core vocab.
   */
  public static TagManager getInstance(CoreVocabPlugin coreVocabPlugin, Context context) {
    if (instance == null) {
      synchronized (TagManager.class) {
        if (instance == null) {
          FileLog.info(logTag, "creating standalone TagManager");
          TagManager created = new TagManager(AppUtils.getApplicationContextSafe(context));
          if (coreVocabPlugin != null) {
            CoreVocab coreVocab = CoreVocab.getInstance(coreVocabPlugin, context);
            if (coreVocab != null) created.setCoreVocab(coreVocab);
          }
          UserWordStore lang = UserWordStore.getInstance(Language.forPackage(context), context);
          if (lang != null) created.addLang(lang);
          // Assigned only after setup, so no thread sees a manager with no store yet.
          instance = created;
        }
      }
    }
    return instance;
  }

  private synchronized boolean importSampleTags() {
    boolean rtn = false;
    // Does not stop at the first success, so every store imports; the result is true if any store
    // did.
    for (UserWordStore lang : tagsByLang.values()) {
      if (lang.importSampleTags()) rtn = true;
    }
    return rtn;
  }

  /**
   * Skips null tag codes and notifies each store's observers once, after all of the tag codes are
   * processed.
   */
  private synchronized void deleteTagsAll(Iterable<String> tagCodes) {
    for (UserWordStore lang : tagsByLang.values()) {
      // The iterable is walked once per store, so it must support repeated iteration for later
      // stores to see the codes.
      for (String tagCode : tagCodes) {
        if (tagCode == null) continue;
        lang.deleteCustomTag(tagCode);
      }
      lang.notifyObservers();
    }
  }

  private synchronized boolean deleteSampleTags() {
    boolean rtn = false;
    for (UserWordStore lang : tagsByLang.values()) {
      if (lang.deleteSampleTags()) rtn = true;
    }
    return rtn;
  }

  /**
   * Returns null for a null item or when no store exists for the item's language.
   */
  public synchronized Set<String> getTagsFor(LookupItem item) {
    if (item == null) return null;
    Language langId = item.getLanguage();
    UserWordStore tags = tagsByLang.get(langId);
    if (tags == null) return null;
    return tags.getCustomTags(item);
  }

  public UserGroupTag findUserGroupTag(String name) {
    // Rebuilds all groups on each call and matches the group's code exactly.
    Map<String, BaseTag> map = buildGroups().first;
    for (BaseTag ru : map.values()) {
      if (!(ru instanceof UserGroupTag)) continue;
      UserGroupTag gt = (UserGroupTag) ru;
      if (gt.getCode().equals(name)) return gt;
    }
    return null;
  }

  /**
   * Returns standalone tags generated during import
   */
  public synchronized UserGroupTag getImportedGroup() {
    UserGroupTag ru = null;
    for (Map.Entry<Language, UserWordStore> entry : tagsByLang.entrySet()) {
      UserWordStore lang = entry.getValue();
      Set<WordTag> tags = lang.getTagsByPrefix("_imported::");
      if (tags == null) continue;
      if (ru == null) ru = new UserGroupTag(TagType.USER, "_imported::",
          context.getString(R.string.special_tag_name_imported),
          "Words/sentences imported into Hanping", null);
      for (WordTag tag : tags) {
        if (ru.getTags().contains(tag)) continue;
        ru.addTag(tag);
      }
    }
    return ru;
  }

  /**
   * Returns the first non-null result in store order; getFirstLearnedTag, getFirstRecentTag and
   * getFirstOtherTag follow the same pattern.
   */
  public synchronized WordTag getFirstOwnTag() {
    for (Map.Entry<Language, UserWordStore> entry : tagsByLang.entrySet()) {
      UserWordStore lang = entry.getValue();
      WordTag tag = lang.getNotesSource();
      if (tag != null) return tag;
    }
    return null;
  }

  public synchronized WordTag getFirstLearnedTag() {
    for (Map.Entry<Language, UserWordStore> entry : tagsByLang.entrySet()) {
      UserWordStore lang = entry.getValue();
      WordTag tag = lang.getStarredSource();
      if (tag != null) return tag;
    }
    return null;
  }

  /**
   * USER codes go to a store, which is the earliest-added store when lang is null. Other sources
   * go to the core vocab, which a null lang accepts whatever its language.
   */
  public EntryTag findTag(Language lang, TagType tagType, String tagCode) {
    if (tagCode == null) return null;
    if (tagType == TagType.USER) {
      UserWordStore wordStore = null;
      if (lang != null) {
        wordStore = tagsByLang.get(lang);
      } else {
        if (!tagsByLang.isEmpty()) wordStore = tagsByLang.values().iterator().next();
      }
      if (wordStore == null) return null;
      return wordStore.getSource(tagCode);
    }
    CoreVocab coreVocab = getCoreVocabForLang(lang);
    if (coreVocab == null) return null;
    return coreVocab.findTag(tagCode);
  }

  public synchronized WordTag getFirstRecentTag() {
    for (Map.Entry<Language, UserWordStore> entry : tagsByLang.entrySet()) {
      UserWordStore lang = entry.getValue();
      WordTag tag = lang.getTaggedSource();
      if (tag != null) return tag;
    }
    return null;
  }

  public Collection<BaseTag> getCoreVocabTags(boolean cls6Flag) {
    // Never returns null: there is an empty list when core vocab is unset or yields no tags.
    Collection<BaseTag> tags = coreVocab == null ? null : coreVocab.getTags(cls6Flag);
    return tags == null ? Collections.<BaseTag> emptyList() : tags;
  }

  /**
   * Two passes. The first merges counts across languages into a code-sorted map and skips codes
   * starting with "_". A code with items in any store maps to the first tag that has items; a code
   * with none anywhere maps to null. For example, "food" with 0 items in store A and 3 in store B
   * gets B's tag. The second pass puts ungrouped codes in the first map and gathers grouped codes
   * under one UserGroupTag per group key. Codes without items go into the returned set.
   */
  public synchronized Pair<Map<String, BaseTag>, Set<String>> buildGroups() {
    Map<String, WordTag> tags = new TreeMap<>();
    for (Map.Entry<Language, UserWordStore> langEntry : tagsByLang.entrySet()) {
      UserWordStore wordTags = langEntry.getValue();
      Map<WordTag, Integer> tagCounts = wordTags.getTagCounts();
      for (Map.Entry<WordTag, Integer> entry : tagCounts.entrySet()) {
        WordTag singleTag = entry.getKey();
        int count = entry.getValue();
        if (!singleTag.isUserTag()) continue;
        String tagName = singleTag.getCode();
        if (count > 0) {
          // get returns null both for an absent code and for one recorded as empty, so a later
          // store with items replaces the placeholder.
          if (tags.get(tagName) == null) tags.put(tagName, singleTag);
        } else if (!tags.containsKey(tagName)) tags.put(tagName, null);
      }
    }
    Map<String, BaseTag> histItems = new TreeMap<>();
    Set<String> offlineGroups = new TreeSet<>();
    for (Map.Entry<String, WordTag> entry : tags.entrySet()) {
      String tagName = entry.getKey();
      WordTag singleTag = entry.getValue();
      if (singleTag != null) {
        Pair<String, String> groupTag = TagUtils.splitGroupName(tagName);
        if (groupTag == null) {
          // not in any group, add to main table
          histItems.put(tagName, singleTag);
        } else {
          String groupName = groupTag.first;
          String groupCode = TagUtils.toGroupName(groupName);
          BaseTag groupInfo = histItems.get(groupCode);
          UserGroupTag group;
          if (groupInfo == null) {
            group =
                new UserGroupTag(TagType.USER, groupCode, groupName, null,
                    null);
            histItems.put(groupCode, group);
          } else if (!(groupInfo instanceof UserGroupTag)) {
            FileLog.warning(logTag, "tagInfo is not a grouping tag: " + groupInfo + " (" + groupCode
                + ")");
            // The member is then added to neither the map nor the empty set.
            continue;
          } else {
            group = (UserGroupTag) groupInfo;
          }
          group.addTag(singleTag);
        }
      } else {
        // tag without any items
        offlineGroups.add(tagName);
      }
    }

    return Pair.create(histItems, offlineGroups);
  }

  public UserWordStore getOrCreateLang(Language lang, boolean autocreate) {
    UserWordStore tags = tagsByLang.get(lang);
    // The auto-created store is returned but not put in the map; addLang is what joins it to the
    // fan-out and the observer.
    if (tags == null && autocreate) {
      tags = UserWordStore.getInstance(lang, context);
    }
    return tags;
  }

  public Collection<UserWordStore> getAllLangs() {
    // Live values view of the map, not a copy, so later addLang and removeLang calls show through
    // it.
    return tagsByLang.values();
  }

  /**
   * Shows a toast, runs importSampleTags off the main thread, then cancels the pending toast.
   */
  public void importSampleTagsAsync() {
    Context context = AppBase.getInstance();
    Toaster.showResToast(context, R.string.operation_list, Toast.LENGTH_LONG);
    // The toast is shown on the calling thread, the import runs on a background thread, and
    // onPostExecute cancels the toast on the main thread. The import's result is discarded.
    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        importSampleTags();
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        Toaster.cancelPending();
      };
    }.execute();
  }

  public boolean isStarred(LookupItem item) {
    if (item == null) return false;
    Language langId = item.getLanguage();
    UserWordStore tags = tagsByLang.get(langId);
    if (tags == null) return false;
    return tags.isStarred(item);
  }

  public synchronized void setCoreVocab(CoreVocab coreVocab) {
    if (this.coreVocab != null) {
      // Registering the same instance again is a no-op. A different instance replaces the current
      // one and notifies observers.
      if (coreVocab == this.coreVocab) {
        FileLog.warning(logTag,
            "Attempting to register coreVocabManager that has already been registered");
        return;
      }
      FileLog.warning(logTag, "overwriting coreVocabManager (" + this.coreVocab.getLanguage()
          + ") to something different (" + coreVocab.getLanguage() + ")");
    }
    this.coreVocab = coreVocab;
    notifyChanged();
  }

  public synchronized void addLang(UserWordStore lang) {
    // Keyed by language, so a second store for the same language takes the map slot of the first.
    tagsByLang.put(lang.getLanguage(), lang);
    lang.registerObserver(this.observer);
  }

  public synchronized void renameGroupTag(String oldGroup, String newGroup) {
    for (UserWordStore lang : tagsByLang.values()) {
      lang.renameGroup(oldGroup, newGroup);
    }
  }

  public synchronized void renameTagAll(String oldTag, String newTag) {
    for (UserWordStore lang : tagsByLang.values()) {
      lang.renameTag(oldTag, newTag);
    }
  }

  public void renameTag(String oldTag, String newTag) {
    renameTagAll(oldTag, newTag);
  }

  public long starItem(LookupItem item, Meaning meaning) {
    if (item == null) return -1;
    Language langId = item.getLanguage();
    UserWordStore tags = tagsByLang.get(langId);
    if (tags == null) return -1;
    // Returns -1 for a null item or when no store exists for the item's language; otherwise it
    // returns the store's result.
    return tags.starItem(item, meaning);
  }

  public synchronized void unsetCoreVocab(CoreVocab coreVocab) {
    // Clears the core vocab only if it is the registered instance, so unregistering a stale one
    // cannot drop a newer one. Observers are not notified.
    if (coreVocab == this.coreVocab) this.coreVocab = null;
  }

  /**
   * Public, so managers other than the singleton can exist. getInstance passes it the application
   * context.
   */
  public TagManager(Context context) {
    this.context = context;
  }

  public synchronized void removeLang(UserWordStore lang) {
    // The observer is unregistered only if the store was actually mapped.
    if (tagsByLang.remove(lang.getLanguage()) != null) lang.unregisterObserver(observer);
  }

  public long unstarItem(LookupItem item) {
    if (item == null) return -1L;
    Language langId = item.getLanguage();
    UserWordStore tags = tagsByLang.get(langId);
    if (tags == null) return -1L;
    return tags.unstarItem(item);
  }

  public boolean updateWordTags(LookupItem item, Meaning meaning, Set<String> tags) {
    // The item must not be null; it is dereferenced before any check. Returns false when no store
    // exists for its language.
    Language langId = item.getLanguage();
    UserWordStore wordHist = tagsByLang.get(langId);
    if (wordHist == null) return false;
    return wordHist.setItemTags(item, meaning, tags);
  }

  public boolean updateTaggings(LookupItem item, Meaning meaning, Set<String> tags) {
    return updateWordTags(item, meaning, tags);
  }

  public synchronized boolean hasTag(String tagCode) {
    for (UserWordStore lang : tagsByLang.values()) {
      if (lang.hasTag(tagCode)) return true;
    }
    return false;
  }

  public synchronized boolean hasSampleTags() {
    for (UserWordStore lang : tagsByLang.values()) {
      if (lang.hasSampleTags()) return true;
    }
    return false;
  }

  public int getCount() {
    // Counts with no language filter.
    return countTaggedItems(null, null);
  }

  public synchronized int countTaggedItems(Language lang, String tagName) {
    int cnt = 0;
    for (UserWordStore wordTags : tagsByLang.values()) {
      if (lang != null) {
        if (wordTags.getLanguage() != lang) continue;
      }
      int tagCount = wordTags.getTaggedItemCount(tagName);
      // Only positive counts from each store are added.
      if (tagCount > 0) cnt += tagCount;
    }
    return cnt;
  }

  public Tag getCoreVocabDisplay(EntryItem item) {
    // Requires core vocab to be set; the tag is shown in the core vocab's language.
    return Tag.create(coreVocab.getLanguage(), item.getSource(), item.getCode());
  }

  public Tag tagQueryFor(EntryTag tag) {
    // WordTag is tested first; an EntryTag of any other kind is rejected.
    if (tag instanceof WordTag) {
      return getSharedDisplay((WordTag) tag);
    } else if (tag instanceof EntryItem) {
      return getCoreVocabDisplay((EntryItem) tag);
    }
    throw new IllegalArgumentException("unknown tag type: " + tag);
  }

  /**
   * Picks the display language and, if the tag occurs in several languages, an alternate one
   */
  public Tag getSharedDisplay(WordTag tag) {
    Language dispLang;
    Language altLang = null;
    if (tagsByLang.size() > 1) {
      AppContext appContext = AppContext.getCurrent();
      // The default display language is the current list language, or the package language when
      // there is no current app context.
      dispLang = appContext == null ? Language.forPackage(context) : appContext.getListLang();
      List<Language> langs = new ArrayList<>();
      String code = tag.getCode();
      for (UserWordStore lang : tagsByLang.values()) {
        if (lang.hasTag(code)) langs.add(lang.getLanguage());
      }
      switch (langs.size()) {
        case 0:
          break;
        case 1:
          dispLang = langs.get(0);
          break;
        // Takes the first two stores holding the code, in map order. With stores A and B and
        // display language B, B stays the display language and A becomes the alternate. With
        // display language C, A becomes the display language and B the alternate.
        default:
          altLang = langs.get(0);
          Language altLang2 = langs.get(1);
          if (altLang2 != dispLang) {
            dispLang = altLang;
            altLang = altLang2;
          }
      }
    } else {
      // if there is only one lang
      dispLang = Language.forPackage(context);
    }
    return Tag.createWithAlt(dispLang, tag.getSource(), tag.getCode(), altLang);
  }

  public synchronized void deleteTagAll(String tagName) {
    for (UserWordStore lang : tagsByLang.values()) {
      // Unlike deleteTagsAll, this does not call notifyObservers on each store itself.
      lang.deleteCustomTag(tagName);
    }
  }

  public void deleteTag(String tagName) {
    deleteTagAll(tagName);
  }

  public void deleteTagsAsync(final Iterable<String> tagCodes) {
    Context context = AppBase.getInstance();
    Toaster.showResToast(context, R.string.operation_list, Toast.LENGTH_LONG);
    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        // tagCodes is read later, on the background thread, so the caller should not change it
        // after this call.
        deleteTagsAll(tagCodes);
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        Toaster.cancelPending();
      };
    }.execute();
  }

  public void deleteSampleTagsAsync() {
    Context context = AppBase.getInstance();
    Toaster.showResToast(context, R.string.operation_list, Toast.LENGTH_LONG);
    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        deleteSampleTags();
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        Toaster.cancelPending();
      }
    }.execute();
  }

  public synchronized WordTag mergeTags(String oldTagCode, String newTagCode) {
    WordTag rtn = null;
    for (UserWordStore lang : tagsByLang.values()) {
      // Merges in every store and returns the first non-null result in store order.
      WordTag tag = lang.mergeTags(oldTagCode, newTagCode);
      if (rtn == null) rtn = tag;
    }
    return rtn;
  }

  public synchronized WordTag getTagForLang(String tagCode, Language langCode) {
    // A null language is rejected at once. An unknown language gives null.
    if (langCode == null) throw new NullPointerException("langCode null");
    UserWordStore lang = tagsByLang.get(langCode);
    if (lang == null) return null;
    return lang.getCustomSource(tagCode);
  }

  /** Finds or creates the custom tag in the store of the language. */
  public BaseTag addTag(String tagCode, Language langCode) {
    return getTagForLang(tagCode, langCode);
  }

  public synchronized WordTag getFirstOtherTag() {
    for (Map.Entry<Language, UserWordStore> entry : tagsByLang.entrySet()) {
      UserWordStore lang = entry.getValue();
      WordTag tag = lang.getStarredTaggedSource();
      if (tag != null) return tag;
    }
    return null;
  }

  public CoreVocab getManagerFor(Language lang) {
    return getCoreVocabForLang(lang);
  }

  public CoreVocab forLanguage(Language lang) {
    return getCoreVocabForLang(lang);
  }

  public CoreVocab getCoreVocabForLang(Language lang) {
    // A null lang accepts the core vocab whatever its language.
    if (coreVocab == null) return null;
    if (lang != null) {
      if (coreVocab.getLanguage() != lang) return null;
    }
    return coreVocab;
  }

  public synchronized Set<String> getAllTagNames(boolean toLowerCase) {
    // The set removes codes shared across languages and keeps the order in which they were first
    // seen.
    Set<String> rtn = new LinkedHashSet<>();
    for (UserWordStore lang : tagsByLang.values()) {
      rtn.addAll(lang.getCustomTagCodes(toLowerCase));
    }
    return rtn;
  }
}
