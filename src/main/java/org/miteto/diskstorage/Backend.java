package org.miteto.diskstorage;

import com.sleepycat.je.LockMode;

import org.miteto.diskstorage.berkeleyje.BerkeleyJEStoreManager;
import org.miteto.diskstorage.configuration.Configuration;
import org.miteto.diskstorage.configuration.ModifiableConfiguration;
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
        // Claims read the end uncommitted, so that they never wait for the record locks of each
        // other; the check of the lock reads the committed end
        idAuthority = new IDAuthority(storeManager, idStore, new ModifiableConfiguration().
            set(BerkeleyJEStoreManager.LOCK_MODE, LockMode.READ_UNCOMMITTED.toString()));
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
