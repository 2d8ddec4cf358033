package com.jalvelio.selection.schema;

/**
 * Ref to the template of a node name filter.
 */
public class NodeNameFilterRef extends FilterRef {
}
