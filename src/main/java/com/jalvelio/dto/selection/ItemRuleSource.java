package com.jalvelio.dto.selection;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Source of an item rule; the JSON values are the names of com.jalvelio.selection.ItemRuleSource.
 */
public enum ItemRuleSource {
    SELF("Self"),
    PARENT("Parent"),
    GLOBAL("Global");
    private final String value;

    ItemRuleSource(String v) {
        value = v;
    }

    /**
     * Matching is exact and case sensitive; an unknown or null value throws
     * IllegalArgumentException carrying that value.
     */
    public static ItemRuleSource fromValue(String v) {
        for (ItemRuleSource c: ItemRuleSource.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

    /**
     * value(), not the constant name, is the JSON form, so GLOBAL is written as "Global".
     */
    @JsonValue
    public String value() {
        return value;
    }
}
