/*
 * Maps each node rule type to the string used for it in JSON: Jackson writes value(), and
 * fromValue turns such a string back into its constant.
 */
package com.jalvelio.dto.selection;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Type of a node rule; the JSON values are the names of com.jalvelio.selection.NodeRuleType.
 */
public enum NodeRuleType {
    INCLUSION("Inclusion"),
    EXCLUSION("Exclusion"),
    EXCLUDE_CONTENTS("ExcludeContents");
    private final String value;

    NodeRuleType(String v) {
        value = v;
    }

    /**
     * Searches values() in order with a case-sensitive equals, so "inclusion" does not match
     * INCLUSION; an unknown string, or null, reaches the throw with the input as the message.
     */
    public static NodeRuleType fromValue(String v) {
        for (NodeRuleType c: NodeRuleType.values()) {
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
