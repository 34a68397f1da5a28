/*
 * Tests ID block claims on a BerkeleyJE-backed graph, with the claims made from a thread pool. One
 * test claims a block for every partition and namespace pair concurrently and asserts that the
 * BerkeleyJE environment's lock-wait counter didn't change. The other has many threads claim the
 * same pair, reopens the graph on the same directory, claims once more and asserts that no two
 * blocks overlap. Each test keeps the graph and the pool in fields so that tearDown can stop the
 * pool, wait for the claims and close the graph even when the test fails.
 */
package org.miteto.diskstorage.berkeleyje;

import com.sleepycat.je.StatsConfig;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.miteto.BerkeleyStorageSetup;
import org.miteto.core.MiteTo;
import org.miteto.core.MiteToFactory;
import org.miteto.diskstorage.IDAuthority;
import org.miteto.diskstorage.IDBlock;
import org.miteto.diskstorage.keycolumnvalue.keyvalue.OrderedKeyValueStoreManagerAdapter;
import org.miteto.graphdb.database.StandardMiteTo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Verifies that ID block claims of different partitions and namespaces do not wait for each
 * other's BerkeleyJE locks.
 */
public class BerkeleyIDBlockClaimsTest {
    /**
     * Size of the claim thread pool; the overlap test also submits CLAIMANTS * ROUNDS claims for a
     * single pair, which is 8 * 3 = 24 claims.
     */
    private static final int CLAIMANTS = 8;
    private static final int PARTITIONS = 8;
    private static final int NAMESPACES = 5;
    private static final int ROUNDS = 3;
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    @TempDir
    Path directory;

    private MiteTo graph;
    private ExecutorService claimants;

    /**
     * The graph is closed in finally so that it is released even when a claim outlives TIMEOUT and
     * the termination assertion fails.
     */
    @AfterEach
    public void tearDown() throws InterruptedException {
        try {
            if (claimants != null) {
                claimants.shutdown();
                Assertions.assertTrue(claimants.awaitTermination(TIMEOUT.toMillis(), TimeUnit.MILLISECONDS),
                    "a claim didn't end");
            }
        } finally {
            if (graph != null) {
                graph.close();
            }
        }
    }

    @Test
    public void claimsOfDifferentPartitionsAndNamespacesDoNotWaitForEachOthersLocks() throws Exception {
        // A 1 ms lock timeout keeps any lock wait between claims short; a wait is still counted in
        // the environment statistics that lockWaits reads.
        graph = MiteToFactory.open(BerkeleyStorageSetup.getBerkeleyJEConfiguration(directory.toString()).
            set(BerkeleyJEStoreManager.EXT_LOCK_TIMEOUT, "1 ms").
            getConfiguration());
        IDAuthority authority = ((StandardMiteTo) graph).getBackend().getIDAuthority();
        claimants = Executors.newFixedThreadPool(CLAIMANTS);
        // The baseline is taken after the graph is opened, so waits that happen while opening
        // don't count against the claims.
        long lockWaitsBefore = lockWaits();
        // The loops below submit 3 rounds * 8 partitions * 5 namespaces = 120 claims.
        List<Future<IDBlock>> claims = new ArrayList<>(PARTITIONS * NAMESPACES * ROUNDS);
        // Every round claims a block of each partition and namespace
        for (int round = 0; round < ROUNDS; round++) {
            for (int partition = 0; partition < PARTITIONS; partition++) {
                for (int namespace = 0; namespace < NAMESPACES; namespace++) {
                    /**
                     * These copies are effectively final so that the lambda can capture the loop
                     * values.
                     */
                    int claimPartition = partition;
                    int claimNamespace = namespace;
                    claims.add(claimants.submit(() -> authority.getIDBlock(claimPartition, claimNamespace, TIMEOUT)));
                }
            }
        }
        for (Future<IDBlock> claim : claims) {
            // get with a timeout throws if a claim hangs, and numIds() > 0 checks that each claim
            // returned a non-empty block.
            Assertions.assertTrue(claim.get(TIMEOUT.toMillis(), TimeUnit.MILLISECONDS).numIds() > 0);
        }
        // Any rise in the wait count between the two reads means a claim had to wait for a lock
        // held by another claim.
        Assertions.assertEquals(lockWaitsBefore, lockWaits(), "a claim waited for the lock of another");
    }

    @Test
    public void blocksOfOnePairNeverOverlapAlsoAfterAReopen() throws Exception {
        // Claims of one pair side by side lose to each other and are tried again
        graph = MiteToFactory.open(BerkeleyStorageSetup.getBerkeleyJEConfiguration(directory.toString()).getConfiguration());
        IDAuthority authority = ((StandardMiteTo) graph).getBackend().getIDAuthority();
        claimants = Executors.newFixedThreadPool(CLAIMANTS);
        List<Future<IDBlock>> claims = new ArrayList<>();
        for (int claim = 0; claim < CLAIMANTS * ROUNDS; claim++) {
            claims.add(claimants.submit(() -> authority.getIDBlock(1, 2, TIMEOUT)));
        }
        List<IDBlock> blocks = new ArrayList<>();
        for (Future<IDBlock> claim : claims) {
            blocks.add(claim.get(TIMEOUT.toMillis(), TimeUnit.MILLISECONDS));
        }
        // Reopening on the same directory checks that claims made before the close still hold
        // afterwards: the block claimed after the reopen must fall beyond every earlier block.
        graph.close();
        graph = MiteToFactory.open(BerkeleyStorageSetup.getBerkeleyJEConfiguration(directory.toString()).getConfiguration());
        blocks.add(((StandardMiteTo) graph).getBackend().getIDAuthority().getIDBlock(1, 2, TIMEOUT));
        // Once the blocks are sorted by their first ID, non-overlap reduces to neighbours. For
        // example, a block that ends at ID 99 must be followed by a block that starts at 100 or
        // above.
        blocks.sort(Comparator.comparingLong(block -> block.getId(0)));
        for (int i = 1; i < blocks.size(); i++) {
            IDBlock previous = blocks.get(i - 1);
            Assertions.assertTrue(previous.getId(previous.numIds() - 1) < blocks.get(i).getId(0), "blocks overlap");
        }
    }

    /**
     * Unwraps the adapter to reach the BerkeleyJEStoreManager and reads the environment's count of
     * lock waits. A default StatsConfig doesn't clear the counters, so two reads can be compared.
     * The casts assume that the graph runs on the BerkeleyJE backend.
     */
    private long lockWaits() {
        StandardMiteTo miteTo = (StandardMiteTo) graph;
        OrderedKeyValueStoreManagerAdapter storeManager = (OrderedKeyValueStoreManagerAdapter) miteTo.getBackend().getStoreManager();
        return ((BerkeleyJEStoreManager) storeManager.getManager()).getEnvironment().getStats(new StatsConfig()).getNWaits();
    }
}
