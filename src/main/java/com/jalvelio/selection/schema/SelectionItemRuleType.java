package com.jalvelio.selection.schema;

/**
 * Stored rule of an item; items always carry an explicit rule.
 */
public enum SelectionItemRuleType {
    /**
     * The constant names are stored, so renaming one breaks reading stored items.
     */
    INCLUSION,
    EXCLUSION
}
