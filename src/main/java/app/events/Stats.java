/*
 * Keeps a private unmodifiable copy of dropped-event counts per reason, so later changes to the
 * caller's map do not show here.
 */
package app.events;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * What an event sink has recorded: how many events it dropped, by reason.
 */
public final class Stats {

    private final Map<DropInfo.DropReason, Long> droppedCounts;

    public Stats(Map<DropInfo.DropReason, Long> droppedCounts) {
        // EnumMap's copy constructor throws on an empty map that is not itself an EnumMap, so
        // empty input gets a fresh map keyed by the enum class.
        this.droppedCounts = Collections.unmodifiableMap(droppedCounts.isEmpty()
                ? new EnumMap<DropInfo.DropReason, Long>(DropInfo.DropReason.class)
                : new EnumMap<>(droppedCounts));
    }

    public long getDroppedCount(DropInfo.DropReason reason) {
        final Long count = droppedCounts.get(reason);
        // A reason with no entry reads as 0.
        return count == null ? 0 : count;
    }
}
