package org.miteto.example;

import java.time.Duration;

import org.miteto.core.MiteTo;
import org.miteto.core.MiteToFactory;
import org.miteto.diskstorage.BackendException;
import org.miteto.diskstorage.IDAuthority;
import org.miteto.diskstorage.IDBlock;
import org.miteto.diskstorage.configuration.ModifiableConfiguration;
import org.miteto.graphdb.configuration.GraphDatabaseConfiguration;
import org.miteto.graphdb.database.StandardMiteTo;

/**
 * Opens the graph in the directory of the first argument and claims a block of IDs for each
 * partition and namespace pair after it: DIRECTORY PARTITION NAMESPACE [PARTITION NAMESPACE]...
 */
public class ClaimIDBlocks {

    public static void main(String[] args) throws BackendException {
        MiteTo graph = MiteToFactory.open(new ModifiableConfiguration().
            set(GraphDatabaseConfiguration.STORAGE_DIRECTORY, args[0]));
        try {
            IDAuthority authority = ((StandardMiteTo) graph).getBackend().getIDAuthority();
            for (int i = 1; i + 1 < args.length; i += 2) {
                IDBlock block = authority.getIDBlock(Integer.parseInt(args[i]), Integer.parseInt(args[i + 1]),
                    Duration.ofSeconds(10));
                System.out.println("partition " + args[i] + ", namespace " + args[i + 1] + ": IDs " +
                    block.getId(0) + " to " + block.getId(block.numIds() - 1));
            }
        } finally {
            graph.close();
        }
    }
}
