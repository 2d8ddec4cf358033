/*
 * Maps restore-type codes to constants through an explicit switch, so the mapping does not depend
 * on the order of the constants.
 */
package com.jalvelio.vsstypes;

/**
 * VSS_RESTORE_TYPE: the kind of restore passed to IVssBackupComponents::SetRestoreState.
 */
public enum VssRestoreType {
    VSS_RTYPE_UNDEFINED(0),

    VSS_RTYPE_BY_COPY(1),

    VSS_RTYPE_IMPORT(2),

    VSS_RTYPE_OTHER(3);

    private final int code;

    VssRestoreType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes above 2 fold into VSS_RTYPE_OTHER.
     */
    public static VssRestoreType fromCode(int code) {
        // Every int has a result: codes from 3 up and negative codes both return VSS_RTYPE_OTHER,
        // so fromCode(7) and fromCode(-1) give the same constant.
        switch (code) {
            case 0:
                return VSS_RTYPE_UNDEFINED;
            case 1:
                return VSS_RTYPE_BY_COPY;
            case 2:
                return VSS_RTYPE_IMPORT;
            default:
                return VSS_RTYPE_OTHER;
        }
    }
}
