/*
 * Maps each authority constant to a display string used as its JSON form, and looks constants up
 * from that string.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonValue;

public enum Authority {
    SHADOW_COPY_FEATURE("ShadowCopyFeature"),
    SYSTEM("System"),
    PRIMARY_FEATURE("PrimaryFeature"),
    SECONDARY_FEATURE("SecondaryFeature"),
    PROFILE("Profile"),
    USER("User"),
    TERTIARY_FEATURE("TertiaryFeature");
    private final String value;

    Authority(String v) {
        value = v;
    }

    /**
     * Scans the constants for an exact, case-sensitive match; null or unknown text throws
     * IllegalArgumentException.
     */
    public static Authority fromValue(String v) {
        for (Authority c: Authority.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

    @JsonValue
    public String value() {
        return value;
    }
}
