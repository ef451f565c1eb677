/*
 * Turns a details URI into a factory that, once handle is called with an AppContext, builds an
 * entry stream and gives the DetailsActivity a DetailsStreamNavigator over it. create picks the
 * factory from the URI's path kind: query-style paths get a QueryFactory, dictionary entry-id URIs
 * a DictEntryFactory, and word-entry URIs a WordEntryFactory. createFromStream instead reuses the
 * stream parked in DetailsActivity.pendingContext when its path matches. The StreamFactory
 * subclasses supply only createStream, and their shared handle turns failures, empty results and
 * still-running streams into activity callbacks. Callers obtain a factory from a create method and
 * then call handle, and onContextReady goes into the navigator or is run directly on some failure
 * paths.
 */
package com.lannora.dictroid.ui;

import com.lannora.dictroid.R;
import android.database.DataSetObserver;
import android.net.Uri;
import android.util.Pair;

import app.analytics.AnalyticsFacade;
import app.dict.DictSession;
import app.dict.entry.Entry;
import app.dict.entry.Item;
import app.core.DictionarySource;
import app.search.AnkiCollection;
import app.stream.ConstantEntryStream;
import app.stream.EntryStream;
import app.stream.PausableStream;
import app.stream.SingleEntryStream;
import app.tags.BaseUserWords;
import app.tags.UserWordStore;

import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.Callback;
import com.lannora.dictroid.query.QueryException;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.DictionaryUris;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UriBuilder;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import search.QueryPlan;
import search.BaseQuery;

/**
 * The constructor is private, so the only subclasses are the nested factories below.
 */
abstract class DetailsContextFactory {

    private static final String LOG_TAG = DetailsContextFactory.class
            .getSimpleName();

    /**
     * Receives onContextReady and onContextFailure from every factory, is finished on empty
     * results, and supplies the string resources.
     */
    protected final DetailsActivity activity;

    /**
     * Returns null when the URI is not an entry-id URI. The first element of the pair is the URI
     * later used to find the dictionary session, and the second is the entry id.
     */
    private static DictEntryFactory createFromIdUri(Uri uri,
            DetailsActivity activity) {
        final Pair<Uri, Long> idInfo = DictionaryUris.parseEntryIdUri(uri);
        if (idInfo == null) {
            return null;
        }
        return new DictEntryFactory(idInfo.first, idInfo.second, activity);
    }

    /**
     * Returns null for a null URI, a URI with fewer than two path segments, an unknown path kind,
     * or a query that does not parse.
     */
    static DetailsContextFactory create(Uri uri,
            DetailsActivity activity) {
        if (uri == null) {
            return null;
        }
        List<String> uriPathSegs = uri.getPathSegments();
        if (uriPathSegs == null || uriPathSegs.size() < 2) {
            return null;
        }
        final UriBuilder.UriPath uriPath = UriBuilder.UriPath.fromUri(uri);
        if (uriPath == null) {
            return null;
        }
        final BaseQuery query;
        switch (uriPath) {
        case APP:
            query = DictionaryUris.parseQueryUri(uri);
            break;
        // A dictionary URI is tried first as a word or search; only when that gives no query is it
        // read as an entry-id URI.
        case DICT:
            query = DictionaryUris.parseWordOrSearchUri(uri);
            if (query == null) {
                return createFromIdUri(uri, activity);
            }
            break;
        case LIST:
        case TAG:
            query = parseQuery(uri);
            break;
        case WORD:
            query = DictionaryUris.parseWordUri(uri);
            break;
        // No query is parsed here; the lookup waits until WordEntryFactory.createStream runs.
        case WORDENTRY:
            return new WordEntryFactory(uri, activity);
        default:
            query = null;
        }
        if (query != null) {
            return new QueryFactory(query, activity);
        }
        return null;
    }

