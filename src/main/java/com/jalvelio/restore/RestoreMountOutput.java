package com.jalvelio.restore;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountOutput;
import com.google.common.base.Preconditions;

/**
 * Output of one restored mount, which must be connected (e.g. to a network share) before anything
 * is written to it.
 */
public interface RestoreMountOutput extends MountOutput {

    /**
     * Lets the output attach to its target path through the given connection manager.
     */
    void connectPath(MountInput.ConnectionManager connectionManager);

    /**
     * Wraps a mount output whose target is the root output path of the given mount path.
     */
    static RestoreMountOutput of(MountOutput mountOutput, TreePath mountPath) {
        // The adapter forwards every MountOutput call to the given output and adds only
        // connectPath.
        return new Adapter(mountOutput, mountPath);
    }

    /**
     * Forwards to the wrapped output and connects the root output path of the mount.
     */
    class Adapter extends MountOutput.Adapter implements RestoreMountOutput {
        private final TreePath mountPath;

        public Adapter(MountOutput mountOutput, TreePath mountPath) {
            // Null checks here make a missing argument fail when wrapping, not later when
            // connecting.
            super(Preconditions.checkNotNull(mountOutput, "mountOutput"));
            this.mountPath = Preconditions.checkNotNull(mountPath, "mountPath");
        }

        @Override
        public void connectPath(MountInput.ConnectionManager connectionManager) {
            // Connects the root path that the wrapped output resolves for mountPath.
            connectionManager.connect(mountOutput.getRootPath(mountPath));
        }
    }
}
