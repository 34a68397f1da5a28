package org.miteto.diskstorage.configuration;

public interface Configuration {

    /**
     * Returns the value of the option, or its default where none is set.
     */
    <O> O get(ConfigOption<O> option);
}
