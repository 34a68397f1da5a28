/*
 * Pairs a column with its value and holds both buffers as passed; of is the only way to build one,
 * because the constructor is private.
 */
package org.miteto.diskstorage.util;

import org.miteto.diskstorage.Entry;
import org.miteto.diskstorage.StaticBuffer;

public final class StaticArrayEntry implements Entry {

    private final StaticBuffer column;
    private final StaticBuffer value;

    private StaticArrayEntry(StaticBuffer column, StaticBuffer value) {
        this.column = column;
        this.value = value;
    }

    /**
     * IDAuthority builds its one-column mutation with this.
     */
    public static StaticArrayEntry of(StaticBuffer column, StaticBuffer value) {
        return new StaticArrayEntry(column, value);
    }

    @Override
    public StaticBuffer getColumn() {
        return column;
    }

    @Override
    public StaticBuffer getValue() {
        return value;
    }
}
