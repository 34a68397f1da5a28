/*
 * Runs the shared lock store tests on BerkeleyJE through the ordered key-value adapter. It
 * disables the inherited cases about lock expiry and the mocked multi-store locker, and adds cases
 * for how BerkeleyJE locks behave. Contention fails instead of waiting, and committing or rolling
 * back releases locks. The expected value is checked at a transaction's first write, against the
 * committed value. Managers without transactions or on another directory don't share locks. The
 * tests use the inherited store, manager and tx arrays, indexed by manager and then by
 * transaction. After committing or rolling back a transaction, a test replaces it with
 * newTransaction so that later steps and the teardown find a live one.
 */
package org.miteto.diskstorage.berkeleyje;

import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.LockMode;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.miteto.BerkeleyStorageSetup;
import org.miteto.StorageSetup;
import org.miteto.diskstorage.BackendException;
import org.miteto.diskstorage.Entry;
import org.miteto.diskstorage.KeyValueStoreUtil;
import org.miteto.diskstorage.LockKeyColumnValueStoreTest;
import org.miteto.diskstorage.StaticBuffer;
import org.miteto.diskstorage.configuration.Configuration;
import org.miteto.diskstorage.keycolumnvalue.KCVSUtil;
import org.miteto.diskstorage.keycolumnvalue.KeyColumnValueStore;
import org.miteto.diskstorage.keycolumnvalue.KeyColumnValueStoreManager;
import org.miteto.diskstorage.keycolumnvalue.StoreTransaction;
import org.miteto.diskstorage.keycolumnvalue.keyvalue.OrderedKeyValueStoreManagerAdapter;
import org.miteto.diskstorage.locking.PermanentLockingException;
import org.miteto.diskstorage.util.StaticArrayEntry;
import org.miteto.graphdb.configuration.GraphDatabaseConfiguration;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;

public class BerkeleyLockKeyColumnValueStoreTest extends LockKeyColumnValueStoreTest {

    /**
     * This reason is shared by the three disabled expiry tests, since a BerkeleyJE lock has no
     * expiry to test.
     */
    private static final String NO_EXPIRY = "A BerkeleyJE lock is held until its " +
        "transaction commits or rolls back";

    /**
     * One key and column with two distinct values, so that a test can tell whose write was
     * committed.
     */
    private final StaticBuffer key = KeyValueStoreUtil.getBuffer("testkey");
    private final StaticBuffer column = KeyValueStoreUtil.getBuffer("col1");
    private final StaticBuffer value = KeyValueStoreUtil.getBuffer("val1");
    private final StaticBuffer otherValue = KeyValueStoreUtil.getBuffer("val2");

    /**
     * The id and baseConfig are ignored, so every manager gets the same BerkeleyJE configuration.
     * The contention tests rely on the managers opened here seeing each other's locks.
     */
    @Override
    public KeyColumnValueStoreManager openStorageManager(int id, Configuration baseConfig) throws BackendException {
        return openStorageManager(BerkeleyStorageSetup.getBerkeleyJEConfiguration());
    }

    /**
     * The adapter lets the BerkeleyJE key-value manager serve the key-column-value interface that
     * the tests call.
     */
    private static KeyColumnValueStoreManager openStorageManager(Configuration configuration) throws BackendException {
        return new OrderedKeyValueStoreManagerAdapter(new BerkeleyJEStoreManager(configuration));
    }

    /**
     * Builds the one-entry addition list that mutate takes for the shared column.
     */
    private List<Entry> entry(StaticBuffer value) {
        return Collections.singletonList(StaticArrayEntry.of(column, value));
    }

    /**
     * A transaction can't acquire a lock that another transaction holds.
     */
    @Test
    public void testRemoteLockContention() throws BackendException {
        store[0].acquireLock(key, column, null, tx[0][0]);

        // tx[1][0] must fail because tx[0][0] holds the lock on the same key and column.
        Assertions.assertThrows(PermanentLockingException.class, () -> {
            store[1].acquireLock(key, column, null, tx[1][0]);
        });

        store[0].mutate(key, entry(value),
            KeyColumnValueStore.NO_DELETIONS, tx[0][0]);
        tx[0][0].commit();
        tx[0][0] = newTransaction(manager[0]);

        // The expected value is value because tx[0][0] committed it; a null expectation would fail
        // the check at the write below.
        store[1].acquireLock(key, column, value, tx[1][1]);
        store[1].mutate(key, entry(otherValue),
            KeyColumnValueStore.NO_DELETIONS, tx[1][1]);
        tx[1][1].commit();
        tx[1][1] = newTransaction(manager[1]);

        // Reading through the other manager shows the write of tx[1][1] committed and visible.
        Assertions.assertEquals(otherValue, KCVSUtil.get(store[0], key, column, tx[0][0]));
    }

