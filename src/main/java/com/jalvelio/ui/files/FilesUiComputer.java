/*
 * Root tree entry for the local computer: a container that sends each visitor kind to its matching
 * visit overload. Its icons depend on its rule's result, with the tree icon taken from the
 * computer image set and the tab icon from the local-mode set. It reports the compact detail key.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.tt.TreeTableUiDetailKey;

class FilesUiComputer extends FilesUiContainer {
    private final FilesUiImages images;

    public FilesUiComputer(TreePath path, FilesUiSelectionStateModel stateModel, FilesUiImages images,
                           FilesUiFilesRequester requester) {
        super(path, stateModel, requester);
        this.images = images;
    }

    @Override
    public void accept(FilesUiTreeEntryVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void accept(FilesUiEntryVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    void accept(FilesUiContainerVisitor visitor) {
        visitor.visit(this);
    }

    public UiImage getTreeIcon() {
        return images.computer().getImage(getRule().getResult());
    }

    public UiImage getTabIcon() {
        return images.localMode().getImage(getRule().getResult());
    }

    @Override
    public TreeTableUiDetailKey getDetail() {
        return TreeTableUiDetailKey.COMPACT_DETAIL_KEY;
    }
}
