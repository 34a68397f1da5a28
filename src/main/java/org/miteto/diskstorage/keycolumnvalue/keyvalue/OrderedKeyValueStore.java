package org.miteto.diskstorage.keycolumnvalue.keyvalue;

import org.miteto.diskstorage.BackendException;
import org.miteto.diskstorage.StaticBuffer;
import org.miteto.diskstorage.keycolumnvalue.StoreTransaction;

/**
 * Values under keys, kept in the order of their keys.
 */
public interface OrderedKeyValueStore {

    /**
     * Returns the value of the key, or null where there is none.
     */
    StaticBuffer get(StaticBuffer key, StoreTransaction txh) throws BackendException;

    void insert(StaticBuffer key, StaticBuffer value, StoreTransaction txh) throws BackendException;

    void delete(StaticBuffer key, StoreTransaction txh) throws BackendException;

    /**
     * Locks the key for the transaction. Its value must be the expected value (null: none) when the
     * transaction writes.
     */
    void acquireLock(StaticBuffer key, StaticBuffer expectedValue, StoreTransaction txh) throws BackendException;

    void close();
}
