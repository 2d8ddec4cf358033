package com.jalvelio.cloud;

/**
 * Enum-wrapper for the possible backup types
 */
public enum ClientBackupType {
    /**
     * The numeric codes are fixed values, separate from ordinal(), so reordering constants keeps
     * them.
     */
    STAGED(0),
    STREAM(1),
    SNAPSHOT(2);

    private final int code;
    ClientBackupType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
