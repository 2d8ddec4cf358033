/*
 * Contract shared by the root, server and mailbox database nodes. It covers navigation, selection
 * rules and edits, forgetting nodes, attaching to a parent and callback, and visitor dispatch.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.List;

interface ExchangeUiTreeEntry {
  ExchangeUiTreeEntry getParent();

  void resetState();

  boolean isLeaf();

  TreePath getPath();

  List<? extends ExchangeUiTreeEntry> getChildren();

  TreeUiRule getRule();

  void include();

  void exclude();

  void remove();

  boolean isClearSupported();

  void clear();

  void forget();

  void forget(ExchangeUiTreeEntry child);

  /**
   * ExchangeUiServer passes null for both arguments to detach a child it has forgotten.
   */
  void treeAttach(ExchangeUiTreeEntry parent, ExchangeUiTreeCallback callback);

  void accept(ExchangeUiTreeEntryVisitor visitor);
}
