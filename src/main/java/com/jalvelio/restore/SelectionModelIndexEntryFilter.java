package com.jalvelio.restore;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;

/**
 * This helper class is used to filter index entries based on an {@link InclusionModel}.
 *
 * Note: directories are always included unless explicitly blocked by an exclude selection, since the model
 * could have included file entries down the hierarchy.
 */
public class SelectionModelIndexEntryFilter implements BooleanIndexEntryVisitor {
    /**
     * Shared by every visit method; it decides whether each index entry is kept.
     */
    private final InclusionModel inclusionModel;

    public SelectionModelIndexEntryFilter(InclusionModel inclusionModel) {
        this.inclusionModel = inclusionModel;
    }

    private boolean includeItem(TreePath itemPath, long lastModified) {
        // Files need a definite Yes; an undecided result drops the entry.
        return inclusionModel.isIncluded(new SelectionItem(itemPath, lastModified)) == InclusionResult.Yes;
    }

    /**
     * Returns true if selection model does not exclude this node. The root node is always included.
     * @return true if selection model does not exclude this node
     */
    private boolean includeNode(TreePath nodePath) {
        // An empty path is the root, which is kept without asking the model so traversal can
        // always start.
        return nodePath.isEmpty() || inclusionModel.isIncluded(new SelectionNode(nodePath)) != InclusionResult.No;
    }

    /**
     * Includes file if included in the selection model. Excludes otherwise.
     */
    @Override
    public boolean visit(IndexItemCommonEntry entry) {
        return includeItem(entry.getPath(), entry.getLastModified());
    }

    /**
     * Includes node if not explicitly excluded by the selection model.
     * This is different from includeItem() since the selection model could have included one of the subentries.
     */
    @Override
    public boolean visit(IndexLinkCommonEntry entry) {
        // Links are judged like nodes, so they pass unless the model returns No.
        return includeNode(entry.getPath());
    }

    /**
     * Includes node if not explicitly excluded by the selection model.
     * This is different from includeItem() since the selection model could have included one of the subentries.
     */
    @Override
    public boolean visit(IndexNodeCommonEntry entry) {
        return includeNode(entry.getPath());
    }

    /**
     * Includes node if not explicitly excluded by the selection model.
     * This is different from includeItem() since the selection model could have included one of the subentries.
     */
    public boolean visit(IndexNodeListingStartMarkerEntry entry) {
        // Listing markers follow the same rule as their node, so a kept node keeps its start and
        // end markers too.
        return includeNode(entry.getPath());
    }

    /**
     * Includes node if not explicitly excluded by the selection model.
     * This is different from includeItem() since the selection model could have included one of the subentries.
     */
    public boolean visit(IndexNodeListingEndMarkerEntry entry) {
        return includeNode(entry.getPath());
    }

    /**
     * Includes node if not explicitly excluded by the selection model.
     * This is different from includeItem() since the selection model could have included one of the subentries.
     */
    public boolean visit(IndexNodeEndMarkerEntry entry) {
        return includeNode(entry.getPath());
    }
}
