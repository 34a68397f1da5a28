/*
 * Maps each key and column pair onto one key of an ordered key-value store, so that the columns of
 * a row become keys sharing a prefix. get, acquireLock and mutate all translate their arguments
 * through concatenate and pass the caller's transaction on unchanged.
 */
package org.miteto.diskstorage.keycolumnvalue.keyvalue;

import java.nio.ByteBuffer;
import java.util.List;

import org.miteto.diskstorage.BackendException;
import org.miteto.diskstorage.Entry;
import org.miteto.diskstorage.StaticBuffer;
import org.miteto.diskstorage.keycolumnvalue.KeyColumnValueStore;
import org.miteto.diskstorage.keycolumnvalue.StoreTransaction;

/**
 * A {@link KeyColumnValueStore} over an {@link OrderedKeyValueStore}: each column of a key is a key
 * of its own, the length of the key, the key and the column.
 */
public class OrderedKeyValueStoreAdapter implements KeyColumnValueStore {

    private final OrderedKeyValueStore store;

    public OrderedKeyValueStoreAdapter(OrderedKeyValueStore store) {
        this.store = store;
    }

    /**
     * The length prefix keeps pairs apart: key [1,2] with column [3] and key [1] with column [2,3]
     * both run 1,2,3, but their prefixes hold 2 and 1.
     */
    private static StaticBuffer concatenate(StaticBuffer key, StaticBuffer column) {
        byte[] keyBytes = key.getBytes();
        byte[] columnBytes = column.getBytes();
        // An 8-byte key with an empty column gives 4 + 8 + 0 = 12 bytes.
        return new StaticBuffer(ByteBuffer.allocate(Integer.BYTES + keyBytes.length + columnBytes.length).
            putInt(keyBytes.length).put(keyBytes).put(columnBytes).array());
    }

    @Override
    public StaticBuffer get(StaticBuffer key, StaticBuffer column, StoreTransaction txh) throws BackendException {
        return store.get(concatenate(key, column), txh);
    }

    @Override
    public void mutate(StaticBuffer key, List<Entry> additions, List<StaticBuffer> deletions, StoreTransaction txh) throws BackendException {
        // Deletions run before additions, so a column in both lists ends with the added value.
        for (StaticBuffer column : deletions) {
            store.delete(concatenate(key, column), txh);
        }
        for (Entry entry : additions) {
            store.insert(concatenate(key, entry.getColumn()), entry.getValue(), txh);
        }
    }

    @Override
    public void acquireLock(StaticBuffer key, StaticBuffer column, StaticBuffer expectedValue, StoreTransaction txh) throws BackendException {
        store.acquireLock(concatenate(key, column), expectedValue, txh);
    }

    @Override
    public void close() {
        store.close();
    }
}
