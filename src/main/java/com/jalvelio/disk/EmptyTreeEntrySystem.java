/*
 * Tree entry system with nothing in it: it always reports itself empty, every locate fails, and
 * traversal yields the empty container input.
 */
package com.jalvelio.disk;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;

public class EmptyTreeEntrySystem implements TreeEntrySystem {

    /**
     * Defaults to the platform separator; locate uses the current joiner to format the path in its
     * exception.
     */
    private Joiner pathJoiner = Joiner.on(File.separator);

    @Override
    public Joiner getPathJoiner() {
        return pathJoiner;
    }

    @Override
    public void setPathJoiner(Joiner pathJoiner) {
        this.pathJoiner = pathJoiner;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public ScanEntry locate(TreePath path) throws IOException {
        // Every path is reported as not found, whatever it is.
        throw new TreePathNotFoundException(path, pathJoiner);
    }

    @Override
    public ContainerInput traverse(ScanContainerEntry container) {
        return EmptyContainerInput.INSTANCE;
    }

}
