/*
 * Declares how drops are recorded by time, reason and details, how Stats are read, and flushing.
 */
package app.store;

import app.events.DropInfo;
import app.events.Stats;

public interface EventSink {

    Stats getStats();

    void recordDrop(long timestamp, DropInfo.DropReason dropReason, String details);

    void flush();
}
