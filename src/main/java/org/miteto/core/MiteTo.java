package org.miteto.core;

/**
 * An open graph database.
 */
public interface MiteTo {

    void close();
}
