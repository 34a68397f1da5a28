/*
 * Builds test configurations that set only the storage directory, leaving every other option at
 * its default; the no-argument form uses target/db/berkeleyje under the working directory.
 */
package org.miteto;

import org.miteto.diskstorage.configuration.ModifiableConfiguration;
import org.miteto.graphdb.configuration.GraphDatabaseConfiguration;

public class BerkeleyStorageSetup extends StorageSetup {

    public static ModifiableConfiguration getBerkeleyJEConfiguration(String directory) {
        return new ModifiableConfiguration().set(GraphDatabaseConfiguration.STORAGE_DIRECTORY, directory);
    }

    public static ModifiableConfiguration getBerkeleyJEConfiguration() {
        return getBerkeleyJEConfiguration(getHomeDir("berkeleyje"));
    }
}
