/*
 * Immutable Jackson data object describing how nodes are selected: an Authority, an optional rule
 * type and five independent boolean flags. Jackson fills every field through the annotated
 * constructor, and the getters and toString only read them back. Only the authority is marked
 * required, so the other properties may be missing from incoming JSON.
 */
package com.jalvelio.dto.selection;

import com.jalvelio.dto.tasks.Authority;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class NodeSelection {

    @JsonProperty(required = true)
    private final Authority authority;

    /**
     * Not marked required, so it stays null when the JSON omits it.
     */
    private final NodeRuleType ruleType;

    /**
     * The inclusion and exclusion flags of each pair are stored separately; nothing here stops
     * both flags of a pair from being true at once.
     */
    private final boolean filterInclusion;
    private final boolean filterExclusion;

    private final boolean childInclusion;
    private final boolean childExclusion;

    private final boolean global;

    /**
     * The flags are primitive booleans, so a flag missing from the JSON arrives as false rather
     * than null. For example, a body holding only authority yields false for all five flags.
     */
    @JsonCreator
    public NodeSelection(
        @JsonProperty("authority") Authority authority,
        @JsonProperty("ruleType") NodeRuleType ruleType,
        @JsonProperty("filterInclusion") boolean filterInclusion,
        @JsonProperty("filterExclusion") boolean filterExclusion,
        @JsonProperty("childInclusion") boolean childInclusion,
        @JsonProperty("childExclusion") boolean childExclusion,
        @JsonProperty("global") boolean global) {
        this.authority = authority;
        this.ruleType = ruleType;
        this.filterInclusion = filterInclusion;
        this.filterExclusion = filterExclusion;
        this.childInclusion = childInclusion;
        this.childExclusion = childExclusion;
        this.global = global;
    }

    public Authority getAuthority() {
        return authority;
    }

    public NodeRuleType getRuleType() {
        return ruleType;
    }

    public boolean isFilterInclusion() {
        return filterInclusion;
    }

    public boolean isFilterExclusion() {
        return filterExclusion;
    }

    public boolean isChildInclusion() {
        return childInclusion;
    }

    public boolean isChildExclusion() {
        return childExclusion;
    }

    public boolean isGlobal() {
        return global;
    }

    /**
     * Lists every field, including false flags, so logged output shows the complete selection
     * state.
     */
    @Override
    public String toString() {
        return "NodeSelection{" +
            "authority=" + authority +
            ", ruleType=" + ruleType +
            ", filterInclusion=" + filterInclusion +
            ", filterExclusion=" + filterExclusion +
            ", childInclusion=" + childInclusion +
            ", childExclusion=" + childExclusion +
            ", global=" + global +
            '}';
    }
}
