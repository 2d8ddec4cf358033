/*
 * Defines the notifications a tree entry sends to the tree model it is attached to through
 * treeAttach. These cover a state change, a child inserted or removed at an index, and a structure
 * change.
 */
package com.jalvelio.ui.exchange;

interface ExchangeUiTreeCallback {

  void onStateChanged(ExchangeUiTreeEntry entry);

  void onChildInserted(ExchangeUiTreeEntry parent, int index, ExchangeUiTreeEntry child);

  void onChildRemoved(ExchangeUiTreeEntry parent, int index);

  void onStructureChanged(ExchangeUiTreeEntry entry);
}
