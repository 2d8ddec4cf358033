package com.jalvelio.payload;

/**
 * Kind of a backup payload: FULL holds every entry's complete data; PARTIAL may also hold patch
 * entries, which give only the changes against an earlier backup's data.
 */
public enum PayloadType {
    FULL,
    /**
     * Restoring a patch entry needs the earlier backup's data it applies to.
     */
    PARTIAL,
}
