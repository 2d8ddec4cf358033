/*
 * Computes the selection state of an item or of a node, each returned as an Optional that may be
 * empty.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;

import java.util.Optional;

interface SelectionStateCalculator {
    public Optional<ItemSelection> getSelectionState(SelectionItem item);
    public Optional<NodeSelection> getSelectionState(SelectionNode node);
}
