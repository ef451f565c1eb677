/*
 * Wraps one dictionary SQLite file and answers questions about its languages, status and supported
 * queries. The constructor keeps the file path, the Chinese subject from the session context and
 * the DictInfo metadata read from the database; every later call works only from these.
 * openDictionary builds and loads a ContainerDictionary, reporting failures and returning null.
 * getLanguages lazily derives two cached language sets from the metadata's codes.
 * getLanguagesForText and getLanguagesForQuery narrow those sets for one input, and supportsQuery
 * uses the result to decide whether a query can be answered.
 */
package com.lannora.dictroid.plugin.zhs;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lannora.dictroid.dict.DictContainer;
import com.lannora.dictroid.dict.DictStatus;
import com.lannora.dictroid.dict.DictSource;
import com.lannora.dictroid.dict.Dictionary;
import com.lannora.dictroid.framework.SessionContext;
import com.lannora.dictroid.lang.Language;
import com.lannora.dictroid.lang.LanguageInfo;
import com.lannora.dictroid.query.ContextErrorDetail;
import com.lannora.dictroid.query.ErrorDetail;
import com.lannora.dictroid.query.RawQuery;
import search.SearchQuery;
import com.lannora.dictroid.subject.Subject;
import com.lannora.dictroid.subject.zh.ChineseSubject;
import com.lannora.dictroid.util.CollectionUtil;
import com.lannora.dictroid.util.DictInfo;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.TextHelper;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Container for a dictionary data file. Also reads its metadata, such as the
 * languages of the dictionary.
 */
public class DictContainerImpl implements DictContainer {
  private static final String logTag = DictContainerImpl.class.getSimpleName();

  private final DictInfo dictInfo;

  private final File dbFile;

  /**
   * Holds the dictionary languages followed by at most one description language; it stays null
   * until the first getLanguages call fills it together with dictLanguages.
   */
  private LinkedHashSet allLanguages;

  /**
   * Holds the head, body and alt languages only, mapped to Language values, in metadata order.
   */
  private LinkedHashSet dictLanguages;

  private boolean enabled = true;

  private final ChineseSubject subjectType;

  @Override
  public String toString() {
    // The placeholder covers the case where no metadata is available.
    return dictInfo == null ? "<dict info unavailable>" : dictInfo.name;
  }

  @Override
  public Subject getSubject() {
    return getSubjectType();
  }

  @Override
  public Dictionary getDictionary() {
    return openDictionary();
  }

  public DictContainerImpl(SQLiteDatabase db,
                           SessionContext sessionContext) {
    dbFile = new File(db.getPath());
    subjectType = (ChineseSubject) sessionContext
            .getSubject(com.lannora.dictroid.util.SubjectLanguage.ZH);
    // Metadata is read once while db is open; later methods use this snapshot and dbFile, never db
    // itself.
    dictInfo = DictInfo.create(db, null, DictSource.CCCEDICT.getDisplayName(),
            subjectType.getSubjectName(), sessionContext.getSession().settings);
  }

  public File getFile() {
    return dbFile;
  }

  public ChineseSubject getSubjectType() {
    return subjectType;
  }

  /**
   * The inner catch handles load failures and reports them as errors along with the data URL. The
   * outer catch handles failures in building the ContainerDictionary, including Errors, and
   * reports them as fatal. Both paths return null, so getDictionary can also return null.
   */
  public ContainerDictionary openDictionary() {
    try {
      ContainerDictionary result = new ContainerDictionary(this);
      try {
        result.load();
      } catch (Exception e) {
        ErrorReporter.reportError("dictOpenError", e, Collections
                .singletonMap("dictUrl", String.valueOf(getDictInfo().dataUrl)),
                subjectType.getContext());
        return null;
      }
      return result;
    } catch (Throwable t) {
      ErrorReporter.reportFatal("dictInstantiationError", t, null,
              subjectType.getContext());
      return null;
    }
  }

  @Override
  public DictInfo getDictInfo() {
    return dictInfo;
  }

  @Override
  public DictStatus getStatus() {
    final DictStatus result;
    DictInfo info = getDictInfo();
    // The app check comes first. For example, minAppVersion 4 gives APP_UPDATE_REQUIRED whatever
    // minDictVersion is. minAppVersion 3 with minDictVersion 0 gives DICT_UPDATE_REQUIRED.
    // minAppVersion 3 with minDictVersion 1 gives VALID.
    if (info.minAppVersion > 3) {
      Log.i(logTag, "dict requires a more recent app");
      result = DictStatus.APP_UPDATE_REQUIRED;
    } else if (info.minDictVersion < 1) {
      Log.i(logTag, "app requires a more recent dict");
      result = DictStatus.DICT_UPDATE_REQUIRED;
    } else {
      result = DictStatus.VALID;
    }
    return result;
  }

