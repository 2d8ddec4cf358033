/*
 * Combines data input and metadata input for one item into a single interface.
 */
package com.jalvelio.scan;

public interface ItemInput extends ItemDataInput, ItemMetaInput {
}
