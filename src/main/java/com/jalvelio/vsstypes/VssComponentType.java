package com.jalvelio.vsstypes;

/**
 * VSS_COMPONENT_TYPE: the kind of a writer component, as reported by IVssWMComponent::GetComponentInfo
 * and IVssComponent::GetComponentType.
 */
public enum VssComponentType {
    /**
     * The codes match the native VSS_COMPONENT_TYPE values, which both getCode and fromCode rely
     * on.
     */
    VSS_CT_UNDEFINED(0),

    VSS_CT_DATABASE(1),

    VSS_CT_FILEGROUP(2);

    private final int code;

    VssComponentType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unknown code maps to VSS_CT_UNDEFINED.
     */
    public static VssComponentType fromCode(int code) {
        for (VssComponentType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return VSS_CT_UNDEFINED;
    }
}
