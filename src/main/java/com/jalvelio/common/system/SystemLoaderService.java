/*
 * Singleton that loads a native library from an absolute path through System.load.
 */
package com.jalvelio.common.system;

public class SystemLoaderService {
    public static final SystemLoaderService INSTANCE = new SystemLoaderService();

    private SystemLoaderService() {
    }

    public void load(String absolutePathToLibrary) {
        System.load(absolutePathToLibrary);
    }
}
