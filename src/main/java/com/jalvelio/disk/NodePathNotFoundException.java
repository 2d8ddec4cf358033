package com.jalvelio.disk;

import com.jalvelio.common.treepath.TreePath;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Implements a node path not found exception.
 */
public class NodePathNotFoundException extends FileNotFoundException {

    /**
     * Creates a new instance of <code>NodePathNotFoundException</code> with the full path as detail message.
     *
     * @param path
     *            The path that couldn't be located
     */
    public NodePathNotFoundException(TreePath path) {
        // The detail message is the full path joined with the platform separator.
        super(path.getFullPath(File.separator));
    }

}
