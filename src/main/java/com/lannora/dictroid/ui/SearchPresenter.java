/*
 * Links a SearchActivity to a language AppContext. start loads all language contexts, makes a
 * presenter for the context handed to tryHandle only when its dictionary is installed, and
 * otherwise opens the first-time install screen. Each presenter owns a QueryDispatcher. setQuery
 * submits to the dispatcher, and shouldStartStream builds the result adapter, wraps it in a
 * LanguageSession, reports the start, and reports loaded results on each data change while that
 * query is still pending. destroy clears the query and releases the callback once.
 */
package com.lannora.dictroid.ui;

import search.BaseQuery;

import search.QueryPlan;

import app.results.ResultListAdapter;
import app.analytics.AnalyticsFacade;
import app.stream.EntryStream;

import android.database.DataSetObserver;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;

import com.lannora.dictroid.dict.DictException;
import com.lannora.dictroid.framework.AppContext;
import com.lannora.dictroid.framework.Callback;
import com.lannora.dictroid.framework.InstallHost;
import com.lannora.dictroid.framework.LanguageSession;
import com.lannora.dictroid.framework.QueryDispatcher;
import com.lannora.dictroid.framework.StreamListener;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.SqlUtil;
import com.lannora.dictroid.util.TextHelper;

import app.core.DictionarySource;
import app.dict.DictSession;
import app.search.AnkiCollection;
import app.search.SearchLang;
import app.tags.TagManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SearchPresenter implements StreamListener {

    private static final String TAG = "r2";

    private final SearchActivity activity;
    private final QueryDispatcher session;
    /**
     * Guards destroy so its work runs only once.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Cached by getHint after the first call, including the fallback text.
     */
    private CharSequence hint = null;
    private final AppContext appContext;
    public final AppPreferences settings;
    /**
     * Released in destroy, or by start when no presenter is accepted.
     */
    private final Callback resultCallback;
    
    public static void start(final SearchActivity activity, InstallHost installHost) {
        AppContext.loadAllLangContexts(activity, new InstallHost() {
            @Override
            public boolean tryHandle(Object o, Callback callback) {
                return tryStart((AppContext) o, callback);
            }

            @Override
            public void reset() {
                installHost.reset();
            }

            @Override
            public void showMessage(CharSequence charSequence) {
                installHost.showMessage(charSequence);
            }

            // A null context throws. With an installed dictionary, the new presenter goes to the
            // outer host. If the host refuses it, or the dictionary is missing (which opens
            // FirstTimeInstallActivity), the callback is released, the host is reset and false is
            // returned.
            public boolean tryStart(AppContext appContext, Callback callback) {
                if (appContext == null) {
                    throw new NullPointerException("appContext null");
                }
                if (appContext.isDictInstalled()) {
                    SearchPresenter searchPresenter = new SearchPresenter(activity, appContext, callback);
                    if (installHost.tryHandle(searchPresenter, callback)) {
                        return true;
                    }
                    callback.release();
                    installHost.reset();
                    return false;
                }
                AppUtils.startActivityClass(FirstTimeInstallActivity.class, activity);
                callback.release();
                installHost.reset();
                return false;
            }
        });
    }


    @Override
    public boolean shouldStartStream(final BaseQuery query, QueryPlan config, final EntryStream stream) {

        AppContext languageContext = appContext;
        QueryDispatcher dispatcher = session;
        SearchActivity searchActivity = activity;
        // A null adapter throws, because the observer and the LanguageSession below both need it.
        ResultListAdapter adapter = languageContext.createResultView(query, stream, dispatcher, searchActivity, searchActivity);
        if (adapter == null) {
            throw new NullPointerException("streamAdapter null");
        }
        final LanguageSession languageSession = new LanguageSession(query, config, adapter);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Stop observing once the query this adapter belongs to is no longer pending
                if (!AppUtils.equalsNullSafe(session.getPendingQuery(), query)) {
                    adapter.unregisterDataSetObserver(this);
                    return;
                }

                // The runner is woken before the activity hears of the loaded results.
                session.wakeRunner();
                activity.onResultsLoaded(languageSession);
            }
        });
        // The activity is told about the session before any data change can report it loaded.
        // Returning true lets the stream start.
        activity.onResultsStarted(languageSession);
        return true;
    }

    @Override
    public void onStreamError(BaseQuery query, EntryStream stream, Exception e) {
        DictSession dictSession = null;
        // For a DictException, its dictContainer is kept to report, and its cause is handled
        // instead when that cause is an Exception.
        if (e instanceof DictException) {
            dictSession = ((DictException) e).dictContainer;
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                e = (Exception) cause;
            }
        }
        // Disk or corruption errors are only logged locally. Other errors go to analytics with the
        // query and the current time, and the already-closed-object IllegalStateException goes
        // through the legacy logger. The activity is told in every case.
        if (SqlUtil.isDiskOrCorruption(e)) {
            AppLog.errorWithException(TAG, "Unexpected exception when reading results", e);
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("query", String.valueOf(query));
            params.put("timestamp", String.valueOf(System.currentTimeMillis()));
            String message = e.getMessage();
            if (e instanceof IllegalStateException && message != null && message.contains("attempt to re-open an already-closed object")) {
                AnalyticsFacade.logLegacyException("search", e);
            } else {
                AnalyticsFacade.logException("search", e);
            }
        }
        activity.onQueryLoadError(query, dictSession, e);
    }

    public AppContext getAppContext() {
        return appContext;
    }

    public BaseQuery getQuery() {
        return session.getPendingQuery();
    }

    private SearchPresenter(SearchActivity activity, AppContext appContext, Callback resultCallback) {
        if (appContext == null) {
            throw new NullPointerException("appContext null");
        }
        this.activity = activity;
        this.resultCallback = resultCallback;
        this.appContext = appContext;

        session = new QueryDispatcher(this, appContext);
        settings = appContext.preferences;
    }

    public QueryDispatcher getSession() {
        return session;
    }

    public TagManager getDisplayConfig() {
        return appContext.getTracker();
    }

    public void destroy() {
        // The check and the set happen under one lock, so concurrent calls run the teardown once.
        synchronized (destroyed) {
            if (destroyed.get()) {
                AppLog.debug(TAG, "Already destroyed");
                return;
            }
            destroyed.set(true);
        }
        // Submitting null clears the pending query, so any adapter observer whose query no longer
        // matches unregisters on its next change.
        session.submitQuery(null);
        resultCallback.release();
    }

    public void setQuery(BaseQuery baseQuery) {
        session.submitQuery(baseQuery);
    }

    /**
     * Joins the lower-case names of the distinct languages from every context with commas, at 0.85
     * relative size. An exception or an empty result gives the fixed "Search text" instead.
     */
    CharSequence getHint() {
        if (hint != null) {
            return hint;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        try {

            Set<SearchLang> langs = new HashSet<>();
            for (AnkiCollection langContext : appContext.getLangContexts()) {
                // Each context is asked for its languages with a null argument.
                Set<SearchLang> langContextLangs = (Set<SearchLang>) langContext.getLangs(null);
                for (SearchLang lang : langContextLangs) {
                    if (langs.contains(lang)) {
                        continue;
                    }
                    langs.add(lang);
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(lang.getLowerCaseName(appContext.context));
                }
            }
        } catch (Exception e) {
            AnalyticsFacade.logCategoryParamsError(AnalyticsFacade.LogCategory.DICT, "hintTextError", e, builder);
            builder = null;
        }
        if (TextHelper.isBlank(builder)) {
            hint = "Search text";
        } else {
            float hintTextSize = 0.85f;
            builder.setSpan(new RelativeSizeSpan(hintTextSize), 0, builder.length(), 0);
            hint = builder;
        }
        return hint;
    }

    /**
     * False when there is no local language context.
     */
    public boolean isKnownWord(String word) {
        DictionarySource dict = appContext.getLocalLangContext();
        return dict != null && dict.containsWord(word);
    }

}
