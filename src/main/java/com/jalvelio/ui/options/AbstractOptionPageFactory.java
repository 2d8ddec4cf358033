package com.jalvelio.ui.options;

import com.google.common.base.Preconditions;

/**
 * Base for option page factories: holds the page id and its (already localised) title, leaving
 * subclasses to build the page itself.
 */
public abstract class AbstractOptionPageFactory implements OptionPanelFactory {

  private final OptionPageId id;
  private final String title;

  protected AbstractOptionPageFactory(OptionPageId id, String title) {
    // Both values are required. A null id or title fails here rather than later when the tree is
    // built.
    this.id = Preconditions.checkNotNull(id, "id");
    this.title = Preconditions.checkNotNull(title, "title");
  }

  @Override
  public OptionPageId getId() {
    return id;
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public String toString() {
    // The tree and any list show this factory by its title.
    return title;
  }
}
