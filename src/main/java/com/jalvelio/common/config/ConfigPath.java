package com.jalvelio.common.config;

import java.nio.file.Path;

/**
 * The directory that holds the client's configuration files; config-relative files resolve
 * against it.
 */
public interface ConfigPath {

    /**
     * @return the configuration directory.
     */
    Path get();

    /**
     * Resolves a file name against the configuration directory, read anew on each call.
     *
     * @param filename name of the file inside the configuration directory
     * @return the path of that file
     */
    default Path resolve(String filename) {
        // get() is called every time, so a changed configuration directory takes effect on the
        // next call.
        return get().resolve(filename);
    }
}
