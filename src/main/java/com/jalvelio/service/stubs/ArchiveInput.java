/*
 * Describes the read side of an archive. An input is a closeable list of mounts, and each mount
 * gives its tree path, an iterator over its index entries and a query over the ranges of entries
 * missing from it. The nested interfaces describe how an input is built from credentials and a
 * source server, how missing ranges are looked up per index id, how a storage server maps to an
 * archive server, and which index details each mount needs.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ArchiveServer;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.shared.progress.Progress;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

interface ArchiveInput
        extends AutoCloseable
{

    /**
     * Has no mounts and does nothing on close, so code can iterate and close it the same way as a
     * real input.
     */
    static final ArchiveInput EMPTY = new ArchiveInput()
    {
        @Override
        public List<ArchiveInput.Mount> getMounts()
        {
            return Collections.emptyList();
        }

        @Override
        public void close()
        {

        }
    };

    List<? extends Mount> getMounts();

    @Override
    void close();

    interface Mount
            extends AutoCloseable
    {

        /**
         * Keeps the given path but yields no entries, and its query runs over an empty RangeList,
         * so nothing is reported missing.
         */
        static Mount empty(TreePath mountPath)
        {
            return new Mount()
            {

                @Override
                public TreePath getPath()
                {
                    return mountPath;
                }

                @Override
                public IndexEntryIterator getEntries()
                {
                    return IndexEntryIterator.EMPTY;
                }

                @Override
                public RangeList.Query getMissing()
                {
                    // A fresh RangeList on each call means queries never share state.
                    return new RangeList().newSequentialQuery();
                }

                @Override
                public void close()
                {

                }
            };
        }

        TreePath getPath();

        IndexEntryIterator getEntries();

        RangeList.Query getMissing();

        @Override
        void close();

    }

    interface MissingResolver
    {
        /**
         * Returns a new empty RangeList for any index id, so no files count as missing.
         */
        static final MissingResolver EMPTY = indexId -> new RangeList();

        RangeList getMissingFiles(UUID indexId);
    }

    interface Factory
    {
        ArchiveInput create(AccountCredentials credentials, StorageServer srcServer, Progress progress);
    }

    interface ArchiveServerResolver
    {
        ArchiveServer resolveArchiveServer(StorageServer storageServer);
    }

    interface MountInfo
    {
        UUID getIndexId();

        Path getIndexPath();

        TreePath getMountPath();
    }

}
