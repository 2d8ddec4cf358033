/*
 * Creates the MountOutput that writes for a given mount path.
 */
package com.jalvelio.disk;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.MountOutput;

public interface MountOutputFactory {

    MountOutput createMountOutput(TreePath mountPath);

}
