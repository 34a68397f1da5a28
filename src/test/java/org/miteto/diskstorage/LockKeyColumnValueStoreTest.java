/*
 * Abstract JUnit 5 base whose subclass supplies openStorageManager for a backend. setUp fills the
 * three arrays by index, so tx[i][j] is begun on manager[i] and works with store[i]. The tests
 * call acquireLock and mutate on those stores through matching transactions. tearDown rolls back
 * every transaction, then closes each store and its manager. getTxConfig may be overridden to
 * change the configuration every transaction starts with.
 */
package org.miteto.diskstorage;

import static org.miteto.diskstorage.KeyValueStoreUtil.getBuffer;

import java.util.Collections;

import org.miteto.diskstorage.configuration.Configuration;
import org.miteto.diskstorage.configuration.ModifiableConfiguration;
import org.miteto.diskstorage.keycolumnvalue.KCVSUtil;
import org.miteto.diskstorage.keycolumnvalue.KeyColumnValueStore;
import org.miteto.diskstorage.keycolumnvalue.KeyColumnValueStoreManager;
import org.miteto.diskstorage.keycolumnvalue.StoreTransaction;
import org.miteto.diskstorage.util.StaticArrayEntry;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Lock tests of a store manager: two managers on cleared storage, each with a store named "test"
 * and two transactions.
 */
public abstract class LockKeyColumnValueStoreTest {

    /**
     * Index 0 and 1 hold two separately opened managers; store and tx use the same index.
     */
    protected KeyColumnValueStoreManager[] manager = new KeyColumnValueStoreManager[2];
    protected KeyColumnValueStore[] store = new KeyColumnValueStore[2];
    protected StoreTransaction[][] tx = new StoreTransaction[2][2];

    /**
     * The id is the array index, 0 or 1; the subclass decides how it uses it.
     */
    public abstract KeyColumnValueStoreManager openStorageManager(int id, Configuration baseConfig) throws BackendException;

    public Configuration getTxConfig() {
        return new ModifiableConfiguration();
    }

    public StoreTransaction newTransaction(KeyColumnValueStoreManager manager) {
        return manager.beginTransaction(getTxConfig());
    }

    @BeforeEach
    public void setUp() throws BackendException {
        // A separate manager with id 0 clears storage first, so data written by an earlier test
        // cannot affect this one.
        openStorageManager(0, new ModifiableConfiguration()).clearStorage();
        for (int i = 0; i < manager.length; i++) {
            manager[i] = openStorageManager(i, new ModifiableConfiguration());
            store[i] = manager[i].openDatabase("test");
            for (int j = 0; j < tx[i].length; j++) {
                tx[i][j] = newTransaction(manager[i]);
            }
        }
    }

    @AfterEach
    public void tearDown() {
        // The transactions end before any store or manager closes
        for (StoreTransaction[] transactions : tx) {
            for (StoreTransaction transaction : transactions) {
                transaction.rollback();
            }
        }
        for (int i = 0; i < manager.length; i++) {
            store[i].close();
            manager[i].close();
        }
    }

    /**
     * A lock excludes other transactions from its key and column alone, and its holder may take it
     * again.
     */
    @Test
    public void testLocksOfOtherKeysAndColumnsDoNotConflict() throws BackendException {
        // A thrown exception fails the test, so these calls only check that no conflict is raised.
        store[0].acquireLock(getBuffer("key"), getBuffer("column"), null, tx[0][0]);
        // The same transaction takes the same lock again.
        store[0].acquireLock(getBuffer("key"), getBuffer("column"), null, tx[0][0]);
        // Another transaction on the other manager locks the same key with another column.
        store[1].acquireLock(getBuffer("key"), getBuffer("other"), null, tx[1][0]);
        store[1].acquireLock(getBuffer("other"), getBuffer("column"), null, tx[1][0]);
        // The same bytes, split between key and column in another place
        store[1].acquireLock(getBuffer("keyc"), getBuffer("olumn"), null, tx[1][0]);
    }

    @Test
    public void testMutateDeletesAColumn() throws BackendException {
        store[0].mutate(getBuffer("key"), Collections.singletonList(StaticArrayEntry.of(getBuffer("column"), getBuffer("value"))),
            KeyColumnValueStore.NO_DELETIONS, tx[0][0]);
        // No additions and one deletion, in the same transaction as the write.
        store[0].mutate(getBuffer("key"), Collections.emptyList(), Collections.singletonList(getBuffer("column")), tx[0][0]);
        // Null means the column is gone; the read uses tx[0][0] with no commit in between.
        Assertions.assertNull(KCVSUtil.get(store[0], getBuffer("key"), getBuffer("column"), tx[0][0]));
    }
}
