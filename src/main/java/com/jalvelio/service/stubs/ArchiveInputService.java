/*
 * Builds an ArchiveInput from an archive key and a list of mount descriptions. Each mount is
 * opened through SimpleMountService with that key and paired with the missing-file ranges that the
 * resolver reports for the mount's index id. The returned input owns these mounts, and closing it
 * closes every one of them.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.RangeList;
import com.jalvelio.common.Runnables;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.security.SecureKey;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ArchiveInputService
{
    private final SimpleMountService mountService;

    @Autowired
    ArchiveInputService(SimpleMountService mountService)
    {
        this.mountService = mountService;
    }

    /**
     * The resolver is called once per mount, just before that mount is opened. The mounts keep the
     * order of the input list, and an empty list gives an input with no mounts.
     */
    ArchiveInput load(SecureKey archiveKey,
                      List<? extends ArchiveInput.MountInfo> mounts,
                      ArchiveInput.MissingResolver missingResolver)
    {
        ImmutableList.Builder<ArchiveInput.Mount> list = ImmutableList.builder();

        for (ArchiveInput.MountInfo mount : mounts)
        {
            RangeList missingFiles = missingResolver.getMissingFiles(mount.getIndexId());
            list.add(new Mount(mountService.create(mount.getMountPath(), mount.getIndexPath(), archiveKey), missingFiles));
        }

        return new Input(list.build());
    }

    private static class Input
        implements ArchiveInput
    {

        private final List<ArchiveInput.Mount> mounts;

        Input(List<ArchiveInput.Mount> mounts)
        {
            this.mounts = mounts;
        }

        @Override
        public List<ArchiveInput.Mount> getMounts()
        {
            return mounts;
        }

        @Override
        public void close()
        {
            // Each mount's close is passed to Runnables.runAll as a runnable, and runAll decides
            // how the closes are run.
            Runnables.runAll(mounts, m -> m::close);
        }
    }

    /**
     * Passes the path, the entries and close through to the SimpleMountService input; only the
     * missing ranges are held here.
     */
    private static class Mount
        implements ArchiveInput.Mount
    {
        private final SimpleMountService.Input mountInput;
        private final RangeList missingEntries;

        Mount(SimpleMountService.Input mountInput, RangeList missingEntries)
        {
            this.mountInput = mountInput;
            this.missingEntries = missingEntries;
        }

        @Override
        public TreePath getPath()
        {
            return mountInput.getPath();
        }

        @Override
        public IndexEntryIterator getEntries()
        {
            return mountInput.getEntries();
        }

        @Override
        public RangeList.Query getMissing()
        {
            // A new query is made on each call over the same stored ranges, so each caller starts
            // its own query.
            return missingEntries.newSequentialQuery();
        }

        @Override
        public void close()
        {
            mountInput.close();
        }

    }
}
