package com.jalvelio.disk;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;

/**
 * Stands in for an absent mount: every lookup or traversal fails with MissingMountPointException.
 */
public class MissingMountPointTreeEntrySystem implements TreeEntrySystem {

    private final StringResource strRes;
    private Joiner pathJoiner = Joiner.on(File.separator);

    public MissingMountPointTreeEntrySystem(StringResource strRes) {
        this.strRes = strRes;
    }

    @Override
    public Joiner getPathJoiner() {
        return pathJoiner;
    }

    @Override
    public void setPathJoiner(Joiner pathJoiner) {
        // Changes how the path in the exception message is joined.
        this.pathJoiner = pathJoiner;
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty, so callers still try to locate entries and get the exception instead
        // of skipping quietly.
        return false;
    }

    @Override
    public ScanEntry locate(TreePath path) throws IOException {
        // throw by default when trying to locate a non-existent location, noting the path
        throw new MissingMountPointException(strRes, path.getFullPath(pathJoiner));
    }

    @Override
    public ContainerInput traverse(ScanContainerEntry container) throws IOException {
        // throw by default when trying to traverse a non-existent location, noting the path
        throw new MissingMountPointException(strRes, container.getPath().getFullPath(pathJoiner));
    }
}
