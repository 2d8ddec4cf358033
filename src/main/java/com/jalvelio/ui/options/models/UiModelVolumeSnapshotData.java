package com.jalvelio.ui.options.models;

/**
 * Volume snapshot state exposed to option pages.
 */
public interface UiModelVolumeSnapshotData {
    /**
     * @return are volume snapshots enabled
     */
    boolean areEnabled();

    /**
     * @return if options have been affected by profiling
     */
    boolean areProfiled();
}