  @Override
  public LinkedHashSet getLanguages(boolean dictLangsOnly) {
    // Both sets are built together on the first call and then reused, so later changes to dictInfo
    // are not seen.
    if (allLanguages == null) {
      allLanguages = new LinkedHashSet();
      dictLanguages = new LinkedHashSet();
      // Passing false leaves the description language out of this list, so it stays out of
      // dictLanguages.
      for (String langCode : (List<String>) collectLangCodes(false)) {
        // The pinyin prefix must be tested before the plain "zh" prefix, because it also starts
        // with "zh". For example, "zh-Latn-pinyin" maps to PINYIN, "zh-Hans" maps to ZH and "en"
        // goes through Language.fromCode.
        if (langCode.startsWith("zh-Latn-pinyin"))
          dictLanguages.add(Language.PINYIN);
        else if (langCode.startsWith("zh"))
          dictLanguages.add(Language.ZH);
        else
          dictLanguages.add(Language.fromCode(langCode));
      }
      // Dictionary languages are added first, so iteration puts them before the description
      // language.
      allLanguages.addAll(dictLanguages);
      List<String> descriptionLangCodes = collectDescriptionLangs();
      /* only the first description language is used */
      for (String descriptionLangCode : descriptionLangCodes) {
        allLanguages.add(Language.fromCode(descriptionLangCode));
        if (descriptionLangCodes.size() > 1)
          Log.i(logTag, "Ignoring other description langs: "
                  + descriptionLangCodes
                  .subList(1, descriptionLangCodes.size()));
        break;
      }
    }
    return dictLangsOnly ? dictLanguages : allLanguages;
  }

  /**
   * The description language is added only when the flag is true.
   *
   * @return a list of the dictionary's language codes.
   */
  private List collectLangCodes(boolean includeDescriptionLang) {
    List result = new LinkedList();
    // Null codes are skipped, and the order is head, body, alt, then description.
    if (dictInfo.headLang != null)
      result.add(dictInfo.headLang);
    if (dictInfo.bodyLang != null)
      result.add(dictInfo.bodyLang);
    if (dictInfo.altLang != null)
      result.add(dictInfo.altLang);
    if (includeDescriptionLang && dictInfo.descriptionLang != null)
      result.add(dictInfo.descriptionLang);
    return result;
  }

  /**
   * @return a list of language codes for description-only languages. May be
   * empty.
   */
  private List collectDescriptionLangs() {
    List result = new LinkedList();
    if (dictInfo.descriptionLang != null)
      result.add(dictInfo.descriptionLang);
    return result;
  }

  /**
   * An explicit query language wins and becomes a one-element set, even if the dictionary does not
   * list it. Otherwise the languages matched from the text are copied into a new set, so the
   * shared sets from getLanguagesForText are not handed on.
   */
  public LinkedHashSet getLanguagesForQuery(ContextErrorDetail query) {
    final LinkedHashSet result;
    if (query.language != null)
      result = new LinkedHashSet(Collections.singletonList(query.language));
    else {
      LinkedHashSet textLanguages = getLanguagesForText(query.text);
      if (query.language != null) {
        result = CollectionUtil.filterByLanguage(textLanguages, query.language);
      } else {
        result = new LinkedHashSet(textLanguages);
      }
    }
    return result;
  }

  /**
   * Walks all languages in getLanguages order. Text that passes the hanzi check under ZH returns
   * the shared HANZI_LANGS at once. Pinyin with tone marks returns PINYIN_LANGS. Toneless pinyin
   * adds PINYIN and the loop goes on. Every other language is always added. For example, with [ZH,
   * PINYIN, EN] and toneless input that passes only the pinyin check, the result is {PINYIN, EN}.
   */
  @Override
  public LinkedHashSet getLanguagesForText(String text) {
    LinkedHashSet result;
    result = new LinkedHashSet();
    for (LanguageInfo lang : (LinkedHashSet<LanguageInfo>) getLanguages(false)) {
      if (Language.ZH == lang) {
        // Switching to the shared set drops anything added so far and ends the loop.
        if (ChineseSubject.isHanziText(text)) {
          result = ChineseSubject.HANZI_LANGS;
          break;
        }
      } else if (Language.PINYIN == lang) {
        if (ChineseSubject.isPinyinText(text, false)) {
          if (!TextHelper.hasToneMarks(text))
            result.add(lang);
          else {
            result = ChineseSubject.PINYIN_LANGS;
            break;
          }
        }
      } else {
        result.add(lang);
      }
    }
    return result;
  }

  @Override
  public boolean supportsQuery(ErrorDetail query) {
    // Null is rejected with an exception. RawQuery and SearchQuery are always accepted. A
    // ContextErrorDetail needs at least one matching language. Any other type gives false.
    if (query == null) {
      throw new NullPointerException("query null");
    } else if (query instanceof RawQuery || query instanceof SearchQuery) {
      return true;
    } else if (query instanceof ContextErrorDetail) {
      return !getLanguagesForQuery((ContextErrorDetail) query).isEmpty();
    } else {
      return false;
    }
  }

  @Override
  public boolean isRemote() {
    return false;
  }
}
