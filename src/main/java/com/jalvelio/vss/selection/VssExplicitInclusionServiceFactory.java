package com.jalvelio.vss.selection;

import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.Collections;

/**
 * Creates services that list the explicitly included VSS components.
 */
public interface VssExplicitInclusionServiceFactory {
    /**
     * @param vssSelectionModel VSS selection.
     * @param vssTreeModel VSS tree containing paths, components, etc.
     */
    VssExplicitInclusionService create(SelectionModel vssSelectionModel,
                                              VssTreeModel vssTreeModel);

    /**
     * Ignores its arguments and always yields a service that returns an empty list.
     */
    static VssExplicitInclusionServiceFactory empty() {
        return (selectionModel, vssTreeModel) -> Collections::emptyList;
    }

    /**
     * Returns the same service instance for every selection and tree.
     */
    static VssExplicitInclusionServiceFactory constant(VssExplicitInclusionService service) {
        return (selectionModel, vssTreeModel) -> service;
    }
}
