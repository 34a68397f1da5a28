package org.miteto.diskstorage.keycolumnvalue;

import java.util.Collections;
import java.util.List;

import org.miteto.diskstorage.BackendException;
import org.miteto.diskstorage.Entry;
import org.miteto.diskstorage.StaticBuffer;

/**
 * Rows of columns and their values, each row under a key.
 */
public interface KeyColumnValueStore {

    List<StaticBuffer> NO_DELETIONS = Collections.emptyList();

    /**
     * Returns the value of the column in the row of the key, or null where there is none.
     */
    StaticBuffer get(StaticBuffer key, StaticBuffer column, StoreTransaction txh) throws BackendException;

    void mutate(StaticBuffer key, List<Entry> additions, List<StaticBuffer> deletions, StoreTransaction txh) throws BackendException;

    /**
     * Locks the column of the key for the transaction. Its value must be the expected value (null:
     * none) when the transaction writes.
     */
    void acquireLock(StaticBuffer key, StaticBuffer column, StaticBuffer expectedValue, StoreTransaction txh) throws BackendException;

    void close();
}
