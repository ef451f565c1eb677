/*
 * Declares a closeable store of rows grouped by Key, with bulk insert, update and load, per-group
 * lookup, an emptiness check, timestamps and pruning.
 */
package app.store;

import app.model.Entity;
import app.model.Key;

import java.io.Closeable;

public interface EntryStore extends Closeable {

    void insertAll(Iterable rows);

    Iterable findAll(Key group);

    boolean isEmpty(Key group);

    Row persist(Key group, Entity entity);

    void setTimestamp(Key group, long timeError);

    int prune();

    void updateAll(Iterable rows);

    Iterable loadAll();

    long getTimestamp(Key group);
}
