/*
 * Opens the graph's storage as soon as it is built, through one Backend made from the
 * configuration, and closes that backend on close.
 */
package org.miteto.graphdb.database;

import org.miteto.core.MiteTo;
import org.miteto.diskstorage.Backend;
import org.miteto.diskstorage.configuration.Configuration;

public class StandardMiteTo implements MiteTo {

    private final Backend backend;

    public StandardMiteTo(Configuration configuration) {
        backend = new Backend(configuration);
    }

    public Backend getBackend() {
        return backend;
    }

    @Override
    public void close() {
        backend.close();
    }
}
