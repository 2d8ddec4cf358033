/*
 * Maps the integer codes of a writer's restore method to constants; each constant carries its
 * code, and fromCode searches the constants in declaration order.
 */
package com.jalvelio.vsstypes;

/**
 * VSS_RESTOREMETHOD_ENUM: how a writer wants its files restored, as reported by
 * IVssExamineWriterMetadata::GetRestoreMethod.
 */
public enum VssRestoreMethodType {
    VSS_RME_UNDEFINED(0),

    VSS_RME_RESTORE_IF_NOT_THERE(1),

    VSS_RME_RESTORE_IF_CAN_REPLACE(2),

    VSS_RME_STOP_RESTORE_START(3),

    VSS_RME_RESTORE_TO_ALTERNATE_LOCATION(4),

    VSS_RME_RESTORE_AT_REBOOT(5),

    VSS_RME_RESTORE_AT_REBOOT_IF_CANNOT_REPLACE(6),

    VSS_RME_CUSTOM(7),

    VSS_RME_RESTORE_STOP_START(8);

    /**
     * The numeric VSS value that fromCode compares; it matches the ordinal here because codes run
     * 0 to 8 in declaration order, but fromCode does not rely on that.
     */
    private final int code;

    VssRestoreMethodType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unknown code maps to VSS_RME_UNDEFINED.
     */
    public static VssRestoreMethodType fromCode(int code) {
        for (VssRestoreMethodType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return VSS_RME_UNDEFINED;
    }
}
