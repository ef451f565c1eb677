/*
 * Supplies an EventStore built by EventStoreBuilder from the clock provider's current value,
 * passing the built store through Preconditions.checkNotNull before returning it.
 */
package app.dispatch;

import scheduling.EventStore;

import inject.Provider;

import clock.Clock;

import provider.Factory;
import provider.Preconditions;

public final class EventStoreFactory implements Factory<EventStore> {
    private final Provider<Clock> clock;

    public EventStoreFactory(Provider<Clock> clock) {
        this.clock = clock;
    }

    @Override
    public EventStore get() {
        // Reads the clock provider on each call, so every get builds a fresh store.
        return provideEventStore(clock.get());
    }

    public static EventStoreFactory create(Provider<Clock> clock) {
        return new EventStoreFactory(clock);
    }

    public static EventStore provideEventStore(Clock clock) {
        return Preconditions.checkNotNull(EventStoreBuilder.build(clock));
    }
}
