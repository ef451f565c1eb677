/*
 * Lets other apps read dictionary entries through three kinds of URI: paths on a fixed authority,
 * search suggestions, and dictroidquery URIs on the package authority. Every route builds a query
 * and hands it to openForQuery. On first use, openForQuery starts a background load of the app
 * session and waits for it, then searches and loads the results under a two-second deadline.
 * toCursor turns the loaded entries into rows of the four suggestion columns and closes the
 * sequence. onCreate must succeed first, because it sets the URI matcher, hanzi lookup index and
 * romanizer that later queries use; insert, delete and update always throw.
 */
package com.lannora.dictroid.subject.zh;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.lannora.dictroid.dict.DictException;
import com.lannora.dictroid.dict.Dictionary;
import com.lannora.dictroid.dict.DictUris;
import com.lannora.dictroid.entry.DictEntry;
import com.lannora.dictroid.entry.DictionaryEntry;
import com.lannora.dictroid.entry.EntryFormatter;
import com.lannora.dictroid.framework.AppRegistry;
import com.lannora.dictroid.framework.AsyncRunner;
import com.lannora.dictroid.framework.Session;
import com.lannora.dictroid.framework.SessionContext;
import com.lannora.dictroid.lang.HanziConfigurator;
import com.lannora.dictroid.lang.Language;
import com.lannora.dictroid.lang.PinyinIndex;
import com.lannora.dictroid.lang.Romanizer;
import com.lannora.dictroid.lang.RomanizerFactory;
import com.lannora.dictroid.lang.StringChecks;
import com.lannora.dictroid.query.ContextErrorDetail;
import com.lannora.dictroid.query.ErrorDetail;
import com.lannora.dictroid.query.QueryMode;
import search.SearchQuery;
import com.lannora.dictroid.search.QueryResult;
import com.lannora.dictroid.stream.EntrySequence;
import com.lannora.dictroid.subject.SubjectFactory;
import com.lannora.dictroid.subject.zh.entry.ZhEntry;
import com.lannora.dictroid.subject.zh.entry.ZhEntryContent;
import com.lannora.dictroid.util.ActivityUtils;
import com.lannora.dictroid.util.CollectionUtil;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.QueryUriParser;
import com.lannora.dictroid.util.SubjectLanguage;
import com.lannora.hanping.app.lite.R;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Content provider that lets other apps search the dictionary, both through
 * search suggestions and through direct entry queries.
 */
public class DictroidContentProvider extends ContentProvider {
  static final String logTag = DictroidContentProvider.class.getSimpleName();

  /* columns of the suggestion cursor */
  private static final String[] suggestColumns = new String[]{BaseColumns._ID,
          SearchManager.SUGGEST_COLUMN_TEXT_1,
          SearchManager.SUGGEST_COLUMN_TEXT_2,
          SearchManager.SUGGEST_COLUMN_INTENT_DATA
      };

  /**
   * Volatile so that the unsynchronized null checks in openForQuery see a value written by another
   * thread.
   */
  volatile SessionContext appSession;

  Session subjectSession;

  /**
   * Lock on which queries wait until the subject has been loaded.
   */
  final Object subjectLock = new Object();

  private UriMatcher uriMatcher;

  private PinyinIndex lookupIndex;

  private Romanizer romanizer;

  @Override
  public boolean onCreate() {
    // Any failure while building the matcher, index or romanizer is reported and makes onCreate
    // return false.
    try {
      Context context = getContext();
      uriMatcher = buildUriMatcher(context);
      AppPreferences settings = AppRegistry.from(context).preferenceStore;
      lookupIndex = HanziConfigurator.create(settings).build();
      romanizer = RomanizerFactory.create(settings).build();
    } catch (Exception e) {
      ErrorReporter.reportError("providerOnCreateError", e, null, getContext());
      return false;
    }
    return true;
  }

