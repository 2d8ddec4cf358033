/*
 * Holds the 32 KB block size, 32768 bytes, that CacheEntryManager uses for reference entries.
 */
package com.jalvelio.backup.patching;

public class Patch {
    public static final int _32KB = 32 * 1024;
}
