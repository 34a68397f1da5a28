/*
 * Opens a graph by building a StandardMiteTo, whose Backend opens the BerkeleyJE storage from the
 * configuration at once.
 */
package org.miteto.core;

import org.miteto.diskstorage.configuration.Configuration;
import org.miteto.graphdb.database.StandardMiteTo;

public final class MiteToFactory {

    private MiteToFactory() {
    }

    public static MiteTo open(Configuration configuration) {
        return new StandardMiteTo(configuration);
    }
}
