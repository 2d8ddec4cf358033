/*
 * Maps each rule type to a fixed string. value() supplies that string as the JSON form through
 * @JsonValue, and fromValue turns such a string back into its constant.
 */
package com.jalvelio.dto.selection;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Type of an item rule; the JSON values are the names of com.jalvelio.selection.ItemRuleType.
 */
public enum ItemRuleType {
    INCLUSION("Inclusion"),
    EXCLUSION("Exclusion"),
    FILTER_INCLUSION("FilterInclusion"),
    FILTER_EXCLUSION("FilterExclusion");
    private final String value;

    ItemRuleType(String v) {
        value = v;
    }

    /**
     * A linear, case-sensitive search over the four constants. An unknown string such as
     * "inclusion", or null, ends in an IllegalArgumentException that carries that input.
     */
    public static ItemRuleType fromValue(String v) {
        for (ItemRuleType c: ItemRuleType.values()) {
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