    /**
     * Returns null unless a stream is pending and its path equals the URI's path once any integer
     * fragment is removed.
     */
    static DetailsContextFactory createFromStream(Uri uri,
            DetailsActivity activity) {
        if (uri == null) {
            return null;
        }
        final EntryStream stream = DetailsActivity.pendingContext;
        if (stream == null) {
            return null;
        }
        final Pair<Uri, Integer> idInfo = splitEntryId(uri);
        final Uri entryUri = idInfo.first;
        final Uri streamUri = stream.getUri();
        // Only paths are compared, so a difference in the query part or the fragment still
        // matches.
        if (streamUri == null
                || !AppUtils.equalsNullSafe(entryUri.getPath(),
                        streamUri.getPath())) {
            FileLog.debug(LOG_TAG,
                    "streamUri not in cache, so we cannot get the existing stream: "
                            + uri + " (" + stream.getUri() + ")");
            return null;
        }
        // A missing or non-integer fragment arrives as -1 and is clamped to 0, so navigation
        // starts at the first entry.
        int index = idInfo.second;
        if (index < 0) {
            index = 0;
        }
        // The pending stream is cleared only when it is taken, so one stream goes to at most one
        // factory; on a mismatch it stays pending.
        DetailsActivity.pendingContext = null;
        return new CachedStreamFactory(stream, index, activity);
    }

    private static BaseQuery parseQuery(Uri uri) {
        return DictionaryUris.parseTagUri(uri);
    }

    /**
     * Splits an integer fragment off the URI; the index is -1 if there is
     * no integer fragment.
     */
    private static Pair<Uri, Integer> splitEntryId(Uri uri) {
        if (uri == null) {
            throw new NullPointerException("uri null");
        }
        int index = -1;
        final String indexStr = uri.getFragment();
        if (indexStr != null) {
            try {
                index = Integer.parseInt(indexStr);
                // Cuts at the last '#'. For example, a URI ending in "#12" gives index 12 and the
                // same URI without "#12".
                final String uriStr = uri.toString();
                final int hashIndex = uriStr.lastIndexOf('#');
                if (hashIndex >= 0) {
                    uri = Uri.parse(uriStr.substring(0, hashIndex));
                }
            } catch (NumberFormatException e) {
                FileLog.warning(LOG_TAG,
                        "Non-integer fragment for entry id: "
                                + uri);
                // parseInt fails before the URI is rebuilt, so a non-integer fragment leaves the
                // URI unchanged, fragment included.
                index = -1;
            }
        }
        return Pair.create(uri, index);
    }

    private DetailsContextFactory(
            DetailsActivity activity) {
        this.activity = activity;
    }

    /**
     * Each implementation either passes onContextReady into a navigator, runs it, or reports a
     * failure to the activity.
     */
    abstract void handle(AppContext appContext,
            Callback onContextReady);

    /**
     * Wraps a stream that already exists and opens the navigator at a stored index, passing false
     * where StreamFactory passes true.
     */
    private static class CachedStreamFactory extends DetailsContextFactory {

        private final EntryStream stream;

        private final int index;

        private void reportError(Exception e, UserWordStore wordStore) {
            DialogHelper.showDatabaseErrorDialog(activity, e,
                    wordStore.getFile());
        }

        @Override
        public void handle(AppContext appContext,
                Callback onContextReady) {
            // Every language's note store is checked first. If any store is present but
            // unavailable, an error dialog is posted and no navigator is created.
            for (final AnkiCollection langContext : appContext.getLangContexts()) {
                final UserWordStore wordStore = langContext.getNotes();
                if (wordStore != null && !wordStore.isAvailable(true)) {
                    final Exception exception = BaseUserWords
                            .createException();
                    // Posted to the main handler so the dialog is shown from the main thread.
                    AppUtils.getMainHandler().post(
                            () -> this.reportError(exception, wordStore));
                    return;
                }
            }

            final DetailsStreamNavigator context = DetailsStreamNavigator.create(
                    activity, stream, index, false, onContextReady);
            activity.onContextReady(context);
        }

