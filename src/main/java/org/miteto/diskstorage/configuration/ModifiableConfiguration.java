/*
 * Keeps set values in a map keyed by the option objects and falls back to each option's default;
 * set returns this, so calls chain.
 */
package org.miteto.diskstorage.configuration;

import java.util.HashMap;
import java.util.Map;

public class ModifiableConfiguration implements Configuration {

    private final Map<ConfigOption<?>, Object> values = new HashMap<>();

    public <O> ModifiableConfiguration set(ConfigOption<O> option, O value) {
        values.put(option, value);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <O> O get(ConfigOption<O> option) {
        // containsKey rather than a null check, so an option set to null reads as null, not its
        // default.
        return values.containsKey(option) ? (O) values.get(option) : option.getDefaultValue();
    }

    public Configuration getConfiguration() {
        return this;
    }
}
