package com.jalvelio.disk.cache;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ScanEntry;

import java.util.List;

/**
 * Builder for scan entry List implementation.
 */
public interface ScanEntryListProvider {
    /**
     * Provides a new scan entry list for the given container.
     * @param containerPath for which we want to provide a list.
     * @return new list.
     */
    List<ScanEntry> create(TreePath containerPath);
}
