/*
 * Caches the first spec built by the wrapped factory and returns that same instance on later
 * calls; a null result is not cached, so the factory is asked again.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.selection.SelectionSpec;

public class MemoizeSelectionSpecFactory implements SelectionSpecFactory {

    private final SelectionSpecFactory factory;

    private SelectionSpec selectionSpec;

    public MemoizeSelectionSpecFactory(final SelectionSpecFactory factory) {
        this.factory = factory;
    }

    @Override
    public SelectionSpec createSpec() {
        if (selectionSpec == null) {
            selectionSpec = factory.createSpec();
        }
        return selectionSpec;
    }

}
