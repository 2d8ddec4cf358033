package com.jalvelio.disk;

import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Joiner;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface MetaItem {

    /**
     * Threshold used only for the debug warning below; nothing here rejects larger items.
     */
    int MAXIMUM_META_ITEM_SIZE_IN_MB = 20;
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes, which fits in an int.
     */
    int MAXIMUM_META_ITEM_SIZE_IN_BYTES = MAXIMUM_META_ITEM_SIZE_IN_MB * 1024 * 1024;

    /**
     * Check if item is likely to be a greater size than the meta item size. If so, write out to the log at DEBUG level.
     *
     * @param itemPath the full path of the large item
     * @param itemSize the estimated size of the large meta item
     */
    static void warnIfExceeded(TreePath itemPath, long itemSize) {
        // Strictly greater: an item of exactly 20,971,520 bytes logs nothing.
        if (itemSize > MAXIMUM_META_ITEM_SIZE_IN_BYTES) {
            Logger log = LoggerFactory.getLogger(MetaItem.class);
            log.debug("meta item '{}' size '{}' is greater than {} MB",
                    itemPath.getFullPath(Joiner.on(File.separatorChar)), itemSize, MetaItem.MAXIMUM_META_ITEM_SIZE_IN_MB);
        }
    }
}
