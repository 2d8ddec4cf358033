package com.jalvelio.backup;

import com.jalvelio.scan.ScanItem;

import java.io.IOException;

/**
 * Interface to perform any change on an entry read from the content index before it goes through the "scan entry visitor" pipeline.
 */
public interface ScanEntryUpdater {

    /** An instance that does not change the scan entry passed to it. */
    ScanEntryUpdater IDENTITY = item -> item;

    /**
     * Updates a scan entry that is read from a content index.
     *
     * @param item
     *                 an entry read from the content index
     * @return a non-null entry
     * @throws IOException
     *                     if an I/O error occurs
     */
    ScanItem update(ScanItem item) throws IOException;
}
