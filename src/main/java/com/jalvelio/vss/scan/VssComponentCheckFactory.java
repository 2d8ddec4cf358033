package com.jalvelio.vss.scan;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Builds a map of checks keyed by writer component id from a writer tree model.
 */
public interface VssComponentCheckFactory {
    /**
     * Create the map of {@link VssComponentCheck}s.
     *
     * @param vssTreeModel the {@link VssTreeModel} to create the checks for.
     * @param issueHandler the {@link IssueHandler} to report issues to.
     *
     * @return the generated map of {@link VssComponentCheck}s.
     */
    Map<VssWriterComponentId, VssComponentCheck> create(
            VssTreeModel vssTreeModel, IssueHandler issueHandler);

    /**
     * An empty factory which just creates an empty map.
     *
     * @return an empty {@link VssComponentCheckFactory}.
     */
    static VssComponentCheckFactory empty() {
        // Always returns a new empty immutable map and never looks at its arguments.
        return (vssTreeModel, issueHandler) -> Collections.emptyMap();
    }

    /**
     * Combines a list of factories.
     *
     * @param factories a list of {@link VssComponentCheckFactory}s.
     *
     * @return a combined {@link VssComponentCheckFactory}.
     */
    static VssComponentCheckFactory fromList(List<VssComponentCheckFactory> factories) {
        return new VssComponentCheckFactoryList(factories);
    }

    /**
     * A fixed map of existing {@link VssComponentCheck}s.
     *
     * @param map the existing map of {@link VssComponentCheck}s.
     *
     * @return a {@link VssComponentCheckFactory}.
     */
    static VssComponentCheckFactory fromMap(Map<VssWriterComponentId, VssComponentCheck> map) {
        // Returns the same map object on every call, whatever model is passed in.
        return (vssTreeModel, issueHandler) -> map;
    }
}