  private EntrySequence openForQuery(ErrorDetail query) {
    if (query == null) return null;
    // Double-checked start: the outer test skips locking once a session exists, and the inner test
    // under this lock lets only one caller start a load task.
    if (appSession == null) {
      synchronized (this) {
        if (appSession == null) {
          // The one-element array lets the load task hand back an error message, which is checked
          // after the wait.
          CharSequence[] error = new CharSequence[1];
          AsyncRunner.execute(new SubjectLoadTask(this, error), CollectionUtil.getExecutor(getContext()));
          synchronized (subjectLock) {
            // Testing again while holding subjectLock skips the wait when the session is already
            // set; wait releases the lock while it blocks.
            if (appSession == null) {
              try {
                Log.i(logTag, "Waiting for subject...");
                /* wait up to 10 seconds for the subject */
                subjectLock.wait(10000L);
                Log.i(logTag, "...finished waiting for app session");
              } catch (InterruptedException e) {
                /* ignore */
              }
            }
            // The error slot is checked even when the wait ended normally, so a reported load
            // failure becomes a RuntimeException.
            if (error[0] != null) {
              throw new RuntimeException(String.valueOf(error[0]));
            }
          }
        }
      }
    }
    // Reached after a timeout or an interrupt left the session unset.
    if (appSession == null) {
      throw new IllegalStateException("Unable to create target lang context");
    }
    QueryResult queryResult = appSession.getQuerySession().search(query);
    if (queryResult == null) return null;
    EntrySequence result = appSession.openSequence(queryResult);
    if (result == null) return null;
    // The deadline is two seconds from now and is given, together with the sequence, to the cancel
    // signal that loadAll checks.
    final long timeoutMs = System.currentTimeMillis() + 2000L;
    DeadlineCancelSignal cancelSignal = new DeadlineCancelSignal(this, new AtomicBoolean(true), timeoutMs, result);
    try {
      boolean complete = result.loadAll(cancelSignal);
      // An incomplete load that still reports isLoaded is returned. Only a sequence that is both
      // incomplete and unloaded is closed and turned into null.
      if (!complete && !result.isLoaded()) {
        result.close();
        return null;
      }
      return result;
    } catch (Exception e) {
      Log.e(logTag, "stream run exception: " + e.getMessage(),
              e);
      result.close();
      return null;
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {
    /*
     * Use the UriMatcher to see what kind of query we have
     */
    final Cursor result;
    /* authority answered by path-based queries */
    final String dictPath = "com.lannora.dictroid.provider.zh.dictionaryprovider.pro";
    // The fixed authority goes straight to queryByPath and skips both the matcher and the
    // selection and sortOrder checks.
    if (dictPath.equals(uri.getAuthority())) {
      result = queryByPath(uri);
    } else {
      // For matched authorities, selection, selectionArgs and sortOrder must be empty. The
      // projection is not applied, and the columns are always suggestColumns.
      if (!TextUtils.isEmpty(selection))
        throw new IllegalArgumentException("selection not allowed for " + uri);
      if (selectionArgs != null && selectionArgs.length != 0)
        throw new IllegalArgumentException("selectionArgs not allowed for "
                + uri);
      if (!TextUtils.isEmpty(sortOrder))
        throw new IllegalArgumentException("sortOrder not allowed for " + uri);
      switch (uriMatcher.match(uri)) {
        case SEARCH_SUGGEST:
          // A bare suggestion URI with no query segment returns null. For example, a last segment
          // "NiHao" is searched as "nihao".
          if (uri.getPathSegments().size() > 1) {
            try {
              result = querySuggestions(uri.getLastPathSegment().toLowerCase(),
                      projection, getContext());
            } catch (Throwable t) {
              Dictionary dict = null;
              // A DictException is replaced by its cause in the report, with the dictionary's info
              // attached. A RuntimeException is rethrown as is, and anything else is wrapped in
              // IllegalStateException.
              if (t instanceof DictException) {
                dict = ((DictException) t).dictionary;
                t = t.getCause();
              }
              ErrorReporter.reportFatal("contentProviderQueryError", t,
                      dict == null ? null : Collections
                              .singletonMap("dict", String.valueOf(dict.getDictInfo())),
                      getContext());
              if (t instanceof RuntimeException)
                throw (RuntimeException) t;
              throw new IllegalStateException(t);
            }
          } else {
            result = null;
          }
          break;
        case INTERNAL_QUERY:
          result = queryByUri(uri);
          break;
        default:
          throw new IllegalArgumentException("Unknown URL " + uri);
      }
    }
    return result;
  }

  private Cursor queryByPath(Uri uri) {
    final Cursor result;
    List pathSegments = uri.getPathSegments();
    // The second path segment is the query text and is searched as Chinese. For example, "/x/你好"
    // searches "你好". Fewer than two segments give null.
    if (pathSegments.size() < 2) {
      result = null;
    } else {
      String queryText = (String) pathSegments.get(1);
      EntrySequence dictionaryCursor = openForQuery(new ContextErrorDetail(queryText,
              Language.ZH, SubjectLanguage.ZH));
      result = toCursor(dictionaryCursor);
    }
    return result;
  }

  /**
   * @return a {@link UriMatcher} for search suggestion and dictroidquery URIs
   * of this package's authority
   */
  private UriMatcher buildUriMatcher(Context context) {
    final String authority = context.getPackageName();
    UriMatcher builder = new UriMatcher(UriMatcher.NO_MATCH);
    builder.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY,
            SEARCH_SUGGEST);
    builder.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
            SEARCH_SUGGEST);
    // The single wildcard matches exactly one segment after dictroidquery.
    builder.addURI(authority, "dictroidquery/*", INTERNAL_QUERY);
    return builder;
  }

