/*
 * Notifications that a tree entry sends upward, so the tree model can pass changes on to Swing
 * listeners.
 */
package com.jalvelio.ui.hyperv;

interface HyperVUiTreeCallback {
  
  void onStateChanged(HyperVUiTreeEntry entry);
  
  void onChildInserted(HyperVUiTreeEntry entry, int index, HyperVUiTreeEntry child);
  
  void onChildRemoved(HyperVUiTreeEntry entry, int index);
  
  void onStructureChanged(HyperVUiTreeEntry entry);
  
}
