/*
 * Holds a BerkeleyJE transaction and the keys it claimed in the holder maps of
 * BerkeleyJEKeyValueStore. The store calls lock from acquireLock and write from each insert or
 * delete. A key held by another transaction fails at once rather than waiting, so callers such as
 * IDAuthority retry.
 */
package org.miteto.diskstorage.berkeleyje;

import com.sleepycat.je.Transaction;

import java.util.ArrayList;
import java.util.List;

import org.miteto.diskstorage.StaticBuffer;
import org.miteto.diskstorage.keycolumnvalue.StoreTransaction;
import org.miteto.diskstorage.locking.PermanentLockingException;

/**
 * A BerkeleyJE transaction, none without transactions, and the locks it holds. The expected values
 * of the locks are checked at the first write; commit and rollback release the locks.
 */
public class BerkeleyJETx implements StoreTransaction {

    private record Lock(BerkeleyJEKeyValueStore store, StaticBuffer key, StaticBuffer expectedValue) {
    }

    private final Transaction transaction;
    private final List<Lock> locks = new ArrayList<>();
    /**
     * Set only after every lock's check passes; once set, further locks are refused and no check
     * runs again.
     */
    private boolean written;

    BerkeleyJETx(Transaction transaction) {
        this.transaction = transaction;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    void lock(BerkeleyJEKeyValueStore store, StaticBuffer key, StaticBuffer expectedValue) throws PermanentLockingException {
        if (transaction == null) {
            // Without transactions locks don't exclude each other
            return;
        }
        if (written) {
            throw new PermanentLockingException("Lock on " + key + " after the first write of the transaction");
        }
        // Atomic claim; a second lock by the same transaction on a key it holds passes and records
        // the key once more.
        BerkeleyJETx holder = store.holders.putIfAbsent(key, this);
        if (holder != null && holder != this) {
            throw new PermanentLockingException("Lock on " + key + " is held by another transaction");
        }
        locks.add(new Lock(store, key, expectedValue));
    }

    void write() throws PermanentLockingException {
        if (!written) {
            for (Lock lock : locks) {
                lock.store.check(lock.key, lock.expectedValue, this);
            }
            written = true;
        }
    }

    @Override
    public void commit() {
        try {
            if (transaction != null) {
                transaction.commit();
            }
        } finally {
            // In finally so the keys are freed even when the BerkeleyJE commit throws.
            release();
        }
    }

    @Override
    public void rollback() {
        try {
            if (transaction != null) {
                transaction.abort();
            }
        } finally {
            release();
        }
    }

    private void release() {
        for (Lock lock : locks) {
            // remove(key, this) frees only keys this transaction still holds, so a duplicate
            // record is harmless.
            lock.store.holders.remove(lock.key, this);
        }
        locks.clear();
    }
}
