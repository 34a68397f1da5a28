package org.miteto.diskstorage;

import java.util.Arrays;

/**
 * Bytes that are not changed once handed over, equal to and hashed as their content.
 */
public final class StaticBuffer {

    private final byte[] bytes;

    public StaticBuffer(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StaticBuffer && Arrays.equals(bytes, ((StaticBuffer) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return Arrays.toString(bytes);
    }
}
