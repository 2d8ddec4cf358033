package com.jalvelio.vsstypes;

/**
 * VSS_PROVIDER_TYPE: the kind of an installed shadow copy provider, as reported by
 * IVssBackupComponents::Query for VSS_OBJECT_PROVIDER.
 */
public enum VssProviderType {
    /**
     * The codes follow the native VSS_PROVIDER_TYPE values. Any code not listed, for example 9,
     * comes back as VSS_PROV_UNKNOWN.
     */
    VSS_PROV_UNKNOWN(0),

    VSS_PROV_SYSTEM(1),

    VSS_PROV_SOFTWARE(2),

    VSS_PROV_HARDWARE(3),

    VSS_PROV_FILESHARE(4);

    private final int code;

    VssProviderType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unknown code maps to VSS_PROV_UNKNOWN.
     */
    public static VssProviderType fromCode(int code) {
        for (VssProviderType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return VSS_PROV_UNKNOWN;
    }
}
