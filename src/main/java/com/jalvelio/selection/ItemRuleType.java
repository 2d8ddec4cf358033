package com.jalvelio.selection;

/**
 * Type of a item rule.
 */
public enum ItemRuleType {
    /**
     * The Filter variants count as included in the same way as Inclusion, as
     * ItemSelection.isIncluded shows.
     */
    Inclusion, Exclusion, FilterInclusion, FilterExclusion
}
