/*
 * Volume snapshot handle giving id, volume name and per-source-path path mapping; close() throws
 * no checked exception.
 */
package com.jalvelio.vss.snapshot;

import com.jalvelio.common.treepath.TreePath;

import java.util.UUID;
import java.util.function.Function;

public interface VssSnapshot extends AutoCloseable {
    UUID getId();

    String  getVolumeName();

    Function<TreePath, TreePath> getRedirectionFunction(TreePath sourceRelativePath);

    void close();

    String toString();
}
