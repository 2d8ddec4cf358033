/*
 * Holds one unlocked archive: its key, its backup date, and for each mount the index id, the local
 * index file path and the mount path. create builds it from a layout and the mount entries
 * decrypted from that layout. MountInfo implements ArchiveInput.MountInfo, so getMounts can be
 * passed straight to ArchiveInputService.load together with getKey.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.security.SecureKey;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

class ArchiveInfo
{
    private final SecureKey key;
    private final ArchiveDate date;
    private final List<MountInfo> mounts;

    private ArchiveInfo(SecureKey key,
                        ArchiveDate date,
                        List<MountInfo> mounts)
    {
        this.key = key;
        this.date = date;
        this.mounts = mounts;
    }

    /**
     * For each mount, the index path is looked up in the layout by that mount's index id. The
     * mounts keep the order of the entries, and an empty entry list gives an archive with no
     * mounts.
     */
    static ArchiveInfo create(SecureKey archiveKey, LayoutInfo layoutInfo, ImmutableList<MountEntry> mounts)
    {
        return new ArchiveInfo(
                archiveKey,
                ArchiveDate.fromInstant(layoutInfo.getDate()),
                mounts.stream()
                    .map(m -> new MountInfo(m.getIndexId(), layoutInfo.getIndexPath(m.getIndexId()), m.getPath()))
                    .collect(Collectors.toList()));
    }

    SecureKey getKey()
    {
        return key;
    }

    /**
     * The date is only exposed as display text, formatted by ArchiveDate.
     */
    String getDisplayDate()
    {
        return date.toDisplayString();
    }

    List<MountInfo> getMounts()
    {
        return mounts;
    }

    static class MountInfo
        implements ArchiveInput.MountInfo
    {

        private final UUID indexId;
        private final Path indexPath;
        private final TreePath mountPath;

        MountInfo(UUID indexId, Path indexPath, TreePath mountPath)
        {
            this.indexId = indexId;
            this.indexPath = indexPath;
            this.mountPath = mountPath;
        }

        @Override
        public UUID getIndexId()
        {
            return indexId;
        }

        @Override
        public Path getIndexPath()
        {
            return indexPath;
        }

        @Override
        public TreePath getMountPath()
        {
            return mountPath;
        }

    }

}
