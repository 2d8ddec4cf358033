/*
 * Shadow copy exception that carries the TreePath it concerns alongside the message and cause. The
 * path can be read back through getPath.
 */
package com.jalvelio.vss;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.vsstypes.GeneralVssException;

public class VssMetadataIOException extends GeneralVssException {

    private final TreePath path;

    public VssMetadataIOException(String message, Throwable cause, TreePath path) {
        super(message, cause);
        this.path = path;
    }

    public TreePath getPath() {
        return path;
    }
}
