/*
 * Builds restore-at-reboot trackers in layers: a PerApp makes a PerRestore from an issue handler
 * and a restart-required token. The PerRestore creates one tracker per root path, queues the
 * tracked items and is closed as a resource. The EMPTY constants form a do-nothing chain.
 */
package com.jalvelio.restore;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.scan.ItemOutputPath;

import java.io.IOException;
import java.nio.file.Path;

public interface RestoreAtRebootItemTracker
        extends RestoreItemTracker
{
    interface
    RestartRequiredToken
    {
        void restartRequired();
    }

    interface
    PerApp
    {
        /**
         * Ignores both arguments and always returns PerRestore.EMPTY.
         */
        PerApp EMPTY = (iss,tok)->PerRestore.EMPTY;

        PerRestore create(IssueHandler issueHandler,
                          RestartRequiredToken token);
    }

    interface
    PerRestore
            extends AutoCloseable
    {
        /**
         * Queue and close do nothing, and each tracker it creates is the EMPTY tracker below.
         */
        PerRestore EMPTY = new PerRestore()
        {
            @Override
            public RestoreAtRebootItemTracker create(Path rootPath, InterimPathFactory unused)
            {
                return RestoreAtRebootItemTracker.EMPTY;
            }

            @Override
            public void queueItemsForRestore(){}

            @Override
            public void close(){}
        };

        RestoreAtRebootItemTracker
        create(Path rootPath, InterimPathFactory interimPathFactory);

        void queueItemsForRestore()
                throws IOException;

        /**
         * Narrows AutoCloseable.close so it declares no checked exception.
         */
        @Override void close();
    }

    interface
    InterimPathFactory
    {
        Path getInterimPath()
                throws IOException;
    }

    /**
     * Rejects every item with UnsupportedOperationException, so an item sent through the
     * do-nothing chain fails instead of being dropped silently.
     */
    RestoreAtRebootItemTracker EMPTY = (ItemOutputPath unused) -> {
        throw new UnsupportedOperationException();
    };
}
