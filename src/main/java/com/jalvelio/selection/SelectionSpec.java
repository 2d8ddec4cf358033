package com.jalvelio.selection;

/**
 * The models returned depend on this spec, so they must not be kept after it changes.
 */
public interface SelectionSpec {
    SelectionModel getSelectionModel();

    /**
     * Get the mandatory patching model (may be optimized). The returned instances must not be referenced after the source selection specification has
     * changed, as they uses them as delegate to retrieve new state.
     *
     * @return A selection model for mandatory patching semantics. If no mandatory items are given, the original selection model will be returned.
     */
    SelectionModel getMandatoryPatchingModel();

    /**
     * Get the set of selection information that marks the ignored nodes for an "disabled" unchanged optimization. The returned instances must not be referenced after the source selection specification has
     * changed, as they uses them as delegate to retrieve new state.
     *
     * @return A selection model for the ignored nodes of an unchanged backup scan.
     */
    SelectionModel getDisabledUnchangedOptimizationSet();

    /**
     * Retrieve the offline inclusion model.
     */
    InclusionModel getOfflineInclusionModel();

    /**
     * Set the offline selection models.
     *
     * @param offlineSelectionModels List of the offline selection models. The order and how many of them are undefined (may be zero, one or multiple instances).
     */
    SelectionSpec offlineSelectionModel(Iterable<InclusionModel> offlineSelectionModels);

    /**
     * List the inclusion roots of the selection model.
     *
     * @return An ordered list of all the inclusion roots.
     */
    Iterable<InclusionEntry> listInclusionRoots();

    /**
     * Is this entry included? Convenience method to avoid explicit calls to the selection model.
     */
    InclusionResult isIncluded(SelectionNode node);
}
