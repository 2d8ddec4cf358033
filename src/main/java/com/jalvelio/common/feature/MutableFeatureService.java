package com.jalvelio.common.feature;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.service.files.model.FilesModel;

import java.io.IOException;

/**
 * A feature whose model keeps entries (nodes and items) that the user can ask to remember even when
 * they are no longer found, or to forget.
 */
public interface MutableFeatureService {

    void rememberNode(TreePath path) throws IOException;

    void rememberItem(TreePath path) throws IOException;

    void forgetNode(TreePath path) throws IOException;

    void forgetItem(TreePath path) throws IOException;

    /**
     * @param path A path in the feature's tree; empty for its roots.
     * @return The entries under the path, remembered ones included; only features browsed as files
     * have them.
     */
    default FilesModel buildModel(String[] path) {
        // Features not browsed as files keep this default and throw on every call.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is not browsed as files");
    }

}
