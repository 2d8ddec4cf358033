package com.jalvelio.selection;

import java.util.Optional;

/**
 * Type of a node rule.
 */
public enum NodeRuleType {
    /**
     * The rule type is inclusion. This includes a subtree of the structure.
     */
    Inclusion, Exclusion, ExcludeContents;

    /**
     * Shared Optional constants, so callers can skip wrapping; there is no constant for
     * ExcludeContents.
     */
    public static final Optional<NodeRuleType> ABSENT = Optional.empty();
    public static final Optional<NodeRuleType> INCLUSION = Optional.of(NodeRuleType.Inclusion);
    public static final Optional<NodeRuleType> EXCLUSION = Optional.of(NodeRuleType.Exclusion);
}
