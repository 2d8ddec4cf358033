package com.jalvelio.selection.schema;

/**
 * Ref to the template of an item time filter.
 */
public class ItemTimeFilterRef extends FilterRef {
}
