/*
 * Names an option by its identity, with no equals override, and carries the value used when none
 * is set.
 */
package org.miteto.diskstorage.configuration;

public final class ConfigOption<O> {

    private final O defaultValue;

    public ConfigOption(O defaultValue) {
        this.defaultValue = defaultValue;
    }

    public O getDefaultValue() {
        return defaultValue;
    }
}
