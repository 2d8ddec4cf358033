package com.jalvelio.selection.schema;

/**
 * Ref to the template of an item name filter.
 */
public class ItemNameFilterRef extends FilterRef {
}
