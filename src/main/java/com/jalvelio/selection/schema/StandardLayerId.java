package com.jalvelio.selection.schema;

/**
 * Stored id of a selection layer, one per authority that can hold a layer.
 */
public enum StandardLayerId {
    /**
     * The constant names are stored, so renaming one makes stored layers with that id unreadable.
     */
    SHADOW_COPY_FEATURE,
    SYSTEM,
    PRIMARY_FEATURE,
    SECONDARY_FEATURE,
    PROFILE,
    USER,
    TERTIARY_FEATURE
}
