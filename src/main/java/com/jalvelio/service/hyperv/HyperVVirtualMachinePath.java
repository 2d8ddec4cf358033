/*
 * Identifies a virtual machine by its tree path and keeps the server path and shared path support
 * it was resolved with. It turns that tree path into a selection node, an inclusion in a selection
 * editor, a VSS path and a display path, and passes itself to both visitor types.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.StandardSelectionEditor;

public class HyperVVirtualMachinePath implements HyperVComponentPath {
  private final HyperVPathSupport pathSupport;
  private final HyperVServerPath serverPath;
  private final TreePath treePath;

  public HyperVVirtualMachinePath(HyperVPathSupport pathSupport, HyperVServerPath serverPath, TreePath treePath) {
    this.pathSupport = pathSupport;
    this.serverPath = serverPath;
    this.treePath = treePath;
  }

  public HyperVServerPath getServerPath() {
    return serverPath;
  }

  @Override
  public TreePath getTreePath() {
    return treePath;
  }

  public String getName() {
    return treePath.getName();
  }

  public SelectionNode toSelectionNode() {
    return new SelectionNode(treePath);
  }

  @Override
  public TreePath getVssPath() {
    // The VSS path is the path support's base VSS path with only the last name of this tree path
    // appended.
    return pathSupport.getVssPath().append(treePath.getName());
  }

  public void include(StandardSelectionEditor editor) {
    editor.includeNode(treePath);
  }

  @Override
  public void accept(HyperVPathVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public void accept(HyperVComponentPathVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    HyperVVirtualMachinePath that = (HyperVVirtualMachinePath) o;

    // equals and hashCode compare only treePath; pathSupport and serverPath are ignored, so paths
    // from different servers with equal tree paths are equal.
    return treePath.equals(that.treePath);
  }

  @Override
  public int hashCode() {
    return treePath.hashCode();
  }

  @Override
  public String toDisplayPath() {
    return treePath.getDisplayPath("/");
  }
}
