package com.talrotro.volsnap;

/**
 * This defines an interface to a "snapshot client" that is specific to an implementation of Volume Snapshot. It may have additional methods
 * that are specific to a particular implementation
 */
public interface SnapshotClient extends AutoCloseable {
    /**
     * Narrowed to throw no checked exception, so callers can use try-with-resources without
     * handling Exception.
     */
    @Override
    void close();
}
