package org.miteto.diskstorage.berkeleyje;

import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.TransactionConfig;

import java.io.File;

import org.miteto.diskstorage.configuration.ConfigOption;
import org.miteto.diskstorage.configuration.Configuration;
import org.miteto.diskstorage.keycolumnvalue.keyvalue.OrderedKeyValueStoreManager;
import org.miteto.graphdb.configuration.GraphDatabaseConfiguration;

/**
 * Keeps its databases in a BerkeleyJE environment in the configured directory. The managers of one
 * directory share its data and, through {@link BerkeleyJELocks}, its locks.
 */
public class BerkeleyJEStoreManager implements OrderedKeyValueStoreManager {

    /**
     * The lock mode of plain reads, a {@link LockMode} name. A transaction whose configuration sets
     * it to READ_UNCOMMITTED reads uncommitted values where the manager's mode is the default.
     */
    public static final ConfigOption<String> LOCK_MODE = new ConfigOption<>(LockMode.DEFAULT.toString());

    /**
     * The lock timeout of the environment, such as "500 ms".
     */
    public static final ConfigOption<String> EXT_LOCK_TIMEOUT = new ConfigOption<>("500 ms");

    private final File directory;
    private final boolean transactional;
    private final LockMode lockMode;
    private final Environment environment;
    private final BerkeleyJELocks locks;

    public BerkeleyJEStoreManager(Configuration configuration) {
        directory = new File(configuration.get(GraphDatabaseConfiguration.STORAGE_DIRECTORY)).getAbsoluteFile();
        transactional = configuration.get(GraphDatabaseConfiguration.STORAGE_TRANSACTIONAL);
        lockMode = lockMode(configuration);
        directory.mkdirs();
        EnvironmentConfig environmentConfig = new EnvironmentConfig();
        environmentConfig.setAllowCreate(true);
        environmentConfig.setTransactional(transactional);
        environmentConfig.setConfigParam(EnvironmentConfig.LOCK_TIMEOUT, configuration.get(EXT_LOCK_TIMEOUT));
        environment = new Environment(directory, environmentConfig);
        locks = BerkeleyJELocks.open(directory.getPath());
    }

    private static LockMode lockMode(Configuration configuration) {
        // LockMode.toString() puts "LockMode." before the name
        String mode = configuration.get(LOCK_MODE);
        return LockMode.valueOf(mode.substring(mode.lastIndexOf('.') + 1));
    }

    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public BerkeleyJEKeyValueStore openDatabase(String name) {
        DatabaseConfig databaseConfig = new DatabaseConfig();
        databaseConfig.setAllowCreate(true);
        databaseConfig.setTransactional(transactional);
        return new BerkeleyJEKeyValueStore(environment.openDatabase(null, name, databaseConfig),
            locks.holders(name), lockMode);
    }

    @Override
    public BerkeleyJETx beginTransaction(Configuration txConfig) {
        TransactionConfig config = new TransactionConfig().setReadUncommitted(lockMode(txConfig) == LockMode.READ_UNCOMMITTED);
        return new BerkeleyJETx(transactional ? environment.beginTransaction(null, config) : null);
    }

    @Override
    public void close() {
        try {
            environment.close();
        } finally {
            locks.close();
        }
    }

    @Override
    public void clearStorage() {
        close();
        for (File file : directory.listFiles()) {
            file.delete();
        }
    }
}
