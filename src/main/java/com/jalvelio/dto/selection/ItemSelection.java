/*
 * Immutable Jackson data object that pairs an Authority with an item rule type and rule source.
 * Jackson builds it through the annotated constructor, and the getters and toString only read back
 * the three final fields. Class-level NON_EMPTY inclusion leaves null fields out when it is
 * serialized.
 */
package com.jalvelio.dto.selection;

import com.jalvelio.dto.tasks.Authority;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ItemSelection {

    /**
     * All three properties are marked required for Jackson, but the constructor itself stores
     * whatever it receives, including null.
     */
    @JsonProperty(required = true)
    private final Authority authority;

    @JsonProperty(required = true)
    private final ItemRuleType ruleType;

    @JsonProperty(required = true)
    private final ItemRuleSource ruleSource;

    @JsonCreator
    public ItemSelection(
        @JsonProperty("authority") Authority authority,
        @JsonProperty("ruleType") ItemRuleType ruleType,
        @JsonProperty("ruleSource") ItemRuleSource ruleSource) {
        this.authority = authority;
        this.ruleType = ruleType;
        this.ruleSource = ruleSource;
    }

    public Authority getAuthority() {
        return authority;
    }

    public ItemRuleType getRuleType() {
        return ruleType;
    }

    public ItemRuleSource getRuleSource() {
        return ruleSource;
    }

    @Override
    public String toString() {
        return "ItemSelection{" +
            "authority=" + authority +
            ", ruleType=" + ruleType +
            ", ruleSource=" + ruleSource +
            '}';
    }
}
