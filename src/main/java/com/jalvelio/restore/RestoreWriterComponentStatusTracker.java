package com.jalvelio.restore;

import com.jalvelio.common.Pair;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssWriterComponentId;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Tracks restore execution progress reported to a {@link RestoreExecutionTracker}.
 * <p>
 * The purpose of this class is to determine which VSS Writer components were selected for restore and had
 * entries restored, and which of them had entries that failed to restore.
 */
public class RestoreWriterComponentStatusTracker implements RestoreExecutionTracker {

    /**
     * Components whose models have not yet matched a restored item; each one is removed on its
     * first match, so started checks stop for it.
     */
    private final Iterable<Pair<VssWriterComponentId, BasicSelectionModel>> pendingComponentFileSelectionModels;
    private final Set<VssWriterComponentId> started = Sets.newHashSet();

    /**
     * A second, independent copy of the models used for failure checks, so an item that started a
     * component can still later mark that component as failed.
     */
    private final Iterable<Pair<VssWriterComponentId, BasicSelectionModel>> workingComponentFileSelectionModels;
    private final List<VssWriterComponentId> failures = Lists.newArrayList();

    public RestoreWriterComponentStatusTracker(Iterable<Pair<VssWriterComponentId, BasicSelectionModel>> perComponentFileSelectionModels) {
        // Both lists are copied from the same input so removals in one never affect the other; the
        // input iterable is read twice and must be re-iterable.
        pendingComponentFileSelectionModels = Lists.newArrayList(perComponentFileSelectionModels);
        workingComponentFileSelectionModels = Lists.newArrayList(perComponentFileSelectionModels);
    }

    /**
     * @return The set of {@link VssWriterComponentId} that had selected entries restored or attempted.
     */
    public Set<VssWriterComponentId> getStarted() { return started; }

    /**
     * @return The list of {@link VssWriterComponentId} that have selection entries that failed to restore.
     */
    public List<VssWriterComponentId> getFailures() { return failures; }

    @Override
    public void item(TreePath path) {
        startedItem(path);
    }

    @Override
    public void itemLink(TreePath path) {
        startedItem(path);
    }

    @Override
    public void node(TreePath path) {
        // no-op
    }

    @Override
    public void nodeLink(TreePath path) {
        // no-op
    }

    @Override
    public void itemError(TreePath path) {
        failedItem(path);
    }

    @Override
    public void itemLinkError(TreePath path) {
        failedItem(path);
    }

    @Override
    public void nodeError(TreePath path) {
        failedNode(path);
    }

    @Override
    public void nodeLinkError(TreePath path) {
        failedNode(path);
    }

    private void startedItem(TreePath itemPath) {
        // Long.MAX_VALUE as last-modified time lets the item match any date limit in the model, so
        // only the path decides inclusion.
        SelectionItem selectionItem = new SelectionItem(itemPath, Long.MAX_VALUE);
        Iterator<Pair<VssWriterComponentId, BasicSelectionModel>> iterator = pendingComponentFileSelectionModels.iterator();
        while (iterator.hasNext()) {
            Pair<VssWriterComponentId, BasicSelectionModel> pair = iterator.next();
            SelectionModel selectionModel = pair.getRight();
            // Only a definite Yes counts; an undecided result does not mark the component as
            // started.
            if (selectionModel.isIncluded(selectionItem) == InclusionResult.Yes) {
                started.add(pair.getLeft());

                // the component is recorded, so its selection model is no longer checked
                iterator.remove();
            }
        }
    }

    private void failedItem(TreePath itemPath) {
        SelectionItem selectionItem = new SelectionItem(itemPath, Long.MAX_VALUE);
        Iterator<Pair<VssWriterComponentId, BasicSelectionModel>> iterator = workingComponentFileSelectionModels.iterator();
        while (iterator.hasNext()) {
            Pair<VssWriterComponentId, BasicSelectionModel> pair = iterator.next();
            SelectionModel selectionModel = pair.getRight();
            if (selectionModel.isIncluded(selectionItem) == InclusionResult.Yes) {
                // A failed item also counts as started, so every failed component is always in the
                // started set.
                started.add(pair.getLeft());
                // Removing the model after recording it keeps each component at most once in the
                // failure list.
                failures.add(pair.getLeft());

                // the failure is recorded, so its selection model is no longer checked
                iterator.remove();
            }
        }
    }

    private void failedNode(TreePath nodePath) {
        SelectionNode selectionNode = new SelectionNode(nodePath);
        Iterator<Pair<VssWriterComponentId, BasicSelectionModel>> iterator = workingComponentFileSelectionModels.iterator();
        while (iterator.hasNext()) {
            Pair<VssWriterComponentId, BasicSelectionModel> pair = iterator.next();
            SelectionModel selectionModel = pair.getRight();
            // Unlike items, a node failure matches anything not explicitly No, since the node may
            // hold selected entries further down the tree.
            if (selectionModel.isIncluded(selectionNode) != InclusionResult.No) {
                started.add(pair.getLeft());
                failures.add(pair.getLeft());

                // the failure is recorded, so its selection model is no longer checked
                iterator.remove();
            }
        }
    }
}
