package org.miteto.diskstorage.keycolumnvalue.keyvalue;

import org.miteto.diskstorage.configuration.Configuration;
import org.miteto.diskstorage.keycolumnvalue.StoreTransaction;

public interface OrderedKeyValueStoreManager {

    OrderedKeyValueStore openDatabase(String name);

    StoreTransaction beginTransaction(Configuration txConfig);

    void close();

    /**
     * Closes the manager and deletes all that it stored.
     */
    void clearStorage();
}
