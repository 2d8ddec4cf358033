/*
 * Maps the native object-type codes 0 to 5 to constants. fromCode scans values() in order and
 * throws IllegalStateException for any other code, for example 7.
 */
package com.jalvelio.vss.win32;

enum VssObjectType {

    VSS_OBJECT_UNKNOWN(0),
    VSS_OBJECT_NONE(1),
    VSS_OBJECT_SNAPSHOT_SET(2),
    VSS_OBJECT_SNAPSHOT(3),
    VSS_OBJECT_PROVIDER(4),
    VSS_OBJECT_TYPE_COUNT(5),;
    private final int code;

    private VssObjectType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static VssObjectType fromCode(int code) {
        for (VssObjectType type : values()) {
            if (type.code == code)
                return type;
        }
        throw new IllegalStateException("unknown object type: " + code);
    }

}
