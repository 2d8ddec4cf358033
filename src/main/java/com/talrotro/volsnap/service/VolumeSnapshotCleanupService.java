package com.talrotro.volsnap.service;

/**
 * Service interface for cleaning up leftover snapshots.
 */
public interface VolumeSnapshotCleanupService {
    /**
     * Implemented by the feature service, which calls cleanup on each registered provider that
     * reports itself available.
     */
    void cleanup();
}
