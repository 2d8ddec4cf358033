/*
 * Builds a DiskMountOutput around the shared file service; each call returns a new instance, and
 * the tree path argument is not read.
 */
package com.jalvelio.disk;

import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.MountOutput;

public class DiskMountOutputFactory implements MountOutputFactory {

    protected final FileService instance;

    public DiskMountOutputFactory(FileService instance) {
        this.instance = instance;
    }

    @Override
    public MountOutput createMountOutput(TreePath path) {
        return new DiskMountOutput(instance);
    }
}
