package com.jalvelio.vsstypes;

/**
 * VSS_FILE_RESTORE_STATUS: how many of a component's files were restored, passed to
 * IVssBackupComponents::SetFileRestoreStatus and read by IVssComponent::GetFileRestoreStatus.
 */
public enum VssFileRestoreStatus {
    /**
     * The codes are the native VSS_FILE_RESTORE_STATUS values, and getCode sends them to
     * SetFileRestoreStatus, so they must stay as numbered.
     */
    VSS_RS_UNDEFINED(0),

    VSS_RS_NONE(1),

    VSS_RS_ALL(2),

    VSS_RS_FAILED(3);

    private final int code;

    VssFileRestoreStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unknown code maps to VSS_RS_UNDEFINED.
     */
    public static VssFileRestoreStatus fromCode(int code) {
        for (VssFileRestoreStatus type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return VSS_RS_UNDEFINED;
    }
}
