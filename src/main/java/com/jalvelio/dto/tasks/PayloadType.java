package com.jalvelio.dto.tasks;

/**
 * Whether a backup holds the whole selection (FULL) or only part of it (PARTIAL).
 */
public enum PayloadType {
    /**
     * Jackson uses the constant names as JSON values, so renaming one changes the wire format.
     */
    FULL,
    PARTIAL
}
