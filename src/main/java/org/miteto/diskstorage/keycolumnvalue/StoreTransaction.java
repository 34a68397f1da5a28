package org.miteto.diskstorage.keycolumnvalue;

/**
 * A transaction of a store manager; commit and rollback end it.
 */
public interface StoreTransaction {

    void commit();

    void rollback();
}
