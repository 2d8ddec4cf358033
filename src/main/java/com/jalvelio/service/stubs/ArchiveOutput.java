/*
 * Describes the write side of an archive. An output creates one mount writer per tree path, each
 * writer receives the merge results as typed MergeCalculation events, and commit returns the
 * resulting interim archive, if there is one. EMPTY discards everything, which lets the whole
 * write sequence run without producing an archive. Factory creates an output for given credentials
 * and a destination server.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.treepath.TreePath;

import java.io.Closeable;
import java.io.IOException;
import java.util.Optional;

interface ArchiveOutput
        extends AutoCloseable
{
    /**
     * Every mount it creates is the shared Mount.EMPTY, and commit returns empty, so a full run
     * through this output produces no interim archive.
     */
    static final ArchiveOutput EMPTY = new ArchiveOutput()
    {
        @Override
        public Mount createMount(TreePath path)
        {
            return Mount.EMPTY;
        }

        @Override
        public Optional<InterimArchive> commit()
        {
            return Optional.empty();
        }

        @Override
        public void close()
        {

        }
    };

    /**
     * Implementations may throw IOException when creating a mount; the EMPTY output never does.
     */
    Mount createMount(TreePath path) throws IOException;

    /**
     * An empty result means no interim archive was produced, as the EMPTY output shows.
     */
    Optional<InterimArchive> commit();

    /**
     * Mount extends java.io.Closeable, so its close may throw IOException. ArchiveOutput does not
     * override close, so its close keeps AutoCloseable's throws Exception, and try-with-resources
     * callers must handle Exception.
     */
    interface Mount
            extends Closeable
    {
        /**
         * A single shared instance is used for every mount; it keeps no state and ignores each
         * argument, so sharing it is harmless.
         */
        static final Mount EMPTY = new Mount()
        {

            @Override
            public void addMountStart(MergeCalculation.MountStart mountStart)
            {

            }

            @Override
            public void addMountEnd(MergeCalculation.MountEnd mountEnd)
            {

            }

            @Override
            public void addOldStub(MergeCalculation.OldStub oldStub)
            {

            }

            @Override
            public void addOfflineStub(MergeCalculation.OfflineStub offlineStub)
            {

            }

            @Override
            public void addModifiedStub(MergeCalculation.ModifiedStub modifiedStub)
            {

            }

            @Override
            public void addMismatchStub(MergeCalculation.MismatchStub mismatchStub)
            {

            }

            @Override
            public void addNewStub(MergeCalculation.NewStub newStub)
            {

            }

            @Override
            public void addRemovedStub(MergeCalculation.RemovedStub removedStub)
            {

            }

            @Override
            public void addNode(MergeCalculation.Node node)
            {

            }

            @Override
            public void addLink(MergeCalculation.Link link)
            {

            }

            @Override
            public void addNodeListingStart(MergeCalculation.NodeListingStart nodeListingStart)
            {

            }

            @Override
            public void addNodeListingEnd(MergeCalculation.NodeListingEnd nodeListingEnd)
            {

            }

            @Override
            public void addNodeEnd(MergeCalculation.NodeEnd nodeEnd)
            {

            }

            @Override
            public void close()
            {

            }
        };

        /**
         * There is one method per MergeCalculation event: the mount start and end, the old,
         * offline, modified, mismatch, new and removed stubs, nodes, links, and the node-listing
         * start and end and node end events.
         */
        void addMountStart(MergeCalculation.MountStart mountStart);

        void addOldStub(MergeCalculation.OldStub oldStub);

        void addOfflineStub(MergeCalculation.OfflineStub offlineStub);

        void addModifiedStub(MergeCalculation.ModifiedStub modifiedStub);

        void addMismatchStub(MergeCalculation.MismatchStub mismatchStub);

        void addNewStub(MergeCalculation.NewStub newStub);

        void addRemovedStub(MergeCalculation.RemovedStub removedStub);

        void addNode(MergeCalculation.Node node);

        void addLink(MergeCalculation.Link link);

        void addNodeListingStart(MergeCalculation.NodeListingStart nodeListingStart);

        void addNodeListingEnd(MergeCalculation.NodeListingEnd nodeListingEnd);

        void addNodeEnd(MergeCalculation.NodeEnd nodeEnd);

        void addMountEnd(MergeCalculation.MountEnd mountEnd);
    }

    interface Factory
    {
        ArchiveOutput create(AccountCredentials credentials, StorageServer dstServer);
    }

}
