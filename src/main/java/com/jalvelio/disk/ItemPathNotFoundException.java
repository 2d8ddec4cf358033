/*
 * FileNotFoundException whose message is the tree path joined with the platform separator.
 */
package com.jalvelio.disk;

import com.jalvelio.common.treepath.TreePath;

import java.io.File;
import java.io.FileNotFoundException;

public class ItemPathNotFoundException extends FileNotFoundException {

    public ItemPathNotFoundException(TreePath path) {
        super(path.getFullPath(File.separator));
    }
}
