/*
 * Decides which scan entries the selection model includes. Items pass only on InclusionResult.Yes,
 * while nodes and node links pass on anything but No, so partly included directories are still
 * walked. Listing and end markers always pass. Errors are classed as node or item, and
 * MissingEntry errors on profile-authority inclusions are dropped unless the supplier allows them.
 */
package com.jalvelio.size;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.SelectionState;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.function.BooleanSupplier;

public class SelectionModelScanEntryFilter implements BooleanScanEntryVisitor {

    private final SelectionModel selectionModel;
    private final BooleanSupplier allowProfiledInclusionErrors;

    public SelectionModelScanEntryFilter(SelectionModel selectionModel, final BooleanSupplier allowProfiledInclusionErrors) {
        this.selectionModel = selectionModel;
        // The supplier is required, and it is asked again on every error check, so its answer may
        // change between entries.
        this.allowProfiledInclusionErrors = Preconditions.checkNotNull(allowProfiledInclusionErrors);
    }

    @VisibleForTesting
    SelectionModelScanEntryFilter(SelectionModel selectionModel) {
        // This constructor never allows profiled inclusion errors, so every MissingEntry error on
        // a profiled inclusion is filtered.
        this(selectionModel, () -> false);
    }

    @Override
    public boolean visit(ScanItem item) {
        return selectionModel.isIncluded(new SelectionItem(item.getPath(), item.getLastModified())) == InclusionResult.Yes;
    }

    @Override
    public boolean visit(ScanNodeListingStart nodeListingStart) {
        // listing markers are always included
        return true;
    }

    @Override
    public boolean visit(ScanNode node) {
        return selectionModel.isIncluded(new SelectionNode(node.getPath())) != InclusionResult.No;
    }

    @Override
    public boolean visit(ScanNodeLink nodeLink) {
        return selectionModel.isIncluded(new SelectionNode(nodeLink.getPath())) != InclusionResult.No;
    }

    @Override
    public boolean visit(ScanError error) {
        final TreePath path = error.getPath();
        // Builds a probe item with Long.MAX_VALUE as its last-modified value, used to look up the
        // error path's selection state as an item.
        final SelectionItem fileItem = new SelectionItem(path, Long.MAX_VALUE);
        // An error is treated as a node when its path is the root or the model holds no item state
        // for it. For example, a path with an item selection state is handled as an item.
        boolean isNode = path.isRoot() || !selectionModel.getSelectionState(fileItem).isPresent();
        return isNode ? includeScanErrorForNode(error, new SelectionNode(path)) : includeScanErrorForItem(error, fileItem);
    }

    private boolean includeScanErrorForItem(final ScanError error, final SelectionItem item) {
        // For example, a MissingEntry error on an item whose state has Profile authority and Yes,
        // with the supplier returning false, is filtered and gives false. Any other error type
        // falls through to the normal Yes check.
        boolean filterTheError = isMissingEntry(error) && isProfiledItemInclusion(item) && profiledInclusionErrorsAreDisabled();
        return !filterTheError && selectionModel.isIncluded(item) == InclusionResult.Yes;
    }

    private boolean includeScanErrorForNode(final ScanError error, final SelectionNode node) {
        boolean filterTheError = isMissingEntry(error) && isProfiledNodeInclusion(node) && profiledInclusionErrorsAreDisabled();
        // Like the item case, except that a profiled node counts when its state is anything but
        // No, matching how nodes are included.
        return !filterTheError && selectionModel.isIncluded(node) != InclusionResult.No;
    }

    private boolean profiledInclusionErrorsAreDisabled() {
        return !allowProfiledInclusionErrors.getAsBoolean();
    }

    private boolean isProfiledItemInclusion(final SelectionItem item) {
        // Without a selection state for the path, the inclusion counts as not profiled, so the
        // error is never filtered on this ground.
        return selectionModel.getSelectionState(item).map(this::isProfiledItemInclusion).orElse(false);
    }

    private boolean isProfiledNodeInclusion(final SelectionNode node) {
        return selectionModel.getSelectionState(node).map(this::isProfiledNodeInclusion).orElse(false);
    }

    private boolean isProfiledNodeInclusion(SelectionState state) {
        return state.getAuthority() == Authority.Profile && state.isIncluded() != InclusionResult.No;
    }

    private boolean isProfiledItemInclusion(SelectionState state) {
        return state.getAuthority() == Authority.Profile && state.isIncluded() == InclusionResult.Yes;

    }

    private boolean isMissingEntry(ScanError error) {
        return error.getError().equals(ScanError.ErrorType.MissingEntry);
    }

    @Override
    public boolean visit(ScanNodeListingEnd nodeListingEnd) {
        return true;
    }

    @Override
    public boolean visit(ScanNodeEnd nodeEnd) {
        return true;
    }
}
