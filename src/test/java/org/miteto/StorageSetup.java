package org.miteto;

import java.io.File;

public class StorageSetup {

    /**
     * Returns the directory of the tests' storage of that name.
     */
    public static String getHomeDir(String name) {
        return new File("target/db", name).getAbsolutePath();
    }
}
