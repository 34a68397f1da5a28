package org.miteto.graphdb.configuration;

import org.miteto.diskstorage.configuration.ConfigOption;

public final class GraphDatabaseConfiguration {

    /**
     * The directory that the storage backend keeps its files in.
     */
    public static final ConfigOption<String> STORAGE_DIRECTORY = new ConfigOption<>(null);

    /**
     * Whether the storage backend runs in transactions.
     */
    public static final ConfigOption<Boolean> STORAGE_TRANSACTIONAL = new ConfigOption<>(true);

    private GraphDatabaseConfiguration() {
    }
}