    @Disabled(NO_EXPIRY)
    @Test
    public void expiredLocalLockIsIgnored() {
    }

    @Disabled(NO_EXPIRY)
    @Test
    public void expiredRemoteLockIsIgnored() {
    }

    @Disabled(NO_EXPIRY)
    @Test
    public void repeatLockingDoesNotExtendExpiration() {
    }

    @Disabled("BerkeleyJE doesn't use the expected value checking store which " +
        "this test runs with a mock locker; it closes the store manager while " +
        "its databases are open, which BerkeleyJE refuses, and leaves its " +
        "BerkeleyJE transactions open")
    @Test
    public void testLocksOnMultipleStores() {
    }

    /**
     * Committing or rolling back a transaction releases its locks.
     */
    @Test
    public void testCommitAndRollbackReleaseTheLocks() throws BackendException {
        // After the rollback, nothing is stored, so tx[1][0] can take the lock with a null
        // expected value only if the rollback released the lock.
        store[0].acquireLock(key, column, null, tx[0][0]);
        tx[0][0].rollback();
        tx[0][0] = newTransaction(manager[0]);

        store[1].acquireLock(key, column, null, tx[1][0]);
        store[1].mutate(key, entry(value),
            KeyColumnValueStore.NO_DELETIONS, tx[1][0]);
        tx[1][0].commit();
        tx[1][0] = newTransaction(manager[1]);

        // This lock succeeds only if the commit of tx[1][0] released its lock, and it expects the
        // value that tx[1][0] committed.
        store[0].acquireLock(key, column, value, tx[0][0]);
        store[0].mutate(key, entry(otherValue),
            KeyColumnValueStore.NO_DELETIONS, tx[0][0]);
        tx[0][0].commit();
        tx[0][0] = newTransaction(manager[0]);

        Assertions.assertEquals(otherValue, KCVSUtil.get(store[1], key, column, tx[1][0]));
    }

    /**
     * The expected value of a lock is checked when its transaction first writes.
     */
    @Test
    public void testExpectedValueIsCheckedWhenTheTransactionFirstWrites() throws BackendException {
        // Taking the lock doesn't check the value; tx[1][0] then commits value without taking any
        // lock.
        store[0].acquireLock(key, column, null, tx[0][0]);
        store[1].mutate(key, entry(value),
            KeyColumnValueStore.NO_DELETIONS, tx[1][0]);
        tx[1][0].commit();
        tx[1][0] = newTransaction(manager[1]);
        // The first write of tx[0][0] checks its null expectation against the committed value,
        // finds a mismatch and throws.
        PermanentLockingException failure = Assertions.assertThrows(
            PermanentLockingException.class, () -> {
                store[0].mutate(key, entry(otherValue),
                    KeyColumnValueStore.NO_DELETIONS, tx[0][0]);
            });
        Assertions.assertTrue(failure.getMessage().startsWith("Expected value mismatch for"), failure::toString);
        tx[0][0].rollback();
        tx[0][0] = newTransaction(manager[0]);

        // The failed transaction was rolled back, so the value committed by tx[1][0] remains.
        Assertions.assertEquals(value, KCVSUtil.get(store[0], key, column, tx[0][0]));
    }

    @Test
    public void testLockAfterTheFirstWriteFails() throws BackendException {
        store[0].mutate(key, entry(value),
            KeyColumnValueStore.NO_DELETIONS, tx[0][0]);
        Assertions.assertThrows(PermanentLockingException.class, () -> {
            store[0].acquireLock(key, column, null, tx[0][0]);
        });
    }

