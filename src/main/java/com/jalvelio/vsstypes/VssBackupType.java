package com.jalvelio.vsstypes;

/**
 * VSS_BACKUP_TYPE: the kind of backup passed to IVssBackupComponents::SetBackupState. The constant
 * names match the values of the vss.backup.type setting (FULL by default).
 */
public enum VssBackupType {
    /**
     * The codes are the native VSS_BACKUP_TYPE values and getCode passes them to the API, so they
     * must not be renumbered.
     */
    UNDEFINED(0),

    FULL(1),

    INCREMENTAL(2),

    DIFFERENTIAL(3),

    LOG(4),

    COPY(5),

    OTHER(6);

    private final int code;

    VssBackupType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unknown code maps to UNDEFINED.
     */
    public static VssBackupType fromCode(int code) {
        // Codes are distinct, so the first match is the only match.
        for (VssBackupType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNDEFINED;
    }
}
