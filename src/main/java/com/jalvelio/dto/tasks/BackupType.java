/*
 * Lists backup categories, each paired with a display string that @JsonValue makes Jackson write
 * instead of the constant name.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonValue;

public enum BackupType {

    UNCLASSIFIED("Unclassified"),
    IMPORT_PENDING("Import_Pending"),
    FINALISE_PENDING("Finalise_Pending"),
    ONLINE("Online"),
    ROLLUP("Rollup"),
    HSM("HSM"),
    OFFLINE("Offline"),
    UNKNOWN("Unknown"),
    SNAPSHOT("Snapshot"),
    LOCAL("Local"),
    STALE("Stale");

    private final String value;

    BackupType(String v) {
        value = v;
    }

    @JsonValue
    public String value() {
        return value;
    }

    /**
     * Matches display strings exactly and case-sensitively, so "Online" matches but "ONLINE" does
     * not. Any miss, including null, throws IllegalArgumentException carrying the input.
     */
    public static BackupType fromValue(String v) {
        for (BackupType c : BackupType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
