/*
 * Supplies the WorkScheduler by handing the Android context, the entry store, an EventStore and a
 * clock to JobSchedulerFactory.create. Each get call reads all four providers and builds a new
 * scheduler.
 */
package app.dispatch;

import android.content.Context;

import app.store.EntryStore;

import scheduling.EventStore;
import scheduling.WorkScheduler;

import inject.Provider;

import clock.Clock;

import provider.Factory;
import provider.Preconditions;

public final class SchedulerFactory implements Factory<WorkScheduler> {
    private final Provider<Context> context;
    private final Provider<EntryStore> eventStore;
    /**
     * Despite its name, this provider yields the scheduling EventStore, which is passed as the
     * third argument to JobSchedulerFactory.create.
     */
    private final Provider<EventStore> jobInfo;
    private final Provider<Clock> clock;

    public SchedulerFactory(Provider<Context> context,
                            Provider<EntryStore> eventStore,
                            Provider<EventStore> jobInfo,
                            Provider<Clock> clock) {
        this.context = context;
        this.eventStore = eventStore;
        this.jobInfo = jobInfo;
        this.clock = clock;
    }

    @Override
    public WorkScheduler get() {
        return provideScheduler(context.get(), eventStore.get(), jobInfo.get(), clock.get());
    }

    public static SchedulerFactory create(Provider<Context> context,
                                          Provider<EntryStore> eventStore,
                                          Provider<EventStore> jobInfo,
                                          Provider<Clock> clock) {
        return new SchedulerFactory(context, eventStore, jobInfo, clock);
    }

    /**
     * Wraps JobSchedulerFactory.create in Preconditions.checkNotNull; the argument order here must
     * match that factory's parameter order.
     */
    public static WorkScheduler provideScheduler(Context context, EntryStore eventStore, EventStore jobInfo, Clock clock) {
        return Preconditions.checkNotNull(JobSchedulerFactory.create(
                context, eventStore, jobInfo, clock));
    }
}
