/*
 * Reads a volume's tree of entries: locate resolves one path to a scan entry, traverse opens a
 * container's contents for reading, and a settable joiner controls how path elements are joined
 * into text.
 */
package com.jalvelio.disk;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.google.common.base.Joiner;

import java.io.IOException;

public interface TreeEntrySystem {
    Joiner getPathJoiner();

    void setPathJoiner(Joiner pathJoiner);

    boolean isEmpty();

    ScanEntry locate(TreePath entryPath) throws IOException;

    ContainerInput traverse(ScanContainerEntry container) throws IOException;
}
