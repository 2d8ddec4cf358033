/*
 * Common contract of every node in the Hyper-V tree: parent and child navigation, a cached
 * selection rule, selection and forget actions, attachment to a parent and callback, and visitor
 * dispatch by node type.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.List;

interface HyperVUiTreeEntry {
  HyperVUiTreeEntry getParent();
  void resetState();
  boolean isLeaf();
  TreePath getPath();
  List<? extends HyperVUiTreeEntry> getChildren();
  TreeUiRule getRule();
  void include();
  void exclude();
  void remove();
  boolean isClearSupported();
  void clear();
  void forget();
  void forget(HyperVUiTreeEntry child);
  void treeAttach(HyperVUiTreeEntry parent, HyperVUiTreeCallback callback);
  void accept(HyperVUiTreeEntryVisitor visitor);

}
