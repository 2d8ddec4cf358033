package com.jalvelio.backup.payload;

import com.jalvelio.index.IndexEntryState;

public interface LocalRemapService {
    /**
     * A no-op remapper for use when no remapping is needed.
     */
    LocalRemapService EMPTY = (state, oldId, newId) -> {
    };

    /**
     * Remap item Id of the item in the previous snapshot to the new actual item Id within the snapshot.
     *
     * @param state index entry state
     * @param oldId Id of the item in the previous snapshot
     * @param newId new actual item Id within the snapshot
     */
    void remap(IndexEntryState state, int oldId, int newId);
}
