/*
 * Stores values under keys in one BerkeleyJE database, each call running in the BerkeleyJE
 * transaction of the BerkeleyJETx it is given. Plain reads use the manager's lock mode. A lock
 * only records the caller as holder of the key in the shared map, and its expected value is
 * checked by check when that transaction first inserts or deletes. Writes therefore go through
 * BerkeleyJETx.write before they touch the database, so a mismatch stops the transaction before
 * its first change.
 */
package org.miteto.diskstorage.berkeleyje;

import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

import java.util.Objects;
import java.util.concurrent.ConcurrentMap;

import org.miteto.diskstorage.BackendException;
import org.miteto.diskstorage.StaticBuffer;
import org.miteto.diskstorage.keycolumnvalue.StoreTransaction;
import org.miteto.diskstorage.keycolumnvalue.keyvalue.OrderedKeyValueStore;
import org.miteto.diskstorage.locking.PermanentLockingException;

/**
 * A BerkeleyJE database. Its locks are taken in the holders that all managers of the directory
 * share, so acquiring one never waits for a BerkeleyJE lock.
 */
public class BerkeleyJEKeyValueStore implements OrderedKeyValueStore {

    private final Database database;
    /**
     * Holder of each locked key, shared with BerkeleyJETx, which adds itself with putIfAbsent and
     * removes itself on commit or rollback.
     */
    final ConcurrentMap<StaticBuffer, BerkeleyJETx> holders;
    /**
     * Lock mode of get only; check reads with RMW whatever this is.
     */
    private final LockMode lockMode;

    BerkeleyJEKeyValueStore(Database database, ConcurrentMap<StaticBuffer, BerkeleyJETx> holders, LockMode lockMode) {
        this.database = database;
        this.holders = holders;
        this.lockMode = lockMode;
    }

    private StaticBuffer read(StaticBuffer key, BerkeleyJETx tx, LockMode mode) {
        DatabaseEntry value = new DatabaseEntry();
        // Any status but SUCCESS, such as a missing key, gives null, which is how an absent value
        // is compared with a null expected value.
        return database.get(tx.getTransaction(), new DatabaseEntry(key.getBytes()), value, mode) == OperationStatus.SUCCESS ?
            new StaticBuffer(value.getData()) : null;
    }

    @Override
    public StaticBuffer get(StaticBuffer key, StoreTransaction txh) throws BackendException {
        try {
            return read(key, (BerkeleyJETx) txh, lockMode);
        } catch (DatabaseException e) {
            throw new BackendException("Could not read " + key, e);
        }
    }

    @Override
    public void insert(StaticBuffer key, StaticBuffer value, StoreTransaction txh) throws BackendException {
        BerkeleyJETx tx = (BerkeleyJETx) txh;
        // Checks the transaction's locks before its first write; a mismatch throws, and the put
        // below never runs.
        tx.write();
        try {
            database.put(tx.getTransaction(), new DatabaseEntry(key.getBytes()), new DatabaseEntry(value.getBytes()));
        } catch (DatabaseException e) {
            throw new BackendException("Could not write " + key, e);
        }
    }

    @Override
    public void delete(StaticBuffer key, StoreTransaction txh) throws BackendException {
        BerkeleyJETx tx = (BerkeleyJETx) txh;
        tx.write();
        try {
            database.delete(tx.getTransaction(), new DatabaseEntry(key.getBytes()));
        } catch (DatabaseException e) {
            throw new BackendException("Could not delete " + key, e);
        }
    }

    @Override
    public void acquireLock(StaticBuffer key, StaticBuffer expectedValue, StoreTransaction txh) throws BackendException {
        ((BerkeleyJETx) txh).lock(this, key, expectedValue);
    }

    /**
     * Checks the expected value of a lock. RMW waits for the other writers of the record, so the
     * check reads its committed value whatever the lock mode of plain reads.
     */
    void check(StaticBuffer key, StaticBuffer expectedValue, BerkeleyJETx tx) throws PermanentLockingException {
        StaticBuffer value;
        try {
            value = read(key, tx, LockMode.RMW);
        } catch (LockConflictException e) {
            throw new PermanentLockingException("Could not check the expected value of " + key, e);
        }
        // Objects.equals counts null against null as a match, so a lock expecting no value passes
        // only while the key is still absent.
        if (!Objects.equals(expectedValue, value)) {
            throw new PermanentLockingException("Expected value mismatch for " + key + ": expected " +
                expectedValue + ", found " + value);
        }
    }

    @Override
    public void close() {
        database.close();
    }
}
