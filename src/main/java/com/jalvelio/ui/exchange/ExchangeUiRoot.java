/*
 * Top node of the Exchange tree, with an empty path and at most one server as its only child. Its
 * selection rule is fetched lazily from the state model and cached. resetStateLocal clears the
 * cache, and listeners registered under the "rule" property hear about every change. The tree and
 * tab icons are chosen from the cached rule's result. Forgetting is rejected at this level.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class ExchangeUiRoot extends ExchangeUiBaseTreeEntry implements ExchangeUiModel {

  /**
   * Listeners must register under this name to receive the events fired by setRule.
   */
  static final String RULE_PROPERTY_NAME = "rule";

  private final ExchangeUiSelectionStateModel stateModel;
  private final ExchangeUiImages images;
  private final Optional<ExchangeUiServer> server;

  private final TreePath empty;
  private final boolean readOnly;

  private TreeUiRule rule;
  /**
   * Created on the first listener registration. Until then setRule changes the rule without firing
   * anything.
   */
  private PropertyChangeSupport changeSupport;

  ExchangeUiRoot(
      ExchangeUiSelectionStateModel stateModel,
      ExchangeUiImages images,
      Optional<ExchangeUiServer> server,
      boolean readOnly) {

    this.stateModel = stateModel;
    this.images = images;
    this.server = server;
    this.readOnly = readOnly;

    // The root reports this empty path no matter what path its server has.
    this.empty = new TreePathFactory(false).create(new String[0]);
  }

  @Override
  public boolean isLeaf() {
    // A root without a server has no children, so the tree draws it as a leaf.
    return !server.isPresent();
  }

  @Override
  public TreePath getPath() {
    return empty;
  }

  @Override
  public TreeUiRule getRule() {
    // The first call after construction or after resetStateLocal queries the state model, and
    // listeners see a change from null to the new rule.
    if (rule == null) {
      setRule(stateModel.getRootSelectionState());
    }
    return rule;
  }

  @Override
  public void resetStateLocal() {
    // Firing an old-to-null change lets listeners drop what they derived from the rule, and the
    // next getRule recomputes it. PropertyChangeSupport fires nothing when the rule is already
    // null.
    setRule(null);
  }

  private void setRule(TreeUiRule newRule) {
    TreeUiRule oldRule = rule;
    rule = newRule;
    if (changeSupport != null) {
      changeSupport.firePropertyChange(RULE_PROPERTY_NAME, oldRule, newRule);
    }
  }

  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    if (changeSupport == null) {
      changeSupport = new PropertyChangeSupport(this);
    }
    changeSupport.addPropertyChangeListener(propertyName, listener);
  }

  @Override
  public boolean isClearSupported() {
    return true;
  }

  @Override
  public List<? extends ExchangeUiTreeEntry> getChildren() {
    return server.isPresent() ? Collections.singletonList(server.get()) : Collections.emptyList();
  }

  @Override
  public void forget() {
    throw new UnsupportedOperationException("No 'forget' support for root node");
  }

  @Override
  public void forget(ExchangeUiTreeEntry child) {
    throw new UnsupportedOperationException("No 'forget' support for root node");
  }

  @Override
  public boolean isReadOnly() {
    return readOnly;
  }

  @Override
  public Optional<ExchangeUiServer> getServer() {
    return server;
  }

  UiImage getIcon() {
    // Reading the icon may trigger the lazy rule lookup, and with it a property change event.
    return images.server().getImage(getRule().getResult());
  }

  UiImage getTabIcon() {
    return images.mode().getImage(getRule().getResult());
  }

  @Override
  ExchangeUiSelectionStateModel getStateModel() {
    return stateModel;
  }

  @Override
  public void accept(ExchangeUiTreeEntryVisitor visitor) {
    visitor.visit(this);
  }
}
