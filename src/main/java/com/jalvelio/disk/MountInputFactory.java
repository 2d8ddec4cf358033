/*
 * Creates the MountInput that reads from a given mount path.
 */
package com.jalvelio.disk;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.MountInput;

public interface MountInputFactory {

    MountInput createMountInput(TreePath mountPath);

}
