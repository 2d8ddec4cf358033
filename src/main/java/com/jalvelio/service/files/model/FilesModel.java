/*
 * Holds one listing result: the listed path as string elements, the child leaves, and the
 * selection model used to look up each child's selection state.
 */
package com.jalvelio.service.files.model;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * File model starting for a certain path.
 */
public class FilesModel {

  /**
   * The array is stored and returned without copying; the annotation silences the warnings about
   * exposing it.
   */
  @SuppressFBWarnings({ "EI_EXPOSE_REP", "EI_EXPOSE_REP2" })
  private final String[] path;
  private final SelectionModel selectionModel;
  private final Collection<Leaf> children;


  /**
   * Ctor.
   */
  public FilesModel(
      String[] path,
      SelectionModel selectionModel,
      List<Leaf> children) {

    this.selectionModel = selectionModel;
    this.path = path;
    // The list is kept as given, so the caller must not change it afterwards; FilesService passes
    // a fresh list on each call.
    this.children = children;
  }

  public String[] getPath() {
    return path;
  }

  public Collection<Leaf> getChildren() {
    return children;
  }

  /**
   * Wraps the path in a SelectionNode and delegates, so the answer reflects the selection model's
   * current state.
   */
  public Optional<NodeSelection> getSelectionState(TreePath treePath) {
    return selectionModel.getSelectionState(new SelectionNode(treePath));
  }
}
