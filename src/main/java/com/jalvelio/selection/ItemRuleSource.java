package com.jalvelio.selection;

/**
 * Source of the item rule.
 */
public enum ItemRuleSource {
    /**
     * The name suggests where an item's rule came from, but none of the code here reads it.
     */
    Self, Parent, Global
}