        private CachedStreamFactory(
                EntryStream stream, int index,
                DetailsActivity activity) {
            super(activity);
            this.stream = stream;
            this.index = index;
        }

    }

    /**
     * Shows one dictionary entry, found by its id, in the session that owns the URI.
     */
    private static class DictEntryFactory extends StreamFactory {

        /**
         * Set by createStream and left null when no language's dictionary manager knows the URI.
         */
        private DictSession dictionary;

        /**
         * The entry is not fetched here; createEntry asks the session for it when the stream needs
         * it.
         */
        private static SingleEntryStream createEntryStream(
                final DictSession dictionary,
                final long entryId) {
            final Uri entryUri = dictionary.getInfo().buildEntryUri(entryId);
            return new SingleEntryStream(entryUri, dictionary.getLangContext()) {
                @Override
                protected Entry createEntry() {
                    return dictionary.getEntry(entryId);
                }
            };
        }

        private final Uri uri;

        private final long entryId;

        @Override
        public EntryStream createStream(AppContext appContext) {
            // The session is looked up in the dictionaries of each language.
            for (AnkiCollection langContext : appContext.getLangContexts()) {
                this.dictionary = langContext.getDictManager().getSessionForUri(uri);
                // The first language whose dictionary manager returns a session wins.
                if (this.dictionary != null) break;
            }
            // A null stream makes StreamFactory.handle show the no-matches toast and finish the
            // activity.
            if (this.dictionary == null) {
                return null;
            }
            return createEntryStream(dictionary, entryId);
        }

        private DictEntryFactory(Uri uri, long entryId,
                DetailsActivity activity) {
            super(activity);
            this.uri = uri;
            this.entryId = entryId;
        }

    }

    /**
     * Resolves a word-entry URI directly to an item and shows it as a fixed one-item stream.
     */
    private static class WordEntryFactory extends StreamFactory {

        @Override
        public EntryStream createStream(AppContext appContext) {
            // The language comes from the URI, and its context must also be a DictionarySource, or
            // no stream is returned.
            Language lang = Language.fromUri(uri);
            AnkiCollection langContext = appContext.findLangContext(lang);
            if (!(langContext instanceof DictionarySource)) {
                return null;
            }
            Item item = ((DictionarySource) langContext).lookupUri(uri);
            // A child item is replaced by its root, so the whole entry is shown.
            if (item.getParent() != null) {
                item = item.getRoot();
            }
            return new ConstantEntryStream(item);
        }

        private final Uri uri;

        private WordEntryFactory(Uri uri, DetailsActivity activity) {
            super(activity);
            this.uri = uri;
        }

    }

    /**
     * Runs a parsed query through a query plan and an executor from the AppContext.
     */
    private static class QueryFactory extends StreamFactory {

        private BaseQuery query = null;

        @Override
        public EntryStream createStream(AppContext appContext) {
            // A null plan becomes an exception rather than a null stream, so it takes a different
            // path in handle from "no matches".
            final QueryPlan queryPlan = appContext.createQueryPlan(query);
            if (queryPlan == null) {
                throw new QueryException(
                        "Could not get results (null query plan)", query);
            }
            final EntryStream entryStream = appContext
                    .createQueryExecutor(queryPlan);
            FileLog.info(LOG_TAG, "handleIntent: query: " + query);
            return entryStream;
        }

        private QueryFactory(BaseQuery query,
                DetailsActivity activity) {
            super(activity);
            this.query = query;
        }

    }

    /**
     * A non-static inner class, because it reads its message from the enclosing factory's
     * activity.
     */
    class NoMatchesException extends Exception {
        private NoMatchesException() {
            super(DetailsContextFactory.this.activity
                    .getString(R.string.toast_no_matching_entries));
        }
    }

