/*
 * Shares one instance per directory string, giving each database name a concurrent map from
 * StaticBuffer keys to BerkeleyJETx values. Callers pair open with close, and the instance leaves
 * the registry once the last close brings its count to zero.
 */
package org.miteto.diskstorage.berkeleyje;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.miteto.diskstorage.StaticBuffer;

final class BerkeleyJELocks {

    private static final Map<String, BerkeleyJELocks> OPEN = new HashMap<>();

    private final String directory;

    private final ConcurrentMap<String, ConcurrentMap<StaticBuffer, BerkeleyJETx>> holders = new ConcurrentHashMap<>();

    // number of open managers sharing this instance; guarded by OPEN
    private int managers;

    private BerkeleyJELocks(String directory) {
        this.directory = directory;
    }

    static BerkeleyJELocks open(String directory) {
        final BerkeleyJELocks locks;
        synchronized (OPEN) {
            // A second open for the same directory gets the existing instance and its maps, not a
            // new one.
            locks = OPEN.computeIfAbsent(directory, BerkeleyJELocks::new);
            locks.managers++;
        }
        return locks;
    }

    void close() {
        synchronized (OPEN) {
            if(--managers == 0) {
                OPEN.remove(directory);
            }
        }
    }

    ConcurrentMap<StaticBuffer, BerkeleyJETx> holders(String databaseName) {
        // The map for a name is created on first request, and later calls with that name return
        // the same map.
        return holders.computeIfAbsent(databaseName, name -> new ConcurrentHashMap<>());
    }

}
