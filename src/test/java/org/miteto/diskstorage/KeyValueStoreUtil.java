/*
 * Turns test strings into UTF-8 StaticBuffer keys, columns and values for store tests.
 */
package org.miteto.diskstorage;

import java.nio.charset.StandardCharsets;

public class KeyValueStoreUtil {

    public static StaticBuffer getBuffer(String text) {
        return new StaticBuffer(text.getBytes(StandardCharsets.UTF_8));
    }
}
