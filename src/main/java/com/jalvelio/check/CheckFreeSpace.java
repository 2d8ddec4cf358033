package com.jalvelio.check;

import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.settings.LongSetting;
import com.jalvelio.settings.SettingStore;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

/**
 * Checks that available free space exists on all writable, selected mount points and raises a
 * warning for each one that has too little.
 */
public class CheckFreeSpace implements Check
{
    /**
     * 1024 * 1024 * 1024L is 1,073,741,824 bytes. The L keeps the product in long arithmetic.
     */
    private final static LongSetting checkFreeDiskspace = new LongSetting("check.free.diskspace", 1024 * 1024 * 1024L);

    private final FileService fileService;

    private final long checkFreeDiskspaceBytes;

    public CheckFreeSpace(final FileService fileService, final SettingStore settingStore)
    {
        this.fileService = fileService;

        // defaults to 1GB (see above) unless configured; zero or less disables the check
        checkFreeDiskspaceBytes = checkFreeDiskspace.getValue(settingStore);
    }

    /**
     * Special paths are treated as not mounted and are never checked for free space.
     */
    private boolean isMounted(final TreePath treePath)
    {
        return !SpecialPath.isSpecialPath(treePath);
    }

    @Override
    public List<Issue> check(final SelectionModel selectionModel, final Iterable<Volume> volumes)
    {
        final List<Issue> issues = Lists.newArrayList();

        // for each volume select the mount points we'll examine for free space
        for (Volume volume : volumes)
        {
            for (Volume.MountPoint mountPoint : volume.getMountPoints())
            {
                // skip all read-only mounts
                if (mountPoint.isReadOnly().orElse(false)) continue;

                // if it's a special path or it's not selected for backup then skip it
                if (isMounted(mountPoint.getTreePath()) && selectionModel.getRelativeSelectionModel(mountPoint.getTreePath()).hasInclusionRoots())
                    checkFreeSpace(mountPoint.getTreePath(), issues);
            }
        }

        return issues;
    }

    private void checkFreeSpace(final TreePath treePath, final List<Issue> issues)
    {
        if (checkFreeDiskspaceBytes <= 0L)
            return;

        final String fullPath = treePath.getDisplayPath(File.separator);

        // Both values come from the same display path, so they describe the same file system.
        final long freeSpaceBytes = fileService.getFreeSpace(fullPath);
        final long totalSpaceBytes = fileService.getTotalSpace(fullPath);

        // warn if free space is below the smaller of the configured amount and 10% of the volume
        final long threshold = Math.min(checkFreeDiskspaceBytes, totalSpaceBytes / 10L);
        if (freeSpaceBytes < threshold)
        {
            issues.add(Issue.warning("volume.0.has.less.than.1.2.space.remaining", new String[]
                    {
                            fullPath, BytesToSize.format(threshold), BytesToSize.format(freeSpaceBytes)
                    }));
        }
    }
}
