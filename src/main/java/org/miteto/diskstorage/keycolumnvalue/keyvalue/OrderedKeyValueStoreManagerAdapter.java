/*
 * Lifts an ordered key-value manager to key-column-value use: each database it opens is wrapped in
 * a new OrderedKeyValueStoreAdapter, while transactions, close and clearing go straight to the
 * wrapped manager.
 */
package org.miteto.diskstorage.keycolumnvalue.keyvalue;

import org.miteto.diskstorage.configuration.Configuration;
import org.miteto.diskstorage.keycolumnvalue.KeyColumnValueStore;
import org.miteto.diskstorage.keycolumnvalue.KeyColumnValueStoreManager;
import org.miteto.diskstorage.keycolumnvalue.StoreTransaction;

/**
 * A {@link KeyColumnValueStoreManager} over an {@link OrderedKeyValueStoreManager}.
 */
public class OrderedKeyValueStoreManagerAdapter implements KeyColumnValueStoreManager {

    private final OrderedKeyValueStoreManager manager;

    public OrderedKeyValueStoreManagerAdapter(OrderedKeyValueStoreManager manager) {
        this.manager = manager;
    }

    public OrderedKeyValueStoreManager getManager() {
        return manager;
    }

    @Override
    public KeyColumnValueStore openDatabase(String name) {
        return new OrderedKeyValueStoreAdapter(manager.openDatabase(name));
    }

    @Override
    public StoreTransaction beginTransaction(Configuration txConfig) {
        // The transaction is returned as is, so the wrapped stores receive the object their own
        // manager created, such as a BerkeleyJETx.
        return manager.beginTransaction(txConfig);
    }

    @Override
    public void close() {
        manager.close();
    }

    @Override
    public void clearStorage() {
        manager.clearStorage();
    }
}
