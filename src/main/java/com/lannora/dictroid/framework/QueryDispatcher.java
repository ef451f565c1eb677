package com.lannora.dictroid.framework;

import search.QueryPlan;

import app.stream.EntryStream;
import app.stream.PausableStream;

import app.analytics.AnalyticsFacade;

import android.os.Handler;

import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppUtils;

import search.BaseQuery;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs submitted queries one at a time on a dedicated thread, keeping only the newest. The idle
 * object is both the flag and the monitor guarding pendingQuery, pendingPlan, activeStream and
 * currentQuery. A false flag means a submission is waiting for the runner.
 */
public class QueryDispatcher {
    /**
     * Use synchronized block to synchronize
     */
    private final AtomicBoolean idle = new AtomicBoolean(true);
    /**
     * Newest submitted query. A dispatch is abandoned once this no longer equals the query being
     * dispatched.
     */
    private final AtomicReference<BaseQuery> pendingQuery = new AtomicReference<>();
    private final AtomicReference<QueryPlan> pendingPlan = new AtomicReference<>();
    private final AppContext appContext;
    private final StreamListener listener;
    private final Handler handler;
    /**
     * Started by the constructor and loops forever; it has no exit path.
     */
    private final Thread queryRunnerThread = new Thread("queryRunner") {

        private static void closeStream(EntryStream stream) {
            stream.close();
        }

        /**
         * @param query
         * @param plan  may be null
         * @return true if a stream was dispatched, otherwise false
         */
        private boolean dispatchQuery(final BaseQuery query, QueryPlan plan) {

            // dismiss any old streams
            if (activeStream != null) {
                // The old stream is closed on the main thread, and only if the main thread has not
                // closed it already.
                final EntryStream previous = activeStream;
                // note check that main thread has not already called close
                if (!previous.isClosed())
                    AppUtils.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // note the main thread may have already called close
                            if (!previous.isClosed())
                                previous.close();
                        }
                    });
                // reset so that new query pending even if exception thrown below
                synchronized (idle) {
                    // Cleared under the lock before anything below can throw, so
                    // isActiveQueryCurrent then sees no active query.
                    currentQuery = null;
                    activeStream = null;
                }
            }

            if (query == null)
                return false;

            // Without a supplied plan one is built. If it is still null, the query is logged and
            // dropped.
            if (plan == null)
                plan = appContext
                        .createQueryPlan(query);
            if (plan == null) {
                AnalyticsFacade.logLegacyParams("queryPlanNull",
                        query.toString());
                return false;
            }

            EntryStream currentStream = appContext
                    .createQueryExecutor(plan);
            if (currentStream == null)
                throw new NullPointerException("stream null");
            // Streams without random access are wrapped so they stop once isStreamCurrent reports
            // them stale.
            if (!currentStream.isRandomAccess()) {
                currentStream = new PausableStream(currentStream, idle) {
                    @Override
                    public boolean shouldStop() {
                        return !isStreamCurrent(this);
                    }
                };
            }

            {
                // A cheap early check before taking the lock, so a query superseded during stream
                // creation is closed at once.
                boolean stillPending = AppUtils.equalsNullSafe(pendingQuery.get(), query);
                if (!stillPending) {
                    currentStream.close();
                    return false;
                }
            }

            {
                // The check is repeated inside the lock because loadQuery may replace
                // pendingQuery in between. currentQuery and activeStream are only ever published
                // together under it.
                boolean stillPending = AppUtils.equalsNullSafe(pendingQuery.get(), query);

                if (stillPending) {
                    synchronized (idle) {
                        stillPending = AppUtils
                                .equalsNullSafe(pendingQuery.get(), query);
                        if (stillPending) {
                            if (currentStream instanceof
                                    PausableStream) {
                                ((PausableStream) currentStream)
                                        .clearTarget();
                            }

                            // publish the new query and stream
                            currentQuery = query;
                            activeStream = currentStream;
                        }
                    }
                }
                if (!stillPending) {
                    AppLog.debug(logTag,
                            "Closing stream which expired before being dispatched: "
                                    + currentStream);
                    currentStream.close();
                    return false;
                }
            }

            // now run the callback on the UI thread
            final QueryPlan informPlan = plan;
            final EntryStream informStream = currentStream;
            // The listener is consulted on the main thread. If the query went stale meanwhile, the
            // runner is woken to move on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (idle) {
                        // ensure still current
                        if (!AppUtils.equalsNullSafe(pendingQuery.get(),
                                query)) {
                            // wake the runner so it moves on to the next query
                            idle.notifyAll();
                            return;
                        }
                    }

                    try {
                        boolean shouldStartStream = listener
                                .shouldStartStream(query, informPlan, informStream);

                        // Only a PausableStream whose target size is set counts as started.
                        // Otherwise the runner is woken to re-check for pending work.
                        boolean streamStarted = shouldStartStream
                                && (informStream instanceof PausableStream)
                                && ((PausableStream) informStream).setTargetSize(
                                1, true);
                        if (!streamStarted) {
                            synchronized (idle) {
                                idle.notifyAll();
                            }
                        }
                    } catch (Exception e) {
                        AnalyticsFacade
                                .logCategoryThrowable(
                                        AnalyticsFacade.LogCategory.QUERY,
                                        "informStartError", e);
                    }
                }
            });

            // Loading runs on this thread and blocks it. drain or load returning false means the
            // stream is done.
            if (!currentStream.isDone()) {
                boolean streamDone;
                if (currentStream instanceof PausableStream) {
                    streamDone = !((PausableStream) currentStream).drain();
                } else {
                    streamDone = !currentStream.load(null);
                }

                // Only a stream that finished without cancellation clears the active stream, keeping
                // its query as current, and is closed on the main thread.
                if (streamDone && !currentStream.wasCancelled()) {

                    // reset active stream so next query may be
                    // submitted
                    if (currentStream == activeStream) {

                        synchronized (idle) {
                            activeStream = null;
                        }
                    } else {
                        AppLog.warning(logTag,
                                "stream.run() just finished but activeStream already reset: "
                                        + currentStream);
                    }
                    final EntryStream entryStream = informStream;
                    AppUtils.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            closeStream(entryStream);
                        }
                    });
                }
            }

            return true;
        }

        @Override
        public void run() {
            while (true) {
                BaseQuery query;
                QueryPlan plan;
                boolean submitted;
                synchronized (idle) {
                    // wait while idle and the active query is current
                    while (idle.get()
                            && isActiveQueryCurrent()) {
                        try {
                            idle.wait();
                        } catch (InterruptedException e) {
                            // do nothing, check pendingQuery below
                        }
                    }

                    // note pendingQuery/pendingPlan may be null
                    query = pendingQuery.get();
                    plan = pendingPlan.get();
                    // The flag is read and reset under the same lock, so a submission made after
                    // this point clears it again and is not lost.
                    submitted = !idle.get();
                    if (submitted) {
                        // reset idle while inside synchronized block so it can be
                        // checked
                        idle.set(true);
                    }
                }
                // On a wake-up with no new submission, idle is cleared so the next pass treats the
                // pending query as submitted and dispatches it.
                if (!submitted) {
                    Thread.yield();
                    synchronized (idle) {
                        idle.set(false);
                    }
                    continue;
                }
                try {
                    dispatchQuery(query, plan);
                } catch (Exception e) {
                    // activeStream may be null here. The error goes to the listener on the main
                    // thread, and pending state is cleared so the runner goes back to waiting.
                    reportError(query, activeStream, e);

                    // reset active stream so next query may be submitted
                    synchronized (idle) {
                        pendingQuery.set(null);
                        pendingPlan.set(null);
                        activeStream = null;
                    }
                }
            }
        }
    };
    private EntryStream activeStream;
    private BaseQuery currentQuery;

    public QueryDispatcher(StreamListener listener, AppContext appContext) {
        this.listener = listener;
        this.appContext = appContext;
        this.handler = AppUtils.getMainHandler();
        queryRunnerThread.start();
    }

    /**
     * @return If there is an active query, will only return true if it is the pending
     * query.
     * If there is no active query, will only return true if there is no pending query, or the
     * pending query is the one whose stream already finished.
     */
    private boolean isActiveQueryCurrent() {
        synchronized (idle) {
            if (activeStream == null) {
                if (pendingQuery.get() != null && pendingQuery.get() != currentQuery)
                    return false;
            } else {
                // Compared by reference, unlike the equalsNullSafe checks used elsewhere.
                if (pendingQuery.get() != currentQuery)
                    return false;
            }
            return true;
        }
    }

    private void reportError(final BaseQuery query,
                             final EntryStream entryStream, final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStreamError(query, entryStream, e);
            }
        });
    }

    /**
     * @return null if there is no pending query
     */
    public BaseQuery getPendingQuery() {
        return pendingQuery.get();
    }

    /**
     * @param queryStream
     * @return true if the current query is the most recent result, otherwise
     * false
     */
    public boolean isStreamCurrent(EntryStream queryStream) {
        if (queryStream == null)
            throw new NullPointerException("stream null");
        synchronized (idle) {
            // check for pending query (not just activeStream) in case
            // this method is called just before activeStream is assigned
            // in queryRunner thread
            if (idle.get()) {
                if (!isActiveQueryCurrent())
                    return false;
                if (queryStream != activeStream)
                    return false;
                if (queryStream.isClosed())
                    return false;
                return true;
            }
        }
        return false;
    }

    /**
     * Wakes the query runner thread so it re-checks for pending work
     */
    public void wakeRunner() {
        synchronized (idle) {
            idle.notifyAll();
        }
    }

    public void submitQuery(BaseQuery query) {
        loadQuery(query, null);
    }

    /**
     * @param query
     * @param queryPlan may be null
     */
    public void loadQuery(final BaseQuery query, QueryPlan queryPlan) {
        synchronized (idle) {
            // Resubmitting the pending query without a plan does nothing. Supplying a plan always
            // forces a new dispatch, even for the same query.
            if (queryPlan != null || !AppUtils.equalsNullSafe(pendingQuery.get(), query)) {
                idle.set(false);
                pendingQuery.set(query);
                pendingPlan.set(queryPlan);
                // stream may already be running after waking, so cancel it
                if (this.activeStream != null) {
                    // The reference is captured so the posted close on the main thread targets
                    // this stream, even if activeStream is reassigned first.
                    final EntryStream previous = this.activeStream;
                    AppUtils.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            previous.close();
                        }
                    });
                }
                idle.notifyAll();
            }
        }
    }

    private static final String logTag = "E";
}
