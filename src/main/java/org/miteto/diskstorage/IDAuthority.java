package org.miteto.diskstorage;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;

import org.miteto.diskstorage.configuration.Configuration;
import org.miteto.diskstorage.keycolumnvalue.KCVSUtil;
import org.miteto.diskstorage.keycolumnvalue.KeyColumnValueStore;
import org.miteto.diskstorage.keycolumnvalue.KeyColumnValueStoreManager;
import org.miteto.diskstorage.keycolumnvalue.StoreTransaction;
import org.miteto.diskstorage.util.StaticArrayEntry;

/**
 * Hands out blocks of IDs. The store keeps the end of the last block claimed for each partition and
 * namespace, in a row of its own, so the blocks of one pair never overlap.
 */
public class IDAuthority {

    private static final long BLOCK_SIZE = 1000;
    private static final StaticBuffer COLUMN = new StaticBuffer(new byte[0]);

    private final KeyColumnValueStoreManager manager;
    private final KeyColumnValueStore store;
    private final Configuration txConfig;

    public IDAuthority(KeyColumnValueStoreManager manager, KeyColumnValueStore store, Configuration txConfig) {
        this.manager = manager;
        this.store = store;
        this.txConfig = txConfig;
    }

    /**
     * Claims the next block of the partition and namespace. A claim locks the end it read as the
     * expected value; one that loses to another claim is tried again until the timeout.
     */
    public IDBlock getIDBlock(int partition, int namespace, Duration timeout) throws BackendException {
        StaticBuffer key = new StaticBuffer(ByteBuffer.allocate(2 * Integer.BYTES).putInt(partition).putInt(namespace).array());
        long deadline = System.nanoTime() + timeout.toNanos();
        while (true) {
            StoreTransaction tx = manager.beginTransaction(txConfig);
            try {
                StaticBuffer end = KCVSUtil.get(store, key, COLUMN, tx);
                long start = end == null ? 0 : ByteBuffer.wrap(end.getBytes()).getLong();
                store.acquireLock(key, COLUMN, end, tx);
                store.mutate(key, Collections.singletonList(StaticArrayEntry.of(COLUMN,
                    new StaticBuffer(ByteBuffer.allocate(Long.BYTES).putLong(start + BLOCK_SIZE).array()))),
                    KeyColumnValueStore.NO_DELETIONS, tx);
                tx.commit();
                return new IDBlock(start, BLOCK_SIZE);
            } catch (BackendException e) {
                tx.rollback();
                if (System.nanoTime() - deadline >= 0) {
                    throw new BackendException("No block of partition " + partition + " and namespace " +
                        namespace + " claimed within " + timeout, e);
                }
            }
        }
    }
}