    @Test
    public void testCheckFailsOnTheRecordLockOfAnotherTransaction() throws BackendException {
        // The uncommitted write leaves tx[1][0] holding the BerkeleyJE record lock. acquireLock
        // still succeeds, so the conflict shows up only when the check reads the record.
        store[1].mutate(key, entry(value),
            KeyColumnValueStore.NO_DELETIONS, tx[1][0]);
        store[0].acquireLock(key, column, null, tx[0][0]);
        ((BerkeleyJETx) tx[0][0]).getTransaction().setLockTimeout(100, TimeUnit.MILLISECONDS);

        // With a 100 ms lock timeout, the check gives up on the record lock of tx[1][0] and fails
        // with a LockConflictException as its cause. The rollback in finally frees tx[0][0] even
        // if no exception is thrown.
        PermanentLockingException failure;
        try {
            failure = Assertions.assertThrows(PermanentLockingException.class, () -> {
                store[0].mutate(key, entry(otherValue),
                    KeyColumnValueStore.NO_DELETIONS, tx[0][0]);
            });
        } finally {
            tx[0][0].rollback();
            tx[0][0] = newTransaction(manager[0]);
        }
        Assertions.assertTrue(failure.getCause() instanceof LockConflictException,
            failure::toString);
        tx[1][0].commit();
        tx[1][0] = newTransaction(manager[1]);

        // After tx[1][0] commits, its record lock is gone, and the check finds value as expected.
        store[0].acquireLock(key, column, value, tx[0][0]);
        store[0].mutate(key, entry(otherValue),
            KeyColumnValueStore.NO_DELETIONS, tx[0][0]);
        tx[0][0].commit();
        tx[0][0] = newTransaction(manager[0]);

        Assertions.assertEquals(otherValue, KCVSUtil.get(store[1], key, column, tx[1][0]));
    }

