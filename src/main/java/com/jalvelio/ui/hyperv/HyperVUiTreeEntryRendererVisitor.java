/*
 * Maps each of the four node types to its own renderer. Each visit overwrites a single field, and
 * getRenderer returns that field.
 */
package com.jalvelio.ui.hyperv;

import javax.swing.tree.TreeCellRenderer;

/**
 * An implementation of {@link HyperVUiTreeEntryVisitor} to render the Hyper-V tree hierarchy.
 *
 */
class HyperVUiTreeEntryRendererVisitor implements HyperVUiTreeEntryVisitor {

  private final HyperVUiRootRenderer rootRenderer;
  private final HyperVUiServerRenderer serverRenderer;
  private final HyperVUiHostRenderer hostRenderer;
  private final HyperVUiVirtualMachineRenderer virtualMachineRenderer;

  /**
   * Holds the renderer chosen by the most recent visit; null until the first visit.
   */
  private TreeCellRenderer renderer;

  HyperVUiTreeEntryRendererVisitor(HyperVUiRootRenderer rootRenderer,
                                   HyperVUiServerRenderer serverRenderer,
                                   HyperVUiHostRenderer hostRenderer,
                                   HyperVUiVirtualMachineRenderer virtualMachineRenderer) {
    this.rootRenderer = rootRenderer;
    this.serverRenderer = serverRenderer;
    this.hostRenderer = hostRenderer;
    this.virtualMachineRenderer = virtualMachineRenderer;
  }

  /**
   * Returns the renderer picked by the last accept call, so it must be read right after visiting
   * the node being drawn.
   */
  public TreeCellRenderer getRenderer() {
    return renderer;
  }
  
  @Override
  public void visit(HyperVUiRoot root) {
    renderer = rootRenderer;
  }

  @Override
  public void visit(HyperVUiServer server) {
    renderer = serverRenderer;
  }

  @Override
  public void visit(HyperVUiHost host) {
    renderer = hostRenderer;
  }

  @Override
  public void visit(HyperVUiVirtualMachine vm) {
    renderer = virtualMachineRenderer;
  }
}
