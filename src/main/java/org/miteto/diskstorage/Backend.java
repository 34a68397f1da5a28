package org.miteto.diskstorage;

import org.miteto.diskstorage.berkeleyje.BerkeleyJEStoreManager;
import org.miteto.diskstorage.configuration.Configuration;
import org.miteto.diskstorage.keycolumnvalue.KeyColumnValueStore;
import org.miteto.diskstorage.keycolumnvalue.KeyColumnValueStoreManager;
import org.miteto.diskstorage.keycolumnvalue.keyvalue.OrderedKeyValueStoreManagerAdapter;

/**
 * The storage of a graph: a BerkeleyJE store manager in the configured directory, and the ID
 * authority over its store of claimed ID blocks.
 */
public class Backend {

    private final KeyColumnValueStoreManager storeManager;
    private final KeyColumnValueStore idStore;
    private final IDAuthority idAuthority;

    public Backend(Configuration configuration) {
        storeManager = new OrderedKeyValueStoreManagerAdapter(new BerkeleyJEStoreManager(configuration));
        idStore = storeManager.openDatabase("ids");
        idAuthority = new IDAuthority(storeManager, idStore);
    }

    public KeyColumnValueStoreManager getStoreManager() {
        return storeManager;
    }

    public IDAuthority getIDAuthority() {
        return idAuthority;
    }

    public void close() {
        idStore.close();
        storeManager.close();
    }
}
