/*
 * Accepts an event and hands the real work to the executor, so schedule returns without waiting.
 * On the worker, it looks up the transport backend named by the context and lets that backend
 * prepare the payload. Inside the synchronizer, it then persists the prepared payload to the entry
 * store and schedules work for the context. The callback receives null on success, or the
 * exception on failure, including when no backend is registered under the name.
 */
package app.dispatch;

import transport.Callback;

import runtime.EventContext;
import runtime.EventPayload;
import runtime.TransportRuntime;

import backends.BackendRegistry;
import backends.TransportBackend;

import scheduling.WorkScheduler;

import app.store.EntryStore;

import sync.Synchronizer;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class EventScheduler implements Scheduler {

    private static final Logger LOGGER = Logger.getLogger(TransportRuntime.class.getName());
    private final Executor executor;
    private final BackendRegistry backends;
    private final WorkScheduler workScheduler;
    private final EntryStore eventStore;
    private final Synchronizer synchronizer;

    public EventScheduler(
            Executor executor,
            BackendRegistry backends,
            WorkScheduler workScheduler,
            EntryStore eventStore,
            Synchronizer synchronizer) {
        this.executor = executor;
        this.backends = backends;
        this.workScheduler = workScheduler;
        this.eventStore = eventStore;
        this.synchronizer = synchronizer;
    }

    @Override
    public void schedule(EventContext context, EventPayload payload, Callback callback) {
        executor.execute(() -> scheduleEvent(context, callback, payload));
    }

    private void scheduleEvent(EventContext c, Callback callback, EventPayload p) {
        try {
            TransportBackend<EventPayload> backend = backends.getBackend(c.getBackendName());
            // An unknown backend is reported through the callback as an IllegalArgumentException
            // instead of being thrown, so callers handle it like any other scheduling failure.
            if (backend == null) {
                String message = String.format("Transport backend '%s' is not registered", c.getBackendName());
                LOGGER.warning(message);
                callback.onResult(new IllegalArgumentException(message));
                return;
            }
            EventPayload prepared = backend.prepare(p);
            // The success callback runs only after synchronize returns without throwing; any
            // exception from prepare, persist or schedule goes to the catch below instead.
            synchronizer.synchronize(() -> persistAndSchedule(c, prepared));
            callback.onResult(null);
        } catch (Exception e) {
            LOGGER.warning("Error scheduling event " + e.getMessage());
            callback.onResult(e);
        }
    }

    /**
     * Stores the event before asking the work scheduler to run, all inside one synchronized block;
     * the null return only satisfies the value-returning shape that synchronize expects.
     */
    private Object persistAndSchedule(EventContext context, EventPayload payload) {
        eventStore.persist(context, payload);
        workScheduler.schedule(context, 1);
        return null;
    }
}
