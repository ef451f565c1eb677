/*
 * Exposes the Chinese dictionary through Android's ContentProvider interface: search suggestions,
 * single-word lookups, dictionary searches, start-of-text matches and tag or word-list cursors,
 * plus adding and removing starred words. A UriMatcher built in onCreate classifies each incoming
 * URI, then the handlers lazily bind an AppContext and per-language LangContext leases, which are
 * cached in langContexts. Each query and each insert that passes its argument checks cancels the
 * pending unbindRunnable and reposts it a minute later. As a result, bound contexts are released
 * after a minute without traffic unless a debug preference prevents it. Failures go through
 * handleQueryError, and static helpers pick a random matching row from a word-list URI.
 */
package com.lannora.dictroid.lang.zh;

import app.core.ChineseText;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.lannora.dictroid.dict.DictException;
import com.lannora.dictroid.dict.DictInfo;
import com.lannora.dictroid.dict.DictSource;
import com.lannora.dictroid.framework.AppForegroundService;
import com.lannora.dictroid.framework.ContextHandle;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.item.DictItem;
import com.lannora.dictroid.item.Item;
import com.lannora.dictroid.lang.zh.lookup.WordDefinition;
import com.lannora.dictroid.lang.zh.lookup.WordLookup;
import com.lannora.dictroid.lang.zh.lookup.ZhItem;
import com.lannora.dictroid.query.Query;
import com.lannora.dictroid.query.TagQuery;
import com.lannora.dictroid.query.TagType;
import search.SearchQuery;
import com.lannora.dictroid.query.source.KeySource;
import com.lannora.dictroid.stream.ResultStream;
import app.analytics.AnalyticsFacade;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.UriBuilder;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.Matcher;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.PrefsUtils;
import com.lannora.dictroid.util.SearchCallback;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.UriParams;
import com.lannora.dictroid.word.zh.DictWord;
import app.dict.words.Word;
import com.lannora.dictroid.word.zh.WordRef;
import com.lannora.dictroid.word.zh.WordUtils;
import com.lannora.dictroid.word.zh.tags.TagElement;
import com.lannora.dictroid.word.zh.tags.TagFormatter;
import com.lannora.dictroid.word.zh.tags.TagSet;
import com.lannora.hanping.app.lite.R;
import app.mandarin.CoreVocabManager;
import com.brisavik.vocab.StarredWordManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DictroidContentProvider extends ContentProvider {

  private static final String TAG = DictroidContentProvider.class
      .getSimpleName();

  /**
   * Column layout of every suggestion cursor; rows built in cursorFromResult and querySuggestions
   * supply four values in this order: row id, primary text, secondary text, intent data URI
   * string.
   */
  private static final String[] SUGGEST_COLUMNS = { "_id", // required by
                                                           // Android
      SearchManager.SUGGEST_COLUMN_TEXT_1,
      SearchManager.SUGGEST_COLUMN_TEXT_2,
      SearchManager.SUGGEST_COLUMN_INTENT_DATA, };

  /**
   * Codes returned by uriMatcher; several URI shapes share one code, and getType,
   * getStarredContext and queryUri switch on them. None equals UriMatcher.NO_MATCH, which is -1.
   */
  private static final int WORD_QUERY_CODE = 1;
  private static final int SUGGESTIONS_QUERY_CODE = 0;
  private static final int DICT_QUERY_CODE = 2;
  private static final int SEARCH_QUERY_CODE = 3;
  private static final int LIST_QUERY_CODE = 4;
  private static final int LEGACY_STARRED_WORDS_QUERY_CODE = 5;
  private static final int CORE_TAG_QUERY_CODE = 6;
  private static final int TAG_QUERY_CODE = 7;

  /**
   * Set by ensureAppContext and cleared by unbindAll and shutdown; runQuery copies it to a local
   * first because the unbind timer can clear it between calls.
   */
  private AppContext appContext;
  /**
   * Handle whose release gives up the app context; released and nulled together with appContext.
   */
  private ContextHandle contextHandle;

  /**
   * One lease per language, filled by getLangContext and released all at once by unbindAll; all
   * access synchronizes on the map itself.
   */
  private final Map<Language, AppContext.DictionaryLease<WordRef, Word>> langContexts = new HashMap<>();

  private UriMatcher uriMatcher;

  @Override
  public boolean onCreate() {
    // Initialised before building the matcher; if building fails, the error is reported,
    // uriMatcher stays null and false tells Android the provider failed to start.
    AppForegroundService.init(getContext());
    try {
      uriMatcher = buildUriMatcher(getContext());
      return true;
    } catch (Exception e) {
      AnalyticsFacade.reportProblem(AnalyticsFacade.LogCategory.PROVIDER, "onCreateError", e, getContext());
    }
    return false;
  }

  /**
   * Accepts only the generic "zh" or the current edition's own code, compared in lower case; for
   * example "ZH" becomes "zh" and maps to the current language, while any other code is logged and
   * yields null, as does null input.
   */
  private Language parseLangCode(final String langCodeStr) {
    Language langCode = null;
    if (langCodeStr != null) {
      Language currentLangCode = AppEdition.get(getContext()).getLangCode();
      String langCodeStrLowerCase = langCodeStr.toLowerCase(Locale.US);
      if ("zh".equals(langCodeStrLowerCase)) {
        // The generic "zh" code maps to the current language
        langCode = currentLangCode;
      } else if (!currentLangCode.getCode().equals(langCodeStrLowerCase)) {
        AppLog.warn(TAG, "lang code not supported: " + langCodeStrLowerCase);
      } else {
        langCode = currentLangCode;
      }
    }
    return langCode;
  }

  @Override
  public void shutdown() {
    appContext = null;
    if (contextHandle != null) {
      contextHandle.release();
      contextHandle = null;
    }
  }

  /**
   * Returns true at once when a live context is cached; a dead one is discarded through unbindAll,
   * which also releases every language lease, before a fresh context is requested. If the request
   * throws, it returns false and appContext stays null.
   */
  private synchronized boolean ensureAppContext() {
    if (appContext != null) {
      if (!appContext.isDead()) {
        return true;
      }
      AppLog.info(TAG, "appContext already dead, so discarding that");
      unbindAll();
    }
    ContextHandle appCtx;
    try {
      appCtx = AppContext.requestAppContext(getContext());
    } catch (final Exception e) {
      AppLog.info(TAG, "Unable to request appcontext: " + e.getMessage(), e);
      return false;
    }
    appContext = appCtx.getDictionaryContext();
    contextHandle = appCtx;
    return true;
  }

  /**
   * Locks this, then langContexts, in that order; getLangContext locks only the map, so the two
   * never wait on each other in reverse order.
   */
  private final synchronized void unbindAll() {
    synchronized (langContexts) {
      for (AppContext.DictionaryLease<WordRef, Word> langLease : langContexts
          .values()) {
        AppLog.info(TAG, "unbinding: " + langLease.get().getLangCode() + " context");
        langLease.release();
      }
      langContexts.clear();
    }
    if (contextHandle != null) {
      contextHandle.release();
      contextHandle = null;
    }
    appContext = null;
  }

  /**
   * Resolves a key source for the query, creates a stream and runs it under a two-second budget.
   * Returns null when there is no context, key source or stream, or when the run fails or ends
   * incomplete. Otherwise the caller owns the returned stream and must close it.
   */
  private ResultStream<?, ?> runQuery(Query<?> query) {
    if (query == null) {
      throw new NullPointerException("query null");
    }

    final AppContext ctx = appContext;
    if (ctx == null) {
      return null;
    }
    KeySource keySource = ctx.getKeySource(query);
    if (keySource == null) {
      return null;
    }
    final ResultStream<?, ?> stream = ctx.createStream(keySource);
    if (stream == null) {
      return null;
    }

    // Once the 2000 ms budget is exceeded, the first callback asks the stream to finish early but
    // still returns true so it can wrap up; any later call past the deadline returns false to stop
    // it.
    final long deadline = System.currentTimeMillis() + 2000L;
    final ResultStream.Callback callback = new ResultStream.Callback() {
      private boolean triggered = false;
      @Override
      public boolean shouldContinue() {
        if (System.currentTimeMillis() > deadline) {
          if (triggered) {
            AppLog.info(TAG, "Already triggered finishPrematurely() but still running");
            return false;
          }
          triggered = true;
          stream.finishPrematurely();
        }
        return true;
      }

      @Override
      public void onFinished() {
        return;
      }
    };

    try {
      // A run that returns false is still usable if the stream reports itself complete; an
      // incomplete one is closed so its resources are not leaked, and null is returned.
      if (!stream.run(callback)) {
        if (stream.isComplete()) {
          return stream;
        } else {
          stream.close();
          return null;
        }
      }
      return stream;
    } catch (Exception e2) {
      AppLog.info(TAG, "stream run exception: " + e2.getMessage(), e2);
      stream.close();
      return null;
    }
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Returns 0 for every refusal. The selection text itself is unused but must be non-null, and
    // exactly three selectionArgs are taken as the word's three keys.
    if (!isCallerAllowed()) {
      return 0;
    }
    StarredWordManager starredWordManager = getStarredContext(uri);
    if (starredWordManager == null) {
      return 0;
    }
    if (selection == null) {
      AppLog.warn(TAG, "selection null");
      return 0;
    }
    if (selectionArgs.length != 3) {
      AppLog.warn(TAG,
          "ignoring unexpected number of args: "
              + Arrays.toString(selectionArgs));
      return 0;
    }
    SimpleWordFactory simpleWordFactory = (SimpleWordFactory) starredWordManager
        .getWordStore().getWordFactory();
    // The three args are passed in order to the store's factory; a null result means they do not
    // form a word.
    Word simpleWord = simpleWordFactory.create(selectionArgs[0],
        selectionArgs[1], selectionArgs[2]);
    if (simpleWord == null) {
      AppLog.warn(TAG, "Unable to create simpleWord from args: "
          + Arrays.toString(selectionArgs));
      return 0;
    }
    // A negative id means the word was not starred; success reports exactly one deleted row.
    long starredWordId = starredWordManager.removeWord(simpleWord);
    if (starredWordId < 0) {
      AppLog.warn(TAG, "Unable to find simpleWord: " + simpleWord);
      return 0;
    }
    AppLog.debug(TAG, "removed starred word: (" + starredWordId + ") "
        + simpleWord);
    return 1;
  }

  @Override
  public String getType(Uri uri) {
    // Single-row URIs (word lookup, start-of-text search) get the item type, list URIs get the
    // directory type, suggestions get the search MIME type, and unmatched URIs get null.
    int uriType = uriMatcher.match(uri);
    switch (uriType) {
    case WORD_QUERY_CODE:
    case SEARCH_QUERY_CODE:
      return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.lannora.dictroid.zh";
    case SUGGESTIONS_QUERY_CODE:
      return SearchManager.SUGGEST_MIME_TYPE;
    case DICT_QUERY_CODE:
    case LIST_QUERY_CODE:
    case LEGACY_STARRED_WORDS_QUERY_CODE:
    case CORE_TAG_QUERY_CODE:
    case TAG_QUERY_CODE:
      return ContentResolver.CURSOR_DIR_BASE_TYPE
          + "/vnd.lannora.dictroid.zh";
    }
    return null;
  }

  private boolean isCallerAllowed() {
    // Only calling packages whose name starts with "com.lannora." pass; a null or other package is
    // logged, reported as a hidden analytics event and refused.
    String callingPackage = AppUtils.getCallingPackage(this);
    if (callingPackage != null && callingPackage.startsWith("com.lannora.")) {
      return true;
    }
    AppLog.warn(TAG, "hello: " + callingPackage);
    AnalyticsFacade.reportEvent(AnalyticsFacade.LogCategory.HIDDEN, "providerCallingPackageUnknown",
        callingPackage, getContext());
    return false;
  }

  @SuppressLint("NewApi")
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Null arguments or a refused caller return null before the unbind timer is touched.
    if ((uri == null) || (values == null) || !isCallerAllowed()) {
      return null;
    }
    try {
      // Disable the unbinding runnable
      AppUtils.getMainHandler().removeCallbacks(unbindRunnable);
      return insertStarredWord(uri, values);
    } catch (Throwable e) {
      // With rethrow set, handleQueryError throws, so failures reach the caller as exceptions and
      // the return below is only reached through that method's non-throwing paths.
      handleQueryError(e, uri.toString(), true, getContext());
    } finally {
      // Reposted whatever the outcome, so the one-minute idle countdown restarts from this call.
      AppUtils.getMainHandler().postDelayed(unbindRunnable, 60000L);
    }
    return null;
  }

  private StarredWordManager getStarredContext(Uri uri) {
    // Only user-tag and legacy starred-list URIs have a starred word manager; the language in the
    // URI must also equal the app's current language.
    int uriType = uriMatcher.match(uri);
    if (uriType == UriMatcher.NO_MATCH) {
      return null;
    }
    if ((uriType != TAG_QUERY_CODE) && (uriType != LEGACY_STARRED_WORDS_QUERY_CODE)) {
      return null;
    }
    if (!ensureAppContext()) {
      return null;
    }
    Language langCode = Language.fromUri(uri);
    Language currentLangCode = ZhApp.getInstance().getLangCode();
    if (langCode != currentLangCode) {
      return null;
    }
    LangContext langContext = null;
    try {
      // Uses the cached lease from getLangContext, so the manager stays bound until the next
      // unbindAll.
      langContext = getLangContext(langCode);
      if (langContext == null) {
        return null;
      }
    } catch (Exception e) {
      AppLog.info(TAG, "failed to get langContext for: " + langCode, e);
      return null;
    }
    return langContext
        .getStarredWordManager();
  }

  private Uri insertStarredWord(Uri uri, ContentValues values) {
    StarredWordManager starredWordManager = getStarredContext(uri);
    if (starredWordManager == null) {
      return null;
    }
    // The word is rebuilt from the three string values "key1", "key2" and "key3" by the app's word
    // parser.
    String key1 = values.getAsString("key1");
    String key2 = values.getAsString("key2");
    String key3 = values.getAsString("key3");
    Word simpleWord = ZhApp.getInstance().getWordParser()
        .parseWord(key1, key2, key3);

    LangContext langContext;
    try {
      // Looks up the context of the word's own language; if that throws, addWord still runs with a
      // null context.
      langContext = getLangContext(simpleWord.getLangCode());
    } catch (Exception e) {
      AppLog.info(TAG, "Unable to get lang context for: " + simpleWord.getLangCode(), e);
      langContext = null;
    }

    long starredWordId = starredWordManager.addWord(simpleWord, langContext);
    if (starredWordId < 0) {
      return null;
    }
    // Appends the new row id to the request URI; for example id 42 on a ".../tag/user" URI yields
    // ".../tag/user/42".
    return ContentUris.withAppendedId(uri, starredWordId);
  }

  /**
   * Reuses the cached lease for the language or requests a new one from AppContext. A failed
   * request is reported and yields null without caching anything. The put keeps the map holding
   * the lease that was handed out, so unbindAll can release it.
   */
  private LangContext getLangContext(Language langCode) {
    synchronized (langContexts) {
      AppContext.DictionaryLease<WordRef, Word> langLease = langContexts
          .get(langCode);
      if (langLease == null) {
        langLease = AppContext.requestLangContext(langCode,
            10000L, getContext());
        if (langLease == null) {
          AnalyticsFacade.reportProblem(AnalyticsFacade.LogCategory.SYSTEM,
              "providerRequestLangContextNull", langCode, getContext());
          return null;
        }
      }
      langContexts.put(langCode, langLease);
      return (LangContext) langLease.get();
    }
  }

  /**
   * Unwraps a DictException to its cause and dictionary info. A cause whose message is "no
   * langContexts" (any case) only shows a restart toast; other errors are reported with the
   * dictionary name and query string. With rethrow, a RuntimeException cause is thrown as is and
   * anything else is wrapped.
   */
  private static void handleQueryError(Throwable e, final String queryStr,
      boolean rethrow, Context context) {
    Throwable cause = e;
    DictInfo dictInfo;
    if (e instanceof DictException) {
      DictException dictyE = (DictException) e;
      dictInfo = dictyE.dictInfo;
      cause = dictyE.getCause();
    } else {
      dictInfo = null;
    }

    String causeMsg = cause == null ? null : cause.getMessage();
    if ((causeMsg != null) && causeMsg.equalsIgnoreCase("no langContexts")) {
      Toaster.showToast(context, R.string.please_restart_hanping);
      AppLog.debug(TAG, queryStr, cause);
    } else {
      Map<String, String> extraData = new LinkedHashMap<>();
      if (dictInfo != null) {
        extraData.put("dict", dictInfo.getName());
      }
      if (queryStr != null) {
        extraData.put("queryStr", queryStr);
      }
      AnalyticsFacade.reportException(AnalyticsFacade.LogCategory.PROVIDER, "queryError", cause,
          extraData, context);
    }
    if (rethrow) {
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      throw new RuntimeException(cause);
    }
  }

  private UriMatcher buildUriMatcher(Context context) {
    // The authority is the package name plus ".provider", and each "*" matches exactly one path
    // segment. For example ".../dictroid/zh/word/<keys>" maps to WORD_QUERY_CODE, where segment 1
    // ("zh") is the language.
    String authority = context.getPackageName() + ".provider";
    UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    // to get suggestions...
    matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY,
        SUGGESTIONS_QUERY_CODE);
    matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
        SUGGESTIONS_QUERY_CODE);
    // dictroid legacy:
    matcher.addURI(authority, "dictroid/*/word/*", WORD_QUERY_CODE);
    matcher.addURI(authority, "dictroid/*/dict", DICT_QUERY_CODE);
    matcher.addURI(authority, "dictroid/*/search_start", SEARCH_QUERY_CODE);
    matcher.addURI(authority, "dictroid/*/list/static/*", LIST_QUERY_CODE);
    matcher.addURI(authority, "dictroid/*/list/starred",
        LEGACY_STARRED_WORDS_QUERY_CODE);
    matcher.addURI(authority, "dictroid/*/list/starred/*",
        LEGACY_STARRED_WORDS_QUERY_CODE);
    // hanping:
    matcher.addURI(authority, "hanping/*/tag/core/*", CORE_TAG_QUERY_CODE);
    matcher.addURI(authority, "hanping/*/tag/user", TAG_QUERY_CODE);
    matcher.addURI(authority, "hanping/*/tag/user/*", TAG_QUERY_CODE);

    return matcher;
  }

  /**
   * Turns each result item into a suggestion row. Any item that is not a ZhItem discards the whole
   * cursor and returns null. The result stream is closed in every case by the finally block.
   */
  private MatrixCursor cursorFromResult(ResultStream<?, ?> result) {
    if (result == null) {
      return null;
    }
    MatrixCursor matrixCursor;
    try {
      matrixCursor = new MatrixCursor(SUGGEST_COLUMNS);

      ZhSettings settings = ZhSettings.get(getContext());
      ZhSettings.Snapshot sdHelper = settings.getSnapshot();
      TagSet tagSet = settings.getTagSet();

      for (int i = 0; i < result.size(); i++) {
        Item<?, ?> item = result.get(i);
        if (!(item instanceof ZhItem)) {
          return null;
        }
        final ZhItem zhItem = (ZhItem) item;
        Word word = zhItem.getWord();
        // Primary text is the word's display form plus its formatted tags when those are not
        // blank, joined by one space.
        String primaryText = WordUtils.toDisplayString(word, sdHelper);
        String tagText = TagFormatter.format(
            word.getTagElement(), tagSet);
        if (!TextHelper.isBlank((CharSequence) tagText)) {
          primaryText += " " + tagText;
        }
        Uri wordUri = null;
        // Only dictionary items carry a word URI for the suggestion's intent data; other items
        // leave that column null.
        if (item instanceof DictItem) {
          DictSource dict = DictSource.of(item);
          wordUri = UriBuilder.createWordUri(dict,
              ((DictItem) item).getWordId());
        }
        matrixCursor.addRow(new Object[] {
            i,
            // "primary text"
            primaryText,
            // "secondary text"
            zhItem.getDefinition(false),
            // "intent data"
            wordUri == null ? null : wordUri.toString() });
      }
    } finally {
      result.close();
    }
    return matrixCursor;
  }

  private Cursor querySuggestions(final String queryStr,
      final String[] projection, Context context) {
    // Blank input gives null. The language comes from the context rather than the URI.
    if (TextHelper.isBlank((CharSequence) queryStr)) {
      return null;
    }

    Language langCode = Language.fromContext(context);
    SearchConfig searchConfig = SearchConfig.forLang(
        langCode);
    SearchQuery query = new SearchQuery(
        queryStr, true, searchConfig, langCode);
    ResultStream<?, ?> result;
    try {
      result = runQuery(query);
    } catch (Exception e) {
      handleQueryError(e, queryStr, false, context);
      return null;
    }
    if (result == null) {
      return null;
    }
    try {
      // Any results become suggestion rows; the finally below closes the stream on both paths.
      if (result.size() != 0) {
        return cursorFromResult(result);
      }
      MatrixCursor matrixCursor = new MatrixCursor(SUGGEST_COLUMNS);

      // With no results, a query without Chinese characters and shorter than 3 characters gets one
      // hint row. For example "ni" shows the "type some more" string over "ni...". Longer or
      // Chinese queries get an empty cursor.
      if (!ChineseText.containsHanzi((CharSequence) queryStr)) {
        if (queryStr.length() < 3) {
          matrixCursor.addRow(new Object[] {
              // "_id"
              0,
              // "primary text"
              context.getString(R.string.type_some_more),
              // "secondary text"
              queryStr + "...",
              // "intent data"
              null });
        }
      }
      return matrixCursor;
    } finally {
      result.close();
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    if (uri == null) {
      return null;
    }
    // Filtering is carried in the URI path and parameters, so any selection or selectionArgs is
    // rejected with an exception instead of being ignored.
    if (!TextUtils.isEmpty(selection)) {
      throw new IllegalArgumentException("selection not allowed for " + uri);
    }
    if ((selectionArgs != null) && (selectionArgs.length != 0)) {
      throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
    }

    long startTime = SystemClock.uptimeMillis();
    try {
      // Disable the unbinding runnable
      AppUtils.getMainHandler().removeCallbacks(unbindRunnable);
      // Projection and sortOrder pass through; only the tag queries use sortOrder.
      return queryUri(uri, projection, selection, selectionArgs, sortOrder);
    } catch (Throwable e) {
      // Rethrows after reporting, so the null return below is only reached through
      // handleQueryError's non-throwing paths.
      handleQueryError(e, uri.toString(), true, getContext());
    } finally {
      // Schedule unbinding again after a minute without queries
      AppUtils.getMainHandler().postDelayed(unbindRunnable, 60000L);
      // Timing is only logged when the debug preference is on.
      if (AppPreferences.get(getContext()).isDebugEnabled()) {
        AppLog.debug(TAG, "query took: " + (SystemClock.uptimeMillis() - startTime)
            + "ms");
      }
    }
    return null;
  }

  private Cursor queryUri(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    // Every branch below needs a matched URI and a live app context; both failures return null
    // rather than throwing.
    int uriType = uriMatcher.match(uri);
    if (uriType == UriMatcher.NO_MATCH) {
      AppLog.warn(TAG, "no match for uri: " + uri);
      return null;
    }
    if (!ensureAppContext()) {
      AnalyticsFacade.reportProblem(AnalyticsFacade.LogCategory.SYSTEM,
          "providerEnsureAppContextFailed", null, getContext());
      return null;
    }

    LangContext langContext;
    Language langCode;
    switch (uriType) {
    case SUGGESTIONS_QUERY_CODE:
      // A suggestion URI without a trailing query segment yields null; otherwise the last segment,
      // lowercased, is the query text.
      if (uri.getPathSegments().size() <= 1) {
        return null;
      }
      String queryStr = uri.getLastPathSegment().toLowerCase(Locale.US);
      return querySuggestions(queryStr, projection, getContext());
    case LEGACY_STARRED_WORDS_QUERY_CODE:
      // No break: legacy starred-list URIs fall through and are handled exactly like user-tag
      // URIs.
      AppLog.info(TAG, "handling legacy dictroid starred list uri: " + uri);
    case TAG_QUERY_CODE:
      TagQuery tagQuery = UriParams.parseTagQuery(uri);
      if (tagQuery == null) {
        return null;
      }
      Cursor cursor = queryTagCursor(tagQuery, sortOrder);
      if (cursor != null) {
        // The notification URI is the owner's user-tag URI, so observers notified of user-tag
        // changes also refresh this cursor.
        Uri userTagUri = tagQuery.getTag().getOwner().getUriFactory()
            .createUri(TagType.USER, null);
        cursor.setNotificationUri(getContext().getContentResolver(),
            UriBuilder.resolveUri(userTagUri, getContext()));
      }
      return cursor;
    case LIST_QUERY_CODE:
      // No break: legacy static-list URIs fall through to the core-tag handling, which sets no
      // notification URI.
      AppLog.info(TAG, "handling legacy dictroid static list uri: " + uri);
    case CORE_TAG_QUERY_CODE:
      tagQuery = UriParams.parseTagQuery(uri);
      if (tagQuery == null) {
        AppLog.debug(TAG, "Unable to read tagQuery for uri: " + uri);
        return null;
      }
      return queryTagCursor(tagQuery, sortOrder);
    case WORD_QUERY_CODE:
      // Path segment 1 is the language, as in "dictroid/<lang>/word/<keys>".
      String langCodeStr = uri.getPathSegments().get(1);
      langCode = parseLangCode(langCodeStr);
      if (langCode == null) {
        AppLog.warn(TAG,
            "Unable to get langCode for langCodeStr: " + langCodeStr);
        return null;
      }

      queryStr = uri.getLastPathSegment().toLowerCase(Locale.US);
      if (queryStr == null) {
        AppLog.warn(TAG, "Unable to get keysStr for uri: " + uri);
        return null;
      }

      langContext = getLangContext(langCode);
      if (langContext == null) {
        return null;
      }

      // Parses the lowercased keys into a word; the lookup returns the word it matched together
      // with its definition, and that word replaces the parsed one.
      Word word = WordUtils.fromKeys(TextHelper.parseKeys(queryStr),
          langContext.getWordConfig());
      WordDefinition pair = new WordLookup(
          word, langContext).lookup();
      word = pair.getWord();
      String definition = pair.getDefinition(false);

      MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id",
          "key1", "key2", "key3", "value" });
      // One row: key1, key2, the tag element as a key string in key3, and the definition.
      matrixCursor
          .addRow(new Object[] { 1, word.getKey1(), word.getKey2(),
              TagFormatter.toKeyString((TagElement) word.getTagElement()),
              definition });

      return matrixCursor;
    case DICT_QUERY_CODE:
      langCode = parseLangCode(uri.getPathSegments().get(1));
      if (langCode == null) {
        return null;
      }

      langContext = getLangContext(langCode);
      if (langContext == null) {
        return null;
      }
      // Needs a non-blank "search" parameter; a missing language or context returns null first.
      queryStr = UriParams.getParam(uri, "search");
      if (TextHelper.isBlank((CharSequence) queryStr)) {
        return null;
      }

      List<Pair<DictWord, String>> pairs = langContext
          .search(queryStr, (SearchCallback) null);

      matrixCursor =  new MatrixCursor(
          new String[] { "_id", "key1", "key2", "key3", "value" });
      if (pairs != null) {
        int i = 0;
        for (Pair<DictWord, String> searchResultPair : pairs) {
          word = WordUtils.fromRef((WordRef) searchResultPair.first);
          definition = searchResultPair.second;
          // Row ids are 1-based because of the pre-increment; a null result list gives an empty
          // cursor.
          matrixCursor.addRow(new Object[] { ++i, word.getKey1(),
              word.getKey2(), TagFormatter.toKeyString((TagElement) word.getTagElement()),
              definition });
        }
      }

      return matrixCursor;
    case SEARCH_QUERY_CODE:
      langCodeStr = uri.getPathSegments().get(1);
      langCode = parseLangCode(langCodeStr);
      if (langCode == null) {
        AppLog.warn(TAG,
            "Unable to get langCode for langCodeStr: " + langCodeStr);
        return null;
      }
      langContext = getLangContext(langCode);
      if (langContext == null) {
        return null;
      }

      // Reads the "text" parameter and finds the word at its start; when nothing is found the
      // cursor is returned empty rather than null.
      String text = UriParams.getParam(uri, "text");
      if (TextHelper.isBlank((CharSequence) text)) {
        AppLog.warn(TAG, "Unable to get text for uri: " + uri);
        return null;
      }
      Pair topWordDefinitionPair = langContext
          .findAtStart(text, null);

      matrixCursor = new MatrixCursor(new String[] { "_id",
          "key1", "key2", "key3", "value", "starred_id"});

      if (topWordDefinitionPair == null) {
        // no words
        AppLog.warn(TAG, "Unable to get word/definition pair for start of textStr: " + text);
        return matrixCursor;
      }
      word = WordUtils.fromRef(
          (WordRef) topWordDefinitionPair.first);
      definition = (String) topWordDefinitionPair.second;

      String includeStarredColumnParam = UriParams.getParam(uri, "includeStarredColumn");
      // Defaults to true when the parameter is absent or blank. Otherwise parseBoolean gives true
      // only for "true" in any case, so "yes" or "1" turn the column off.
      boolean includeStarredColumn = true;
      if (!TextHelper.isBlank((CharSequence) includeStarredColumnParam)) {
        try {
          includeStarredColumn = Boolean.parseBoolean(includeStarredColumnParam);
        } catch (Exception e) {
          AppLog.error(TAG, "Unable to parse includeStarredColumn: " + includeStarredColumnParam);
        }
      }
      Long starredId = null;
      if (includeStarredColumn) {
        starredId = langContext
            .getStarredWordManager().getStarredId(word);
        // A negative id means the word is not starred, and it becomes a null starred_id value.
        if (starredId < 0) {
          starredId = null;
        }
      }
      matrixCursor.addRow(new Object[] { 1, word.getKey1(),
          word.getKey2(), TagFormatter.toKeyString((TagElement) word.getTagElement()),
          definition, starredId});

      return matrixCursor;
    default:
      throw new IllegalArgumentException("Unknown URL id for: " + uri);
    }
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    // Rows are changed only through insert and delete; update always throws.
    throw new UnsupportedOperationException();
  }

  /**
   * Whether automatic unbinding of the provider is disabled (debug setting).
   */
  public static boolean isUnbindingPrevented(Context context) {
    // Stored under "preventProviderUnbinding", default false; unbindRunnable reads it each time it
    // fires.
    SharedPreferences prefs = PrefsUtils.getPrefs(context);
    return prefs.getBoolean("preventProviderUnbinding", false);
  }

  public static void setUnbindingPrevented(final boolean newVal,
      final Context context) {
    SharedPreferences prefs = PrefsUtils.getPrefs(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("preventProviderUnbinding", newVal);
    // commit writes synchronously, so the new value is on disk before this returns.
    editor.commit();
  }

  /**
   * Posted 60 seconds after each query or insert and cancelled when the next one starts, so it
   * fires only after a full idle minute. When prevented it simply returns; the next query reposts
   * it.
   */
  private final Runnable unbindRunnable = new Runnable() {
    @Override
    public void run() {
      if (isUnbindingPrevented(getContext())) {
        AppLog.warn(TAG, "Preventing provider from auto-unbinding: see debug settings");
        return;
      }
      AppLog.info(TAG, "Been a while since last query so unbinding...");
      unbindAll();
      AppUtils.getMainHandler().removeCallbacks(unbindRunnable);
    }
  };

  private Cursor queryTagCursor(TagQuery tagQuery,
      String sortOrder) {
    // Takes its own short-lived lease rather than the cached one and releases it in the finally
    // block once the cursor is built.
    final AppContext.DictionaryLease<?, Word> lease = AppContext.requestLangContext(tagQuery
        .getLangCode(), 10000L, getContext());
    if (lease == null) {
      return null;
    }
    try {
      LangContext langContext = (LangContext) lease
          .get();
      Cursor cursor;
      // User tags query the starred word manager by tag id with the query's selection and limit;
      // other tag types go to the core vocabulary manager, and a missing manager yields null.
      if (tagQuery.getType() == TagType.USER) {
        cursor = langContext
            .getStarredWordManager().query(tagQuery.getTag().getId(), false,
                sortOrder, tagQuery.getSelection(), tagQuery.getLimit());
      } else {
        CoreVocabManager coreVocabManager = langContext
            .getCoreVocabManager();
        if (coreVocabManager == null) {
          AppLog.debug(TAG, "coreVocabManager null");
          return null;
        }
        cursor = coreVocabManager.query(tagQuery,
            sortOrder);
      }
      return cursor;
    } finally {
      lease.release();
    }
  }

  public static Pair<Word, String> queryWordListPair(Uri uri,
      Matcher<Word> wordFilter, Context context) throws Exception {
    // Goes through the content resolver with the resolved URI, so the query passes through query()
    // above like any external request.
    Uri wordListUri = UriBuilder.resolveUri(uri, context);
    Cursor cursor = context.getContentResolver().query(wordListUri,
        null, null, null, null);
    // A null cursor reports the list as unavailable and an empty one as empty, and the empty
    // cursor is closed before throwing.
    if (cursor == null) {
      throw new Exception(
          context.getString(R.string.word_list_unavailable));
    }
    if (cursor.getCount() == 0) {
      cursor.close();
      throw new Exception(context.getString(R.string.word_list_empty));
    }
    try {
      // May return null when no row passes the filter, because findFirstValidRow returns null
      // instead of throwing; any exception is reported as the list being unavailable.
      return findFirstValidRow(cursor, wordFilter, context);
    } catch (Exception e) {
      AppLog.info(TAG, "Unable to fetch word list data", e);
      throw new Exception(
          context.getString(R.string.word_list_unavailable));
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  public static Pair<Word, String> findFirstValidRow(
      Cursor cursor, Matcher<Word> wordFilter, Context ctx) {
    // Columns are found by name; getColumnIndex gives -1 for any that is missing.
    int key1ColIdx = cursor.getColumnIndex("key1");
    int key2ColIdx = cursor.getColumnIndex("key2");
    int key3ColIdx = cursor.getColumnIndex("key3");
    int speechColIdx = cursor.getColumnIndex("value");

    Language langCode = Language.fromContext(ctx);
    if (langCode == null) {
      return null;
    }
    LangContext langContext;
    AppContext.DictionaryLease<?, Word> lease = null;
    try {
      lease = AppContext.requestLangContext(langCode, 10000L,
          ctx);
      if (lease == null) {
        return null;
      }
      langContext = (LangContext) lease.get();
      // Rows are visited in random order, so repeated calls can return different matching words;
      // the first row the filter accepts wins, paired with its "value" text.
      Integer[] indices = shuffledIndices(cursor.getCount());
      Pair rowStuff;
      for (int i = 0; i < indices.length; i++) {
        int index = indices[i];
        cursor.moveToPosition(index);
        rowStuff = langContext.readRow(cursor, key1ColIdx,
            key2ColIdx, key3ColIdx, speechColIdx);
        Word tempWord = (Word) rowStuff.first;
        if (wordFilter.matches(tempWord)) {
          return Pair.create(tempWord, (String) rowStuff.second);
        }
      }
      AppLog.info(TAG, "none of the rows are valid");
      // Null when no row matches, the language or lease is unavailable, or reading a row throws;
      // the lease is released on every path.
      return null;
    } catch (Exception e) {
      AppLog.info(TAG,
          "unable to move to first valid row: " + e.getMessage(), e);
      return null;
    } finally {
      if (lease != null) {
        lease.release();
      }
    }
  }

  /**
   * Returns a random permutation of 0..count-1; for example count 3 could give [2, 0, 1], and
   * count 0 gives an empty array. Arrays.asList is backed by the array, so the shuffle reorders
   * the array's contents before toArray copies them out.
   */
  private static Integer[] shuffledIndices(int count) {
    Integer[] indices = new Integer[count];
    for (int i = 0; i < count; i++) {
      indices[i] = i;
    }
    List<Integer> indicesList = Arrays.asList(indices);
    Collections.shuffle(indicesList);
    Integer[] shuffledIndexArray = indicesList.toArray(new Integer[count]);
    return shuffledIndexArray;
  }
}