    /**
     * Shared handle for factories that only need to produce an EntryStream.
     */
    private static abstract class StreamFactory extends DetailsContextFactory {

        abstract EntryStream createStream(AppContext appContext);

        @Override
        void handle(AppContext appContext,
                Callback onContextReady) {
            final EntryStream stream;
            // A RuntimeException from createStream is reported to the activity, and onContextReady
            // still runs.
            try {
                stream = createStream(appContext);
            } catch (RuntimeException e) {
                activity.onContextFailure(e);
                onContextReady.run();
                return;
            }
            // A null or closed stream is treated as no matches: toast, finish, then
            // onContextReady.
            if (stream == null || stream.isClosed()) {
                appContext
                        .showToast(R.string.toast_no_matching_entries);
                activity.finish();
                onContextReady.run();
                return;
            } else if (stream.isDone()) {
                if (stream.size() == 0) {
                    activity.onContextFailure(new NoMatchesException());
                    return;
                }
                final DetailsStreamNavigator context = DetailsStreamNavigator.create(
                        activity, stream, 0, true, onContextReady);
                activity.onContextReady(context);
            } else {
                // continue running stream, reporting data only if at least one
                // result is
                // available
                final Object lock = new Object();
                final PausableStream pausable = new PausableStream(stream, lock) {
                    @Override
                    protected boolean shouldStop() {
                        // keep going until told to stop
                        return false;
                    }

                };
                pausable.setTargetSize(1, true);
                // done makes sure the navigator is created only once, however often onChanged
                // fires. The synchronized block makes the check and the set a single step across
                // threads.
                final AtomicBoolean done = new AtomicBoolean(false);
                pausable.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        // Once the activity is finishing or destroyed, the observer removes
                        // itself, and a failure to remove it is only logged.
                        if (UiViewUtils.isActivityFinishedOrDestroyed(activity)) {
                            FileLog.info(LOG_TAG,
                                    "ignoring dataset onChanged() because activity finishing or already destroyed");
                            try {
                                pausable.unregisterDataSetObserver(this);
                            } catch (Exception e) {
                                AnalyticsFacade.logException(
                                        "unregisterDataSetObserver", e);
                            }
                            return;
                        }
                        synchronized (done) {
                            if (done.get()) {
                                return;
                            }
                            // With zero items, a running stream is simply waited on, and only a
                            // finished one reports no matches. For example, calls with 0 items
                            // return, and the first call with 1 item sets done and creates the
                            // navigator.
                            if (pausable.size() <= 0) {
                                if (pausable.isDone()) {
                                    activity.onContextFailure(
                                            new NoMatchesException());
                                }
                                return;
                            }
                            done.set(true);
                        }
                        // The navigator is built outside the lock, after done is already set, so
                        // later calls return early.
                        final DetailsStreamNavigator context = DetailsStreamNavigator
                                .create(activity, pausable, 0, true,
                                        onContextReady);
                        activity.onContextReady(context);
                    }
                });
                // drain runs on its own thread, so handle returns at once. A false result is
                // logged, and an exception gets a toast only when the activity is not finishing.
                new Thread("detailsStreamRunner") {
                    @Override
                    public void run() {
                        try {
                            final boolean drained = pausable.drain();
                            if (!drained) {
                                FileLog.warning(LOG_TAG,
                                        "details stream returned: "
                                                + drained);
                            }
                        } catch (Exception e) {
                            if (activity.isFinishing()) {
                                FileLog.info(
                                        LOG_TAG,
                                        "varStream.run() threw exception - probably because activity finishing: "
                                                + e.getMessage());
                            } else {
                                AnalyticsFacade
                                        .logLegacyException("varStreamRun", e);
                                Toaster.showToast(activity,
                                        "Unknown error: if problems persist please restart (or even reinstall) app");
                            }
                        }
                    }
                }.start();
            }
        }

        private StreamFactory(DetailsActivity activity) {
            super(activity);
        }

    }

}
