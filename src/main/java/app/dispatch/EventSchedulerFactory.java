/*
 * Builds EventScheduler objects from five providers. Each get call reads every provider once and
 * constructs a new scheduler from those values. The static methods let callers build the factory
 * or a scheduler directly.
 */
package app.dispatch;

import backends.BackendRegistry;

import scheduling.WorkScheduler;

import app.store.EntryStore;

import sync.Synchronizer;

import inject.Provider;

import provider.Factory;

import java.util.concurrent.Executor;

public final class EventSchedulerFactory implements Factory<EventScheduler> {
    private final Provider<Executor> executor;
    private final Provider<BackendRegistry> backends;
    private final Provider<WorkScheduler> workScheduler;
    private final Provider<EntryStore> eventStore;
    private final Provider<Synchronizer> synchronizer;

    public EventSchedulerFactory(Provider<Executor> executor,
                                 Provider<BackendRegistry> backends,
                                 Provider<WorkScheduler> workScheduler,
                                 Provider<EntryStore> eventStore,
                                 Provider<Synchronizer> synchronizer) {
        this.executor = executor;
        this.backends = backends;
        this.workScheduler = workScheduler;
        this.eventStore = eventStore;
        this.synchronizer = synchronizer;
    }

    @Override
    public EventScheduler get() {
        // Providers are read in constructor-argument order on every call, and no scheduler is
        // cached, so each call returns a distinct EventScheduler.
        return newScheduler(executor.get(), backends.get(), workScheduler.get(), eventStore.get(), synchronizer.get());
    }

    /**
     * Only wraps the constructor; the providers are stored and not read until get is called.
     */
    public static EventSchedulerFactory create(Provider<Executor> executor,
                                                         Provider<BackendRegistry> backends,
                                                         Provider<WorkScheduler> workScheduler,
                                                         Provider<EntryStore> eventStore,
                                                         Provider<Synchronizer> synchronizer) {
        return new EventSchedulerFactory(executor, backends, workScheduler, eventStore, synchronizer);
    }

    /**
     * Builds a scheduler from ready values without any provider; get delegates here after
     * resolving its providers.
     */
    public static EventScheduler newScheduler(Executor executor, BackendRegistry backends, WorkScheduler workScheduler, EntryStore eventStore, Synchronizer synchronizer) {
        return new EventScheduler(executor, backends, workScheduler, eventStore, synchronizer);
    }
}
