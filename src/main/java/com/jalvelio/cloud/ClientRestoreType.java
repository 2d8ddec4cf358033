/*
 * Lists restore types, each with a fixed integer code that getCode returns in place of the
 * ordinal.
 */
package com.jalvelio.cloud;

public enum ClientRestoreType {
    CLIENT(0),
    REMOTE(1),
    TASK(2),
    SNAPSHOT(3),
    VIRTUAL_RESTORE(4),
    LIVE_RESTORE(5),
    HSM(6),
    LOCAL(8);

    private final int code;
    ClientRestoreType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

}
