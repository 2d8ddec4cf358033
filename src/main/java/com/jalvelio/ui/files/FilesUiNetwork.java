/*
 * A tree container for the network node in the files view. Its tree and tab icons come from the
 * current selection rule, and its detail key can be set explicitly or otherwise depends on whether
 * it has children.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.tt.TreeTableUiDetailKey;

import java.util.Optional;

class FilesUiNetwork extends FilesUiContainer {
    /**
     * Shown for an empty network node, where it prompts the user to add a volume.
     */
    static final TreeTableUiDetailKey ADD_NETWORK_VOLUME_DETAIL_KEY = new TreeTableUiDetailKey("add_network_volume");
    static final TreeTableUiDetailKey EDIT_NETWORK_VOLUME_DETAIL_KEY = new TreeTableUiDetailKey("edit_network_volume");

    private final FilesUiImages images;
    /**
     * Null unless setDetail has been called; getDetail then falls back to a key based on children.
     */
    private TreeTableUiDetailKey detail;

    public FilesUiNetwork(final TreePath path, final FilesUiSelectionStateModel stateModel,
                          final FilesUiImages images, final FilesUiFilesRequester requester) {

        super(path, stateModel, requester);
        this.images = images;
    }

    @Override
    public void accept(final FilesUiTreeEntryVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void accept(final FilesUiEntryVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    void accept(final FilesUiContainerVisitor visitor) {
        visitor.visit(this);
    }

    public UiImage getTreeIcon() {
        return images.network().getImage(getRule().getResult());
    }

    public UiImage getTabIcon() {
        return images.networkMode().getImage(getRule().getResult());
    }

    @Override
    public TreeTableUiDetailKey getDetail() {
        // An explicitly set detail wins. Otherwise a leaf node gives the add-volume key and a node
        // with children gives the compact key. Setting null brings the fallback back.
        return Optional.ofNullable(detail).orElseGet(() -> {
            if (isLeaf()) {
                return ADD_NETWORK_VOLUME_DETAIL_KEY;
            } else {
                return TreeTableUiDetailKey.COMPACT_DETAIL_KEY;
            }
        });
    }

    @Override
    public void setDetail(TreeTableUiDetailKey detail) {
        this.detail = detail;
    }

    public FilesUiImages getImageModel() {
        return images;
    }
}
