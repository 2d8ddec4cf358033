/*
 * Base for nodes of the system state tree. It records each node's parent and the callback of the
 * node above, and turns include, exclude, remove and clear into a state model change followed by a
 * reset of the subtree and a notification upward. Notifications pass through each ancestor's inner
 * TreeCallback. For state, insert and remove events that callback clears the ancestor's cached
 * local state before relaying. A node attached without a callback, or detached, silently drops its
 * events.
 */
package com.jalvelio.ui.systemstate;

import java.util.List;
import java.util.Optional;

abstract class SystemStateUiBaseTreeEntry implements SystemStateUiTreeEntry {
  /**
   * One callback instance per node, handed to every child so children report through this node.
   */
  private final SystemStateUiTreeCallback childCallback;

  /**
   * Empty until attached; attaching with a null callback also leaves it empty.
   */
  private Optional<SystemStateUiTreeCallback> treeCallback = Optional.empty();
  private SystemStateUiTreeEntry parent;

  SystemStateUiBaseTreeEntry() {
    childCallback = new TreeCallback();
  }

  abstract void resetStateLocal();

  abstract SystemStateUiSelectionStateModel getStateModel();

  @Override
  public SystemStateUiTreeEntry getParent() {
    return parent;
  }

  @Override
  public void treeAttach(SystemStateUiTreeEntry parent, SystemStateUiTreeCallback parentCallback) {
    this.parent = parent;
    treeCallback = Optional.ofNullable(parentCallback);
    for (SystemStateUiTreeEntry child : getChildren()) {
      child.treeAttach(this, childCallback);
    }
  }

  void treeChildrenAttach(List<? extends SystemStateUiTreeEntry> children) {
    for (SystemStateUiTreeEntry child : children) {
      child.treeAttach(this, childCallback);
    }
  }

  void treeChildrenDetach(List<? extends SystemStateUiTreeEntry> children) {
    for (SystemStateUiTreeEntry child : children) {
      // Passing null for parent and callback unhooks the child, so its events no longer reach this
      // node.
      child.treeAttach(null, null);
    }
  }

  @Override
  public void include() {
    // The rule changes first and the reset follows, so recomputed state reflects the new rule
    // before listeners are told.
    getStateModel().include(this);
    reset();
  }

  @Override
  public void exclude() {
    getStateModel().exclude(this);
    reset();
  }

  @Override
  public void remove() {
    getStateModel().removeRule(this);
    reset();
  }

  @Override
  public void clear() {
    getStateModel().clear(this);
    reset();
  }

  private void reset() {
    resetState();
    fireStateChanged();
  }

  @Override
  public void resetState() {
    // Clears this node, then recurses into every descendant so the whole subtree recomputes after
    // a rule change here.
    resetStateLocal();
    getChildren().forEach(SystemStateUiTreeEntry::resetState);
  }

  void fireStateChanged() {
    relayStateChanged(this);
  }

  private void relayStateChanged(SystemStateUiTreeEntry entry) {
    treeCallback.ifPresent(o -> o.onStateChanged(entry));
  }

  void fireChildInserted(int index, SystemStateUiTreeEntry child) {
    relayChildInserted(this, index, child);
  }

  private void relayChildInserted(
      SystemStateUiTreeEntry entry, int index, SystemStateUiTreeEntry child) {
    treeCallback.ifPresent(o -> o.onChildInserted(entry, index, child));
  }

  void fireChildRemoved(int index) {
    relayChildRemoved(this, index);
  }

  private void relayChildRemoved(SystemStateUiTreeEntry entry, int index) {
    treeCallback.ifPresent(o -> o.onChildRemoved(entry, index));
  }

  void fireStructureChanged() {
    relayStructureChanged(this);
  }

  private void relayStructureChanged(SystemStateUiTreeEntry entry) {
    treeCallback.ifPresent((o) -> o.onStructureChanged(entry));
  }

  private class TreeCallback implements SystemStateUiTreeCallback {

    @Override
    public void onStateChanged(SystemStateUiTreeEntry entry) {
      // An ancestor drops only its own cached state, then relays the original entry unchanged, so
      // listeners see the node that actually changed.
      resetStateLocal();
      relayStateChanged(entry);
    }

    @Override
    public void onChildInserted(
        SystemStateUiTreeEntry entry, int index, SystemStateUiTreeEntry child) {
      resetStateLocal();
      relayChildInserted(entry, index, child);
    }

    @Override
    public void onChildRemoved(SystemStateUiTreeEntry entry, int index) {
      resetStateLocal();
      relayChildRemoved(entry, index);
    }

    @Override
    public void onStructureChanged(SystemStateUiTreeEntry entry) {
      // Structure changes are relayed without resetting local state, unlike the other three
      // events.
      relayStructureChanged(entry);
    }
  }
}
