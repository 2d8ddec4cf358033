package com.jalvelio.disk;

import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.Volume;

/**
 * Fetches a check of whether a file is currently open.
 */
public interface OpenFileHandles {

    /**
     * Get a check for file-open handles for a certain volume
     * @param volume    the volume to check files for
     * @return          the file check for the volume
     */
    OpenFileCheck getOpenFileCheck(Volume volume);


    /**
     * A per-volume check; per the contract, an unknown status counts as open.
     */
    interface OpenFileCheck {

        /**
         * A check that a specific {@link ScanItem} has an active file-open handle
         * @param scanItem  the item to check
         * @return          true if it is currently has an open file handle, or if a file-open handle status cannot be
         *                  determined
         */
        boolean isOpen(ScanItem scanItem);

        /**
         * Treats every item as not open.
         */
        OpenFileCheck EMPTY = scanItem -> false;
    }

    /**
     * Empty check service
     */
    OpenFileHandles EMPTY = volume -> OpenFileCheck.EMPTY;

}