  /**
   * Handles search suggestions queries.
   */
  private Cursor querySuggestions(String selectionArg,
                                  String[] projection, Context context) {
    // Blank input returns null before any session load is started.
    if (selectionArg == null || "".equals(selectionArg.trim())) {
      return null;
    }
    SearchQuery query = new SearchQuery(SubjectLanguage.ZH, QueryMode.DEFAULT, null,
            selectionArg.trim());
    EntrySequence sequence = openForQuery(query);
    if (sequence == null) return null;
    try {
      if (sequence.size() != 0) {
        return toCursor(sequence);
      } else {
        MatrixCursor result = new MatrixCursor(suggestColumns);
        /* short input without hanzi gets a hint to type more */
        if (StringChecks.isHanziOnly(selectionArg) || selectionArg.length() >= 3)
          return result;
        result.addRow(new Object[]{0, context.getString(R.string.type_some_more), selectionArg + "...", null});
        return result;
      }
    } finally {
      // The sequence is closed whether or not rows were produced.
      sequence.close();
    }
  }

  /**
   * A null sequence gives null. Any entry that is not a ZhEntry makes the whole result null
   * instead of a partial cursor. The row id is the entry's position, and the sequence is closed in
   * every case.
   */
  private MatrixCursor toCursor(EntrySequence sequence) {
    if (sequence == null) return null;
    try {
      MatrixCursor result = new MatrixCursor(suggestColumns);
      for (int i = 0; i < sequence.size(); i++) {
        DictEntry entry = sequence.get(i);
        if (!(entry instanceof ZhEntry)) {
          return null;
        }
        ZhEntry zhEntry = (ZhEntry) entry;
        ZhEntryContent zhContent = (ZhEntryContent) zhEntry.getContent();
        EntryFormatter formatter = SubjectFactory
                .formatterFor(zhEntry);
        String head = zhContent.getHeadword(lookupIndex, false);
        String pron = zhContent.getPronunciation(romanizer);
        String lbl = head + " " + pron;
        // Entries that are not DictionaryEntry get null in the intent data column.
        Uri externalUri = entry instanceof DictionaryEntry ? ActivityUtils
                .buildEntryUri(DictUris.baseUriFor(entry),
                        ((DictionaryEntry) entry).getEntryId()) : null;
        result.addRow(new Object[]{i, lbl,
                formatter.format(zhEntry), externalUri == null ? null : externalUri.toString()});
      }
      return result;
    } finally {
      sequence.close();
    }
  }

  @Override
  public String getType(Uri uri) {
    // Uses the same matcher codes as query, so any URI the matcher does not know throws here too.
    switch (uriMatcher.match(uri)) {
      case SEARCH_SUGGEST:
        return SearchManager.SUGGEST_MIME_TYPE;
      case INTERNAL_QUERY:
        return "vnd.android.cursor.dir/vnd.lannora.dictroid.zh";
      default:
        throw new IllegalArgumentException("Unknown URL " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
                    String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  private EntrySequence openForUri(Uri query) {
    ErrorDetail apiQuery = QueryUriParser.parse(query);
    // When the parser returns null, no search runs, and toCursor turns that null into a null
    // cursor.
    return (apiQuery == null) ? null : openForQuery(apiQuery);
  }

  private Cursor queryByUri(Uri query) {
    return toCursor(openForUri(query));
  }

  /**
   * Matcher codes, distinct from UriMatcher.NO_MATCH, which is -1.
   */
  private static final int SEARCH_SUGGEST = 0;

  private static final int INTERNAL_QUERY = 1;
}
