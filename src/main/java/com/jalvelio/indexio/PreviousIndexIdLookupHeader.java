package com.jalvelio.indexio;

import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * Header of a previous-index-id lookup file: the id of the index the looked up ids belong to.
 */
public class PreviousIndexIdLookupHeader {
    private final UUID uuid;

    public PreviousIndexIdLookupHeader(UUID uuid) {
        // A null uuid is rejected here, so getUuid never returns null.
        this.uuid = Preconditions.checkNotNull(uuid, "uuid");
    }

    public UUID getUuid() {
        return uuid;
    }
}
