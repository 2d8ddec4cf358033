/*
 * Server node of the Exchange tree. It holds mailbox database children, an optional error, a
 * read-only flag and an optional offline-mode property. The constructor links each database back
 * to this server. The selection rule is fetched lazily from the state model and cached until
 * resetStateLocal. The forget methods change the selection state in the state model, drop the
 * cached rule and notify the tree.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.vss.VssUiOfflineModeProperty;
import com.jalvelio.ui.vss.VssUiOfflineModePropertySource;

import java.util.List;
import java.util.Optional;

class ExchangeUiServer extends ExchangeUiBaseTreeEntry
    implements VssUiOfflineModePropertySource {

  public enum Error {
    OFFLINE,
    UNKNOWN
  }

  private final TreePath path;
  private final ExchangeUiImages images;

  /**
   * The forget methods remove items from this list and getChildren returns the same list, so it
   * must be modifiable and callers see those removals.
   */
  private final List<ExchangeUiMailboxDatabase> mailboxDatabases;
  private final ExchangeUiSelectionStateModel stateModel;

  private final boolean readOnly;
  private final Optional<Error> error;
  private final VssUiOfflineModeProperty.ToSettable offlineModeProperty;

  private TreeUiRule rule;

  ExchangeUiServer(
      TreePath path,
      ExchangeUiSelectionStateModel stateModel,
      ExchangeUiImages images,
      List<ExchangeUiMailboxDatabase> mailboxDatabases,
      boolean readOnly,
      Optional<Error> error,
      VssUiOfflineModeProperty.ToSettable offlineModeProperty) {

    this.path = path;
    this.stateModel = stateModel;
    this.images = images;
    this.mailboxDatabases = mailboxDatabases;
    this.readOnly = readOnly;
    this.error = error;
    this.offlineModeProperty = offlineModeProperty;

    // Every database gets its back-reference here, before the tree uses it.
    for (ExchangeUiMailboxDatabase database : mailboxDatabases) {
      database.setServer(this);
    }
  }

  @Override
  public TreePath getPath() {
    return path;
  }

  public String getName() {
    return path.getName();
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  @Override
  public List<ExchangeUiMailboxDatabase> getChildren() {
    return mailboxDatabases;
  }

  public Optional<Error> getError() {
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
    return mailboxDatabases.isEmpty();
  }

  @Override
  public ExchangeUiSelectionStateModel getStateModel() {
    return stateModel;
  }

  @Override
  public void forget(ExchangeUiTreeEntry child) {

    // The child is matched with equals. A child that is not in the list is ignored without any
    // notification.
    int index = mailboxDatabases.indexOf(child);

    if (index >= 0) {
      // The cached rule is dropped because this server's rule is computed before the child's
      // selection state changes.
      resetStateLocal();

      stateModel.clear(child);
      mailboxDatabases.remove(index);

      // The child is detached from its parent and callback before the removal event fires with its
      // old index.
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
    // Clears the selection state at this server's own path, then resets the cached state through
    // the base class.
    stateModel.clear(this);
    resetState();
  }


  /**
   * Java picks this overload when the argument's static type is ExchangeUiMailboxDatabase. Unlike
   * forget(ExchangeUiTreeEntry), it removes the rule instead of clearing it, removes the database
   * by object, leaves it attached and fires a state change instead of a child-removed event.
   */
  public void forget(ExchangeUiMailboxDatabase database) {
    resetStateLocal();

    stateModel.removeRule(database);
    mailboxDatabases.remove(database);

    fireStateChanged();
  }

  public UiImage getIcon() {
    return images.server().getImage(getRule().getResult());
  }

  @Override
  public void accept(ExchangeUiTreeEntryVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public Optional<VssUiOfflineModeProperty.ToSettable> getOfflineModeProperty() {
    // A null property passed to the constructor shows up as empty here.
    return Optional.ofNullable(offlineModeProperty);
  }
}
