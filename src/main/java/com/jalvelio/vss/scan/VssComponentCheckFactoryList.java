/*
 * Merges the check maps of several factories into one immutable map by calling each factory in
 * list order with the same model and issue handler.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

class VssComponentCheckFactoryList implements VssComponentCheckFactory {
    private final List<VssComponentCheckFactory> factories;

    public VssComponentCheckFactoryList(List<VssComponentCheckFactory> factories) {
        this.factories = factories;
    }

    @Override
    public Map<VssWriterComponentId, VssComponentCheck> create(
            VssTreeModel vssTreeModel, IssueHandler issueHandler) {
        // Guava's builder throws IllegalArgumentException at build time if two factories return
        // the same component id, for example when both map A. Distinct results {A} and {B} yield
        // {A, B}.
        ImmutableMap.Builder<VssWriterComponentId, VssComponentCheck> builder = ImmutableMap.builder();

        for (VssComponentCheckFactory factory : factories) {
            builder.putAll(factory.create(vssTreeModel, issueHandler));
        }

        return builder.build();
    }
}
