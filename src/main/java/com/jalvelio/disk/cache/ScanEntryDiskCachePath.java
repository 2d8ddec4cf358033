/*
 * Resolves the directory for cache files once, on first use: the JVM's java.io.tmpdir, or the
 * current directory if building that path throws.
 */
package com.jalvelio.disk.cache;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanEntryDiskCachePath {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScanEntryDiskCachePath.class);

    private Path cachePath;

    /**
     * Later calls return the same Path, so the temp directory property is read only once per
     * instance.
     */
    Path get() {
        if (cachePath == null) {
            cachePath = createCachePath();
        }
        return cachePath;
    }

    private Path createCachePath() {
        try {
            return Paths.get(System.getProperty("java.io.tmpdir"));
        } catch (Exception ex) {
            LOGGER.debug("could not create path to system temp directory, defaulting to current directory", ex);
            return Paths.get(".");
        }
    }

}
