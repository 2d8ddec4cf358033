/*
 * Read access to stored metadata. listMeta gives the available paths, and readMeta returns one
 * entry's bytes.
 */
package com.jalvelio.vss;

import com.jalvelio.common.treepath.TreePath;

import java.io.IOException;
import java.util.Set;

public interface VssMetaInput {
    Set<TreePath> listMeta() throws IOException;
    byte[] readMeta(TreePath path) throws IOException;
}