    /**
     * Even a read-uncommitted store checks the expected value against the committed value.
     */
    @Test
    public void testCheckReadsTheCommittedValue() throws Exception {
        // A manager in READ_UNCOMMITTED mode can see the uncommitted write of tx[1][0], as the
        // first assertion shows.
        KeyColumnValueStoreManager uncommittedManager = openStorageManager(
            BerkeleyStorageSetup.getBerkeleyJEConfiguration().
                set(BerkeleyJEStoreManager.LOCK_MODE, LockMode.READ_UNCOMMITTED.toString()));
        KeyColumnValueStore uncommittedStore = uncommittedManager.openDatabase("test");
        StoreTransaction reader = uncommittedManager.beginTransaction(getTxConfig());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            store[1].mutate(key, entry(value),
                KeyColumnValueStore.NO_DELETIONS, tx[1][0]);
            Assertions.assertEquals(value, KCVSUtil.get(uncommittedStore, key, column, reader));
            // The lock expects no value, which is true of the committed state but false of the
            // uncommitted one that reader just saw.
            uncommittedStore.acquireLock(key, column, null, reader);
            ((BerkeleyJETx) reader).getTransaction().setLockTimeout(10, TimeUnit.SECONDS);
            // The background rollback, after 200 ms, ends the uncommitted write. The 10 s lock
            // timeout gives the check enough time to wait for it.
            Future<?> rollback = executor.submit(() -> {
                Thread.sleep(200);
                tx[1][0].rollback();
                return null;
            });
            // The check waits for the record lock of tx[1][0] and, after the rollback, finds no
            // committed value, matching null. A check that used the uncommitted value would throw
            // here.
            try {
                uncommittedStore.mutate(key, entry(otherValue),
                    KeyColumnValueStore.NO_DELETIONS, reader);
            } finally {
                // Waiting for the rollback task keeps tx[1][0] from being replaced while the other
                // thread is still using it.
                rollback.get(10, TimeUnit.SECONDS);
                tx[1][0] = newTransaction(manager[1]);
            }
            reader.commit();

            Assertions.assertEquals(otherValue, KCVSUtil.get(store[0], key, column, tx[0][0]));
        } finally {
            executor.shutdown();
            reader.rollback();
            uncommittedStore.close();
            uncommittedManager.close();
        }
    }

    /**
     * Acquiring a lock fails instead of waiting for another transaction that holds it.
     */
    @Test
    public void testLockNeverWaitsForAnotherTransaction() throws Exception {
        // tx[1][0] holds the record lock on recordKey through its uncommitted write, and tx[0][0]
        // holds the lock on key.
        StaticBuffer recordKey = KeyValueStoreUtil.getBuffer("record");
        store[1].mutate(recordKey, entry(value),
            KeyColumnValueStore.NO_DELETIONS, tx[1][0]);

        store[0].acquireLock(key, column, null, tx[0][0]);
        ((BerkeleyJETx) tx[0][0]).getTransaction().setLockTimeout(10, TimeUnit.SECONDS);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // The first write of tx[0][0] runs on another thread because it blocks on the record
            // lock of tx[1][0] for up to 10 s.
            Future<?> write = executor.submit(() -> {
                store[0].mutate(recordKey, entry(otherValue),
                    KeyColumnValueStore.NO_DELETIONS, tx[0][0]);
                return null;
            });

            try {
                // If acquireLock waited for tx[0][0] here, each transaction would wait for the
                // other. It must throw instead. The rollback in finally then frees the record, so
                // the background write can finish.
                Assertions.assertThrows(PermanentLockingException.class, () -> {
                    store[1].acquireLock(key, column, null, tx[1][0]);
                });
            } finally {
                tx[1][0].rollback();
                tx[1][0] = newTransaction(manager[1]);
            }
            write.get(10, TimeUnit.SECONDS);
            tx[0][0].commit();
            tx[0][0] = newTransaction(manager[0]);
        } finally {
            executor.shutdown();
        }

        Assertions.assertEquals(otherValue, KCVSUtil.get(store[1], recordKey, column, tx[1][0]));
    }

    /**
     * Without transactions the locks of different store transactions don't conflict.
     */
    @Test
    public void testNoLocksWithoutTransactions() throws BackendException {
        // A separate home directory keeps this non-transactional store apart from the default one,
        // and clearStorage removes its data afterwards.
        KeyColumnValueStoreManager nonTransactional = openStorageManager(
            BerkeleyStorageSetup.getBerkeleyJEConfiguration(
                StorageSetup.getHomeDir("berkeleyje-no-transactions")).
                set(GraphDatabaseConfiguration.STORAGE_TRANSACTIONAL, false));
        KeyColumnValueStore nonTransactionalStore = nonTransactional.openDatabase("test");
        try {
            StoreTransaction first = nonTransactional.beginTransaction(getTxConfig());
            StoreTransaction second = nonTransactional.beginTransaction(getTxConfig());
            // Both store transactions get the same lock without conflict, and each write is
            // applied.
            nonTransactionalStore.acquireLock(key, column, null, first);
            nonTransactionalStore.acquireLock(key, column, null, second);
            nonTransactionalStore.mutate(key, entry(value),
                KeyColumnValueStore.NO_DELETIONS, first);
            nonTransactionalStore.mutate(key, entry(otherValue),
                KeyColumnValueStore.NO_DELETIONS, second);
            first.commit();
            second.commit();

            StoreTransaction reader = nonTransactional.beginTransaction(getTxConfig());
            // The last write, from second, is the value that remains.
            Assertions.assertEquals(otherValue, KCVSUtil.get(nonTransactionalStore, key, column, reader));
            reader.commit();
        } finally {
            nonTransactionalStore.close();
            nonTransactional.clearStorage();
        }
    }

    /**
     * A store manager of another directory doesn't conflict with the locks of this one.
     */
    @Test
    public void testManagerOfAnotherDirectoryHasLocksOfItsOwn() throws BackendException {
        // A manager on another home directory keeps a separate lock table. Its transaction gets
        // the lock that tx[0][0] holds, and its first write passes the null check because its
        // store is empty.
        KeyColumnValueStoreManager elsewhere = openStorageManager(
            BerkeleyStorageSetup.getBerkeleyJEConfiguration(
                StorageSetup.getHomeDir("berkeleyje-elsewhere")));
        KeyColumnValueStore elsewhereStore = elsewhere.openDatabase("test");
        StoreTransaction elsewhereTx = elsewhere.beginTransaction(getTxConfig());
        try {
            store[0].acquireLock(key, column, null, tx[0][0]);
            elsewhereStore.acquireLock(key, column, null, elsewhereTx);

            elsewhereStore.mutate(key, entry(value),
                KeyColumnValueStore.NO_DELETIONS, elsewhereTx);
        } finally {
            elsewhereTx.rollback();
            elsewhereStore.close();
            elsewhere.clearStorage();
        }
    }
}
