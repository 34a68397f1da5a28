package org.miteto.diskstorage;

/**
 * A column and its value in the row of a key.
 */
public interface Entry {

    StaticBuffer getColumn();

    StaticBuffer getValue();
}
