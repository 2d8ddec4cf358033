package com.jalvelio.common.feature;

import com.jalvelio.common.treepath.TreePath;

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

}
