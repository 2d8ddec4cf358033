package com.jalvelio.disk.unix;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ScanEntry;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

public interface PathConverter {
    /**
     * Converts a filesystem path to a backup "entry"
     * @param treePath is the entry's tree path
     * @param physicalPath is the entry's physical path
     * @param path is a NIO2 path reference
     * @param mountPoints is a set of filesystem mount point tree paths
     * @return a backup "entry" object {@link ScanEntry}
     * @throws IOException
     */
    ScanEntry pathToEntry(TreePath treePath, String physicalPath, Path path, Set<TreePath> mountPoints) throws IOException;
}
