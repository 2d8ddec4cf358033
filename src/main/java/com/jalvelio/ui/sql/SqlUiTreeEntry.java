/*
 * The common contract for SQL selection tree nodes. An entry knows its parent and children,
 * carries a path and rule, accepts selection commands, and accepts a visitor for handling specific
 * to its type.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.List;

interface SqlUiTreeEntry {

  SqlUiTreeEntry getParent();

  void resetState();

  boolean isLeaf();

  TreePath getPath();

  TreeUiRule getRule();

  void include();

  void exclude();

  void remove();

  boolean isClearSupported();

  void clear();

  List<? extends SqlUiTreeEntry> getChildren();

  void forget();

  void forget(SqlUiTreeEntry entry);

  void treeAttach(SqlUiTreeEntry parent, SqlUiTreeCallback callback);

  void accept(SqlUiTreeEntryVisitor vss);

}
