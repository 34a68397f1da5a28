/*
 * Holds a run of consecutive IDs as a start and a count.
 */
package org.miteto.diskstorage;

/**
 * A block of consecutive IDs.
 */
public class IDBlock {

    private final long start;
    private final long numIds;

    public IDBlock(long start, long numIds) {
        this.start = start;
        this.numIds = numIds;
    }

    public long numIds() {
        return numIds;
    }

    /**
     * Indexes 0 to numIds() - 1 lie in the block; start 1000 and index 5 give 1005.
     */
    public long getId(long index) {
        return start + index;
    }
}
