package com.jalvelio.ui.tt;

import com.jalvelio.common.treepath.TreePath;

import java.beans.PropertyChangeListener;

/**
 * A tree-table node identified by a path, whose selection rule can be observed as a property.
 */
public interface TreeTableUiContainer {
    /**
     * Property name used in the rule-change events fired to listeners registered with
     * addPropertyChangeListener.
     */
    public static final String RULE_PROPERTY_NAME = "rule";
    /**
     * Returns the tree path that identifies this container in the tree hierarchy.
     *
     * @return the container path
     */
    TreePath getPath();

    /**
     * Registers a property-change listener for this container.
     * <p>
     * The rule-change event ({@link #RULE_PROPERTY_NAME}) is fired when the container's
     * selection rule changes.
     *
     * @param propertyName the property to listen to (e.g., {@code "rule"})
     * @param listener     the listener to notify
     */
    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
