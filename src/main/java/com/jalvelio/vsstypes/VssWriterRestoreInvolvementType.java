package com.jalvelio.vsstypes;

/**
 * VSS_WRITERRESTORE_ENUM: whether a writer takes part in the restore of its files, as reported by
 * IVssExamineWriterMetadata::GetRestoreMethod.
 */
public enum VssWriterRestoreInvolvementType {
    /**
     * The codes follow the native VSS_WRITERRESTORE_ENUM values and must keep their numbers.
     */
    VSS_WRE_UNDEFINED(0),

    VSS_WRE_NEVER(1),

    VSS_WRE_IF_REPLACE_FAILS(2),

    VSS_WRE_ALWAYS(3);

    private final int code;

    VssWriterRestoreInvolvementType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unknown code maps to VSS_WRE_UNDEFINED.
     */
    public static VssWriterRestoreInvolvementType fromCode(int code) {
        // An unlisted code, for example 4, gives UNDEFINED.
        for (VssWriterRestoreInvolvementType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return VSS_WRE_UNDEFINED;
    }
}
