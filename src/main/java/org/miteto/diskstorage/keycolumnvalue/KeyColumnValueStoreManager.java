package org.miteto.diskstorage.keycolumnvalue;

import org.miteto.diskstorage.configuration.Configuration;

public interface KeyColumnValueStoreManager {

    KeyColumnValueStore openDatabase(String name);

    StoreTransaction beginTransaction(Configuration txConfig);

    void close();

    /**
     * Closes the manager and deletes all that it stored.
     */
    void clearStorage();
}
