/*
 * Leaf node for one virtual machine, holding its name, mode and optional error. Its selection rule
 * is fetched lazily from the shared state model and cached until resetStateLocal clears it. Forget
 * calls are passed to the owning server, which the server's constructor sets.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class HyperVUiVirtualMachine extends HyperVUiBaseTreeEntry {

  public enum Error {
    OFFLINE,
    BACKUP_FAILED,
    UNKNOWN
  }
  
  private final TreePath path;
  private final String name;
  private final String mode;
  private final HyperVUiSelectionStateModel stateModel;
  private final HyperVUiImages images;
  private final Optional<HyperVUiVirtualMachine.Error> error;

  private TreeUiRule rule;
  /**
   * Set by HyperVUiServer's constructor and null until then, so forget must not be called before
   * that.
   */
  private HyperVUiServer server;

  public HyperVUiVirtualMachine(TreePath path,
                                String name,
                                String mode,
                                HyperVUiSelectionStateModel stateModel,
                                HyperVUiImages images,
                                Optional<Error> error) {
    this.path = path;
    this.name = name;
    this.mode = mode;
    this.stateModel = stateModel;
    this.images = images;
    this.error = error;
  }

  HyperVUiServer getServer() {
    return server;
  }

  void setServer(HyperVUiServer server) {
    this.server = server;
  }

  @Override
  public TreePath getPath() {
    return path;
  }

  public String getName() {
    return name;
  }

  public String getMode() {
    return mode;
  }

  public Optional<HyperVUiVirtualMachine.Error> getError() {
    return error;
  }

  @Override
  public TreeUiRule getRule() {
    // Computed once; resetStateLocal sets it back to null, so the next call asks the state model
    // again.
    if(rule == null) {
      rule = stateModel.getVirtualMachineSelectionState(this);
    }
    return rule;
  }

  @Override
  public boolean isClearSupported() {
    // Unlike a server, a virtual machine does not support clear.
    return false;
  }

  @Override
  public void forget() {
    // Removal goes through the server, so the server drops this machine's rule, removes it from
    // its list and reports a state change.
    server.forget(this);
  }

  @Override
  public boolean isLeaf() {
    return true;
  }

  @Override
  public HyperVUiSelectionStateModel getStateModel() {
    return stateModel;
  }

  @Override
  public List<? extends HyperVUiTreeEntry> getChildren() {
    return Collections.emptyList();
  }

  @Override
  public void forget(HyperVUiTreeEntry child) {
    // A virtual machine has no children, so the request is passed to the server, which ignores
    // entries it does not hold.
    server.forget(child);
  }

  @Override
  void resetStateLocal() {
    rule = null;
  }

  UiImage getIcon() {
    // The icon reflects the result of the cached rule.
    return images.vm().getImage(getRule().getResult());
  }

  @Override
  public void accept(HyperVUiTreeEntryVisitor visitor) {
    visitor.visit(this);
  }
}
