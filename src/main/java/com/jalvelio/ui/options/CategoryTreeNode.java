package com.jalvelio.ui.options;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node heading a group of options pages. Pages sit beside it under the root and only link to
 * their category, so membership is asked through contains rather than the tree structure.
 */
class CategoryTreeNode extends DefaultMutableTreeNode {

    private final String title;

    CategoryTreeNode(String title) {
        // The title is also the node's user object.
        super(title);
        this.title = title;
    }

    String getTitle() {
        return title;
    }

    /**
     * @return true if the page belongs to this category
     */
    boolean contains(PageTreeNode page) {
        // Membership is by reference to this category object. A null page, or a page with no
        // category, belongs to none.
        return page != null && page.getCategory() == this;
    }

    @Override
    public String toString() {
        return title;
    }
}
