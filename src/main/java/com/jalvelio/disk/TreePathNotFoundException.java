/*
 * Signals that a tree path does not exist, using the path's full text as the message; because it
 * extends FileNotFoundException, any handler for IOException also catches it.
 */
package com.jalvelio.disk;

import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.FileNotFoundException;

public class TreePathNotFoundException extends FileNotFoundException
{
    public TreePathNotFoundException(TreePath path) {
        super(path.getFullPath(File.separator));
    }

    /**
     * The message is joined with the given joiner instead of the platform separator.
     */
    public TreePathNotFoundException(TreePath path, Joiner pathJoiner) {
        super(path.getFullPath(pathJoiner));
    }
}
