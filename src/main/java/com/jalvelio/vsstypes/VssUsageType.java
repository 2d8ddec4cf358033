package com.jalvelio.vsstypes;

/**
 * VSS_USAGE_TYPE: what a writer's data is used for, as reported by
 * IVssExamineWriterMetadata::GetIdentity. The description is the text shown for the writer.
 */
public enum VssUsageType {
    /**
     * The description is display text only. Lookups use the code.
     */
    VSS_UT_UNDEFINED(0, "Undefined"),

    VSS_UT_BOOTABLESYSTEMSTATE(1, "Bootable system state"),

    VSS_UT_SYSTEMSERVICE(2, "System service"),

    VSS_UT_USERDATA(3, "User data"),

    VSS_UT_OTHER(4, "Other");

    private final int code;
    private final String description;

    VssUsageType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * An unknown code maps to VSS_UT_OTHER.
     */
    public static VssUsageType fromCode(int code) {
        // Codes are distinct, so at most one constant matches.
        for (VssUsageType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        // Unlike most enums here, an unlisted code gives OTHER rather than UNDEFINED. So UNDEFINED
        // comes only from code 0.
        return VSS_UT_OTHER;
    }
}
