package com.jalvelio.vsstypes;

/**
 * VSS_USAGE_TYPE: what a writer's data is used for, as reported by
 * IVssExamineWriterMetadata::GetIdentity.
 */
public enum VssUsageType {
    VSS_UT_UNDEFINED(0),

    VSS_UT_BOOTABLESYSTEMSTATE(1),

    VSS_UT_SYSTEMSERVICE(2),

    VSS_UT_USERDATA(3),

    VSS_UT_OTHER(4);

    private final int code;

    VssUsageType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unknown code maps to VSS_UT_OTHER.
     */
    public static VssUsageType fromCode(int code) {
        for (VssUsageType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return VSS_UT_OTHER;
    }
}
