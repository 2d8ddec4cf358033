package com.jalvelio.selection.schema;

/**
 * Stored rule of a node; INHERITED means the node has no rule of its own.
 */
public enum SelectionNodeRuleType {
    /**
     * The constant names are stored. A null rule is turned into INHERITED.
     */
    INHERITED,
    INCLUSION,
    EXCLUSION,
    EXCLUDE_CONTENTS
}
