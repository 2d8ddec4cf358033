package com.jalvelio.ui.options;

import com.google.common.base.Preconditions;

import java.util.Optional;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node that stands for one options page; it creates the page lazily and then keeps that same
 * instance for reuse.
 */
class PageTreeNode extends DefaultMutableTreeNode implements OptionPanelFactory {

    private final OptionPanelFactory factory;
    private final CategoryTreeNode category;
    private AbstractOptionsPage component;

    PageTreeNode(final CategoryTreeNode category, final OptionPanelFactory factory) {
        super(factory);
        this.category = category;
        this.factory = factory;
    }

    /**
     * True if there is a category this option page belongs to.
     * @return true if there is a category this option page belongs to
     */
    boolean hasCategory() {
        return category != null;
    }

    /**
     * The category this option page belongs to or null if there is no such category.
     * @return the category this option page belongs to or null if there is no such category
     */
    CategoryTreeNode getCategory() {
        return category;
    }

    /**
     * The first call creates the panel and later calls return the cached one; if the factory
     * throws, nothing is cached and the next call tries again.
     */
    final AbstractOptionsPage createComponent() throws Exception {
        if (component == null) {
            component = factory.createPanel();
        }
        return component;
    }

    /**
     * Only valid once createComponent has succeeded; it fails fast with a NullPointerException
     * otherwise.
     */
    public final AbstractOptionsPage getComponent() {
        Preconditions.checkNotNull(component);
        return component;
    }

    /**
     * Lets callers check whether the page has been built without creating it.
     */
    final Optional<AbstractOptionsPage> peekComponent() {
        return Optional.ofNullable(component);
    }

    @Override // OptionPanelFactory
    public OptionPageId getId() {
        return factory.getId();
    }

    @Override // OptionPanelFactory
    public String getTitle() {
        return factory.getTitle();
    }

    /**
     * Goes through the cache, so asking this node for a panel never builds a second page.
     */
    @Override // OptionPanelFactory
    public AbstractOptionsPage createPanel() throws Exception {
        return createComponent();
    }

    @Override
    public String toString() {
        return factory.getTitle();
    }

    /**
     * Identity depends only on the factory, so two nodes with the same factory are equal even when
     * their category or cached page differs.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PageTreeNode that = (PageTreeNode) o;
        return factory.equals(that.factory);
    }

    @Override
    public int hashCode() {
        return factory.hashCode();
    }

}
