package com.lannora.dictroid.framework;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lannora.dictroid.dict.Dictionary;
import com.lannora.dictroid.dict.DictionaryManager;
import com.lannora.dictroid.lang.LanguageInfo;
import search.EmptyQueryPlan;
import com.lannora.dictroid.plan.LanguageQueryPlan;
import com.lannora.dictroid.plan.QueryResult;
import com.lannora.dictroid.query.ContextErrorDetail;
import com.lannora.dictroid.query.ErrorDetail;
import com.lannora.dictroid.query.RawQuery;
import search.SearchQuery;
import com.lannora.dictroid.query.WordListRequest;
import com.lannora.dictroid.results.EmptyEntrySequence;
import com.lannora.dictroid.results.EntrySequence;
import com.lannora.dictroid.results.LanguageEntrySequence;
import com.lannora.dictroid.results.view.DetailResultView;
import com.lannora.dictroid.results.view.EmptyResultView;
import com.lannora.dictroid.results.view.ListResultView;
import com.lannora.dictroid.results.view.ResultView;
import com.lannora.dictroid.subject.Subject;
import com.lannora.dictroid.subject.SubjectFactory;
import com.lannora.dictroid.subject.en.EnglishSubject;
import com.lannora.dictroid.subject.zh.ChineseSubject;
import com.lannora.dictroid.ui.ActivityResultHandler;
import com.lannora.dictroid.ui.FirstTimeInstallActivity;
import com.lannora.dictroid.ui.SearchActivity;
import com.lannora.dictroid.ui.SettingsActivity;
import com.lannora.dictroid.util.ErrorReporter;
import com.lannora.dictroid.util.HeaderView;
import com.lannora.dictroid.util.SqlUtil;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StaticWordLists;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.hanping.app.lite.R;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The main entry point of the application. When bound, sets up the session.
 * To follow its status, {@link StatusListener}s can be
 * {@link #addListener(StatusListener) added} and
 * {@link #removeListener(StatusListener) removed}.
 */
public class AppSessionService extends Service implements SessionContext {
    private static final String TAG = AppSessionService.class.getSimpleName();
    /**
     * The application registry obtained when this service is created
     */
    private AppRegistry component;

    /**
     * The {@link DictionaryManager} of the current session; created in
     * {@link #onCreate()}.
     */
    DictionaryManager dictionaryManager;
    /**
     * This status reflects the overall readiness of the session.
     */
    SessionStatus status = SessionStatus.DORMANT;
    /**
     * Guards {@link #status}, {@link #statusMessage} and status transitions
     */
    private final Object statusLock = new Object();
    /**
     * A human-readable elaboration of the {@link #status}; may be displayed in
     * UI; should be localized
     */
    CharSequence statusMessage = "";

    /**
     * Lazily created {@link ContextHelper}
     */
    private ContextHelper contextHelper;
    /**
     * The in-memory database of this session, to which other database files
     * are attached.
     */
    private SQLiteDatabase database;
    /**
     * The last loaded word list. Set by {@link #loadWordList(WordListRequest)}
     */
    private List wordList;
    /**
     * Objects to inform of {@link #status} update. They are held weakly as
     * keys, each mapped to null.
     */
    private Map listeners = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Bound to the looper of the thread that constructs the service, which is the main thread for
     * services, so posted notifications run there.
     */
    private final Handler handler = new Handler();
    /**
     * Hanzi strings that could not be found in any dictionary; reported and
     * cleared when the session is torn down.
     */
    final LinkedHashSet notInDict = new LinkedHashSet();
    /**
     * The object by which external components can call into this service
     */
    protected final SessionBinder binder = new SessionBinder(this);
    /**
     * Service interface backed by this session
     */
    public final ServiceInterface serviceInterface = new ServiceInterfaceImpl(
            this);
    /**
     * Used to ensure only one info dialog
     */
    final AtomicBoolean dialogShowing = new AtomicBoolean(false);
    /**
     * The {@link Subject}s created so far in this session, keyed by language
     */
    private final SortedMap subjects = new TreeMap(
            new LanguageComparator(this));

    /**
     * Report the hanzi that could not be found in any dict
     */
    private void logNotInDict() {
        synchronized (notInDict) {
            // Each string is reported separately with its length in the key, and the set is
            // emptied so the same strings are not reported at the next tear-down.
            if (false == notInDict.isEmpty()) {
                Iterator iter = notInDict.iterator();
                while (iter.hasNext()) {
                    final String hanziString = (String) iter.next();
                    ErrorReporter.report("notInDict", Collections
                            .singletonMap("hanzi len:" + hanziString.length(),
                                    hanziString));
                }

                notInDict.clear();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        component = AppRegistry.get(this);
        defaultSubjectCode = component.getDefaultLanguage();
        // When the default subject is constructed, getDatabase() and getDictionaryManager() still
        // return null. A null default language creates no subject here.
        getSubject(defaultSubjectCode);

        // in-memory database; other database files get attached to it
        database = SQLiteDatabase.create(null);
        dictionaryManager = new DictionaryManager(this);

    }

    /**
     * Moves the session to {@link SessionStatus#SET_UP} and opens the
     * dictionary manager on a background thread. If external storage is not
     * writable, an activity is requested instead.
     */
    final void setUp() {
        synchronized (statusLock) {
            // Repeated binds while the session is starting or running must not start a second open
            // thread. DORMANT, TEAR_DOWN and REQUEST_FOR_ACTIVITY fall through and start set-up
            // again.
            if (SessionStatus.ALIVE == status) {
                // no changes needed
                return;
            } else if (SessionStatus.SET_UP == status) {
                // no changes needed
                return;
            }
            changeStatus(null, SessionStatus.SET_UP);

            // When storage is not writable, the status ends as REQUEST_FOR_ACTIVITY and no open
            // thread is started. Because that status is neither ALIVE nor SET_UP, a later setUp
            // call tries again.
            if (!Environment.getExternalStorageDirectory().canWrite()) {
                final Map errorDetails = (Map) null;
                final int errorMessageId = getStorageErrorMessage(errorDetails);
                changeStatusWithMessage(null, SessionStatus.REQUEST_FOR_ACTIVITY, getString(errorMessageId));
                return;
            }
        }
        // The thread is started after the status lock is released, so opening dictionaries never
        // runs while holding it.
        final Thread thread;
        thread = new OpenDictManagerThread(this, "openDictMgr");
        thread.start();
    }

    @Override
    public void showFirstTimeInstall(Activity activity) {
        activity.startActivity(new Intent(activity, FirstTimeInstallActivity.class));
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Attaches the given file as a database, detaching the previous database
     * under this alias, if any
     *
     * @return false if the same file is already attached and not forced
     */
    public synchronized boolean attachDb(final String alias, final File dbFile,
                                         final boolean force) {
        // This shares the instance lock with detachDb, subject creation and the subject loop in
        // tearDown. It returns false only when the same file is already attached and force is
        // false; in every other case the file ends up attached under the alias.
        final File current = SqlUtil.getAttachedFile(alias, database);
        if (current != null) {
            if (force || !current.equals(dbFile)) {
                // changed
                detachDb(alias);
            } else {
                Log.i(TAG, "dbFile already attached: " + dbFile + " (" + alias
                        + ")");
                return false;
            }
        }
        SqlUtil.attach(alias, dbFile, database);
        return true;
    }

    /**
     * Detach the database under the given alias, if any
     */
    public synchronized void detachDb(String alias) {
        SqlUtil.detach(alias, database);
    }

    /**
     * Load requested {@link #wordList}
     *
     * @param request specifies which word list to load
     * @return the list; for convenience
     */
    public List loadWordList(final WordListRequest request) {
        final Language language = Language.fromCode(request.languageCode);
        final File wordListFile;
        switch (request.type) {
            case STARRED:
                wordListFile = StarredFiles.getFile(language, component.context);
                break;
            case STATIC:
                wordListFile = StaticWordLists.getFile(language, request.name);
                break;
            default:
                return null;
        }
        // If the same file is already attached, the list is not reloaded and the previously loaded
        // wordList is returned. A null or missing file throws instead; an unhandled request type
        // returns null and leaves wordList unchanged.
        if (wordListFile != null && wordListFile.exists()) {
            if (attachDb("wordlistdb", wordListFile, false)) {
                wordList = StaticWordLists.load(database);
            }
        } else {
            throw new IllegalStateException("wordListFile does not exist: "
                    + wordListFile);
        }
        return wordList;
    }

    @Override
    public void openSettings(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity,
                SettingsActivity.class), requestCode);
    }

    @Override
    public AppRegistry getComponent() {
        return component;
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public String normalizeQuery(final String queryString) {
        final String normalized;
        if (TextHelper.isEmpty(queryString)) {
            normalized = "";
        } else {
            // Runs of two or more whitespace characters collapse to one space, but single tabs or
            // newlines and leading or trailing spaces stay. For example, "Ni   Hao" becomes "ni
            // hao". A null or empty query yields "".
            normalized = queryString.replaceAll("[\\s]{2,}", " ").toLowerCase();
            // anything overly long, only retain beginning
            if (normalized.length() > 1000) {
                // A 1500-character query keeps its first 1000 characters.
                return normalized.substring(0, 1000);
            }
        }
        return normalized;
    }

    @Override
    public DictionaryManager getDictionaryManager() {
        return dictionaryManager;
    }


    @Override
    public ContextHelper getContextHelper() {
        if (contextHelper == null) {
            contextHelper = new ContextHelper(component.context);
        }
        return contextHelper;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        setUp();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind()");
        return super.onUnbind(intent);
    }

    /**
     * Closes the subjects, the dictionary manager and the attached databases,
     * then returns the session to {@link SessionStatus#DORMANT}
     */
    final void tearDown() {
        synchronized (statusLock) {
            if (SessionStatus.TEAR_DOWN == status) {
                // already in process
                return;
            } else if (SessionStatus.DORMANT == status) {
                // really nothing to do
                return;
            } else if (false == changeStatus(null, SessionStatus.TEAR_DOWN)) {
                // status could not be changed
                return;
            }
        }
        try {
            // Subjects are only added to the map under this same lock, so none can be created
            // while this loop runs. Each close failure is reported on its own, so the other
            // subjects are still closed.
            synchronized (this) {
                for (final Iterator iter = getSubjects().iterator(); iter
                        .hasNext(); ) {
                    final Subject subject = (Subject) iter.next();
                    try {
                        subject.close();
                    } catch (Exception e) {
                        ErrorReporter.report("starredMgrCloseError", e, Collections.singletonMap("subjectCode", String
                                .valueOf(subject.getLanguage())), component.config);
                    }
                }
            }
            if (dictionaryManager != null) {
                // subjects closed first
                dictionaryManager.close();
            }
            SqlUtil.cleanUp(database);
            logNotInDict();
        } catch (Exception e) {
            // Any failure here skips the remaining clean-up steps but still reaches the transition
            // to DORMANT below.
            ErrorReporter.report("tearDownError", e, null, this);
        }
        synchronized (statusLock) {
            // This succeeds only if the status is still TEAR_DOWN; otherwise the mismatch is
            // reported and the status is left as it is.
            changeStatus(SessionStatus.TEAR_DOWN, SessionStatus.DORMANT);
        }
    }

    @Override
    public void onDestroy() {
        // tearDown still reads component.config for error reports, so it runs before the registry
        // is released.
        tearDown();
        AppRegistry.release(this);
        super.onDestroy();
    }

    /**
     * @param listener the listener to stop sending changes to
     */
    public void removeListener(StatusListener listener) {
        synchronized (statusLock) {
            listeners.remove(listener);
        }
    }

    /**
     * @param listener the listener to send changes to; as a WeakHashMap key,
     *                 it maps to null
     */
    public void addListener(StatusListener listener) {
        // Posting the current status gives a new listener an immediate callback on the handler's
        // thread, without waiting for the next change.
        synchronized (statusLock) {
            listeners.put(listener, null);
            // notify the new listener of the current status
            handler.post(new StatusNotifier(this, status, listener));
        }
    }

    private boolean reportError(Exception e) {
        ErrorReporter.report("appSessionServiceError", e, this);
        return changeStatusWithMessage(null, SessionStatus.REQUEST_FOR_ACTIVITY,
                e == null ? "Unknown" : e.getMessage());
    }

    private boolean changeStatus(SessionStatus oldStatus, SessionStatus newStatus) {
        return changeStatusWithMessage(oldStatus, newStatus, null);
    }

    /**
     * Changes the {@link #status} if:<br/>
     * 0) The new and current status do not already agree<br/>
     * 1) The current status matches the required old status, if supplied<br/>
     *
     * @return false if the current status did not match the old status, true
     * otherwise
     */
    private boolean changeStatusWithMessage(final SessionStatus oldStatus,
                                            final SessionStatus newStatus, final CharSequence newMessage) {
        // A call that names the current status again, other than REQUEST_FOR_ACTIVITY, changes
        // nothing, notifies no one and still returns true. A repeated REQUEST_FOR_ACTIVITY is
        // applied again so that a new message reaches listeners. Only a supplied old status that
        // differs from the current one is rejected with false.
        synchronized (statusLock) {
            /*
             * Allow anything but a redundant call; a request for activity is
             * always passed on.
             */
            if (status == newStatus
                    && SessionStatus.REQUEST_FOR_ACTIVITY != newStatus) {
            } else if (null != oldStatus && status != oldStatus) {
                // this is simply a bad state, not an exception
                final Map details = new HashMap();
                details.put("old", String.valueOf(oldStatus));
                details.put("current", String.valueOf(status));
                details.put("new", String.valueOf(newStatus));
                ErrorReporter.report("updateStatusError", null, details,
                        this);
                return false;
            } else {
                Log.i(TAG, "New status: " + newStatus + " for: "
                        + toString());
                status = newStatus;
                // A null message becomes the localized "unknown" string, so statusMessage is never
                // null after a change.
                statusMessage = newMessage == null ? getString(R.string.unknown)
                        : newMessage;
                // Listeners are called synchronously on the calling thread, while the status lock
                // is still held.
                notifyListeners();
            }
            return true;
        }
    }

    private void notifyListeners() {
        // A throwing listener is only reported as a warning; the remaining listeners are still
        // notified. Listeners that are no longer strongly referenced drop out of the weak map
        // without a removeListener call.
        Log.i(TAG, "Informing " + listeners.size()
                + " listeners of statusChange: " + status + " ("
                + System.identityHashCode(this) + ")");
        synchronized (statusLock) {
            /*
             * Make a copy, trying to avoid concurrency issues when a listener
             * removes itself from the listeners map
             */
            final Set copy = new HashSet(listeners.keySet());
            for (Iterator iter = copy.iterator(); iter.hasNext(); ) {
                final StatusListener listener = (StatusListener) iter.next();
                try {
                    listener.onStatusChanged(status, statusMessage);
                } catch (Exception e) {
                    ErrorReporter.warn("onStatusChangedError", e, null, this);
                }
            }
        }
    }

    @Override
    public String toString() {
        return AppSessionService.class.getSimpleName();
    }

    ////////////////////////////////////
    //// Session context
    ////////////////////////////////////
    @Override
    public boolean showRetryDialog(Activity activity) {
        synchronized (statusLock) {
            // A retry dialog is offered only while the session is asking for an activity.
            if (SessionStatus.REQUEST_FOR_ACTIVITY != status) {
                return false;
            }
            /*
             * Ensure only one info dialog is showing at a time.
             */
            synchronized (dialogShowing) {
                if (dialogShowing.get()) {
                    return false;
                }
                // The flag stays set after a successful show; only a failure to show clears it
                // here.
                dialogShowing.set(true);
            }
            final ActivityResultHandler handler = new ActivityResultHandler(activity);
            try {
                handler.show(statusMessage, R.string.retry, R.string.finish,
                        new RetryAction(this), new FinishAction(this));
            } catch (Exception e) {
                // dialog could not be shown
                dialogShowing.set(false);
                return false;
            }
            return true;
        }
    }

    /**
     * Create a list of entries that would result from the given user query.
     *
     * @param queryPlan a query from the user
     * @return the sequence of results
     * @throws UnsupportedOperationException if the query is not textual
     */
    @Override
    public EntrySequence createResults(QueryResult queryPlan) {
        if (queryPlan == null) {
            throw new NullPointerException("queryPlan null");
        }

        final EntrySequence entrySequence;
        final ErrorDetail errorDetail = queryPlan.getDetail();
        // An empty plan is checked before its detail, so it yields an empty sequence whatever
        // detail it carries. RawQuery and SearchQuery both go to the dictionary for the detail's
        // language, and a missing dictionary throws.
        if (queryPlan instanceof EmptyQueryPlan) {
            // nothing to search
            entrySequence = new EmptyEntrySequence(this);
        } else if (errorDetail instanceof RawQuery) {
            Dictionary<?> dictionary = SubjectFactory.getDictionary(errorDetail.getLanguage(), this);
            if (dictionary == null) {
                throw new IllegalStateException("Cannot get dictionary for query: " + errorDetail);
            }
            entrySequence = dictionary.query(errorDetail);
        } else if (errorDetail instanceof SearchQuery) {
            Dictionary<?> dictionary = SubjectFactory.getDictionary(errorDetail.getLanguage(), this);
            if (dictionary == null) {
                throw new IllegalStateException("Cannot get default dictionary for query: " + errorDetail);
            }
            entrySequence = dictionary.query(errorDetail);
        } else if (errorDetail instanceof ContextErrorDetail) {
            // A ContextErrorDetail is accepted only from a LanguageQueryPlan.
            if (queryPlan instanceof LanguageQueryPlan) {
                LanguageQueryPlan languagePlan = (LanguageQueryPlan) queryPlan;
                entrySequence = new LanguageEntrySequence(languagePlan, this);
            } else {
                throw new IllegalArgumentException("textual query plan is not by lang");
            }
        } else {
            throw new UnsupportedOperationException("non textual queries not yet supported");
        }
        return entrySequence;
    }

    @Override
    public ResultView createResultView(ErrorDetail errorDetail, EntrySequence entrySequence,
                                       ResultDisplay resultDisplay, SearchActivity searchActivity) {
        final ResultView resultView;
        // An empty list is wrapped in EmptyResultView with a hidden "no items" header. Any
        // sequence that is not a list gets a DetailResultView.
        if (entrySequence.isList()) {
            ListResultView listView = new ListResultView(errorDetail, entrySequence, 0, searchActivity);
            if (entrySequence.getCount() == 0) {
                final View emptyView = LayoutInflater.from(searchActivity).inflate(R.layout.results_list_header, null);
                final TextView emptyTextView = (TextView) emptyView;
                emptyTextView.setText(R.string.no_items);
                final HeaderView emptyHeaderView = new HeaderView(emptyTextView);
                emptyHeaderView.setVisible(false);
                resultView = new EmptyResultView(emptyHeaderView, listView, searchActivity);
            } else {
                resultView = listView;
            }
        } else {
            resultView = new DetailResultView(errorDetail, entrySequence, resultDisplay, searchActivity, searchActivity);
        }
        return resultView;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    /**
     * @param subject the language of the subject to return
     * @return a new or existing {@link Subject} for the given language, or
     * null if the language is null
     * @throws IllegalArgumentException if the language is not supported
     */
    @Override
    public synchronized Subject getSubject(Language subject) {
        // Both the lookup and creation happen under the instance lock. Only EN and
        // ZH can be created, and any other non-null language throws.
        final Subject rtnVal;
        if (subject == null) {
            rtnVal = null;
        } else if ((rtnVal = (Subject) subjects.get(subject)) == null) {
            synchronized (this) {
                if (Language.EN.equals(subject)) {
                    final Subject created = new EnglishSubject(this);
                    subjects.put(subject, created);
                    Log.i(TAG, "Created subject: " + subject);
                    return created;
                } else if (Language.ZH.equals(subject)) {
                    final Subject created = new ChineseSubject(this);
                    subjects.put(subject, created);
                    Log.i(TAG, "Created subject: " + subject);
                    return created;
                } else {
                    throw new IllegalArgumentException("Unknown subject: "
                            + subject);
                }
            }
        }
        return rtnVal;
    }

    /**
     * @return a new or existing instance of subject with the {@link #defaultSubjectCode}
     */
    @Override
    public Subject getDefaultSubject() {
        return getSubject(defaultSubjectCode);
    }

    Language defaultSubjectCode;

    @Override
    public Collection getSubjects() {
        return subjects.values();
    }

    /**
     * @return true if there is more than one subject available
     */
    @Override
    public boolean hasMultipleSubjects() {
        // This counts subjects created so far, not the languages that could be supported.
        return subjects.size() > 1;
    }

    /**
     * Moves the subject of the preferred language to the front of the list
     *
     * @param subjects  the list of {@link Subject}s to reorder in-place
     * @param langInfo  supplies the default language when none is selected
     */
    public void sortSubjects(List<Subject> subjects,
                             LanguageInfo langInfo) {

        // A list with fewer than two subjects is left as is.
        if (subjects.size() >= 2) {
            final Language spinnerLanguage = this
                    .getComponent().getLanguage();
            final Language languageCode;
            if (spinnerLanguage != null) {
                languageCode = spinnerLanguage;
            } else {
                languageCode = langInfo.getDefaultLanguage();
            }
            Subject firstSubject = subjects.iterator().next();
            if (firstSubject.getLanguage() != languageCode) {
                // This may create the preferred subject, and it throws for an unsupported
                // language. If that subject is not in the list, the list stays unchanged.
                // Otherwise it moves to index 0 and the others keep their relative order, so the
                // list must be mutable.
                Subject preferredSubject = this
                        .getSubject(languageCode);
                if (subjects.remove(preferredSubject)) {
                    // move preferred subject to first
                    subjects.add(0, preferredSubject);
                }
            }
        }
    }

    public static int getStorageErrorMessage(Map errorDetails) {
        final int errorMessageId;

        final boolean isRemovable = Environment.isExternalStorageRemovable();
        final String state = Environment.getExternalStorageState();

        // errorDetails is optional; when it is supplied, the removable flag and the raw state are
        // recorded for reporting.
        if (errorDetails != null) {
            errorDetails.put("isRemovable", String
                    .valueOf(Environment.isExternalStorageRemovable()));
            errorDetails.put("state"
                    , state);
        }

        // Removable storage in the "removed" state, compared ignoring case, gives the missing-card
        // message. Any other state of removable storage gives the unavailable-card message.
        // Non-removable storage always gives the general message.
        if (isRemovable) {
            if ("removed".equalsIgnoreCase(state)) {
                errorMessageId = R.string.storage_sd_card_missing_msg;
            } else {
                // any other state
                errorMessageId = R.string.storage_sd_card_unavailable_msg;
            }
        } else {
            errorMessageId = R.string.storage_unavailable_msg;
        }
        return errorMessageId;
    }
}
