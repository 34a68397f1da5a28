package org.miteto.diskstorage.keycolumnvalue;

import org.miteto.diskstorage.BackendException;
import org.miteto.diskstorage.StaticBuffer;

public final class KCVSUtil {

    private KCVSUtil() {
    }

    /**
     * Returns the value of the column in the row of the key, or null where there is none.
     */
    public static StaticBuffer get(KeyColumnValueStore store, StaticBuffer key, StaticBuffer column, StoreTransaction txh) throws BackendException {
        return store.get(key, column, txh);
    }
}
