/*
 * Models a Hyper-V server node in the selection tree. It owns an optional host child and a list of
 * virtual-machine children, and sets itself as their server when it is built. Its selection rule
 * is fetched lazily from the shared state model and cached until resetStateLocal clears it, which
 * each forget variant on a child does before changing children. Children are ordered host first,
 * then virtual machines, so a getChildren index maps onto the virtual-machine list shifted by one
 * when a host is present.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.vss.VssUiOfflineModeProperty;
import com.jalvelio.ui.vss.VssUiOfflineModePropertySource;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

public class HyperVUiServer extends HyperVUiBaseTreeEntry
    implements VssUiOfflineModePropertySource {

  public enum Error {
    OFFLINE,
    UNKNOWN
  }
  
  private final TreePath path;
  private final HyperVUiImages images;
  private final List<HyperVUiVirtualMachine> virtualMachines;
  private final HyperVUiSelectionStateModel stateModel;
  private final boolean readOnly;
  /**
   * Empty when the server loaded normally; when present, the server renderer greys the node and
   * appends a reason.
   */
  private final Optional<HyperVUiServer.Error> error;
  private final VssUiOfflineModeProperty.ToSettable offlineModeProperty;

  private Optional<HyperVUiHost> host;
  /**
   * Cached result of stateModel.getServerSelectionState; null means the next getRule call
   * recomputes it.
   */
  private TreeUiRule rule;

  public HyperVUiServer(TreePath path,
                        HyperVUiSelectionStateModel stateModel,
                        HyperVUiImages images,
                        Optional<HyperVUiHost> host,
                        List<HyperVUiVirtualMachine> virtualMachines,
                        boolean readOnly,
                        Optional<HyperVUiServer.Error> error,
                        VssUiOfflineModeProperty.ToSettable offlineModeProperty) {
    this.path = path;
    this.stateModel = stateModel;
    this.images = images;
    this.host = host;
    this.virtualMachines = virtualMachines;
    this.readOnly = readOnly;
    this.error = error;
    this.offlineModeProperty = offlineModeProperty;
    
    // Back-links let each virtual machine send its forget calls to this server.
    host.ifPresent(h -> h.setServer(this));
    for (HyperVUiVirtualMachine vm : virtualMachines) {
      vm.setServer(this);
    }
  }

  @Override
  public TreePath getPath() {
    return path;
  }

  public Optional<HyperVUiHost> getHost() {
    return host;
  }

  public List<HyperVUiVirtualMachine> getVirtualMachines() {
    return virtualMachines;
  }

  @Override
  public List<? extends HyperVUiTreeEntry> getChildren() {
    // Built fresh on each call, so changing the returned list does not change the server's own
    // children.
    List<HyperVUiTreeEntry> children = Lists.newArrayList();
    host.ifPresent(children::add);
    children.addAll(virtualMachines);
    return children;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  /**
   * @return potentially empty {@link Optional}.
   */
  public Optional<HyperVUiServer.Error> getError() {
    return error;
  }

  @Override
  public TreeUiRule getRule() {
    if (rule == null) {
      rule = stateModel.getServerSelectionState(this);
    }
    return rule;
  }

  @Override
  public boolean isClearSupported() {
    return true;
  }

  @Override
  public boolean isLeaf() {
    // A server with neither a host nor any virtual machine reports itself as a leaf.
    return !host.isPresent() && virtualMachines.isEmpty();
  }

  @Override
  public HyperVUiSelectionStateModel getStateModel() {
    return stateModel;
  }

  @Override
  public void forget(HyperVUiTreeEntry child) {
    // Example: with a host and two virtual machines, child index 2 is the second machine and maps
    // to virtualMachines index 1; a child that is not found gives -1 and nothing changes.
    int index = getChildren().indexOf(child);
    if (index >= 0) {
      resetStateLocal();
      stateModel.clear(child);
      if (index == 0 && host.isPresent()) {
        host = Optional.empty();
      } else {
        virtualMachines.remove(host.isPresent() ? index - 1 : index);
      }
      // Detaches the removed child from its parent and callback before the removal is reported.
      child.treeAttach(null, null);
      fireChildRemoved(index);
    }
  }

  @Override
  void resetStateLocal() {
    rule = null;
  }

  @Override
  public void forget() {
    stateModel.clear(this);
    resetState();
  }

  /**
   * Drops the host's rule and the host, then reports a state change for this node rather than a
   * child removal.
   */
  public void forget(HyperVUiHost host) {
    resetStateLocal();
    stateModel.removeRule(host);
    this.host = Optional.empty();
    fireStateChanged();
  }

  public void forget(HyperVUiVirtualMachine vm) {
    resetStateLocal();
    stateModel.removeRule(vm);
    virtualMachines.remove(vm);
    fireStateChanged();
  }

  public UiImage getIcon() {
    // The icon follows the result of the cached rule, so it changes only after the rule is reset.
    return images.server().getImage(getRule().getResult());
  }

  @Override
  public void accept(HyperVUiTreeEntryVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public Optional<VssUiOfflineModeProperty.ToSettable> getOfflineModeProperty() {
    // The offline-mode property may be null at construction; that case is returned as an empty
    // Optional.
    return Optional.ofNullable(offlineModeProperty);
  }
}
