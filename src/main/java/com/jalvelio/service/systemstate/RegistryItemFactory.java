/*
 * Builds a RegistryItem for a given hive from the issue handler, storage connection, volume,
 * container path and item output path passed in; each RegistryHive holds one such factory.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.Volume;

interface RegistryItemFactory {
    RegistryItem create(
            IssueHandler issueHandler,
            StorageSystem systemStorageConnection,
            Volume volume,
            TreePath containerPath,
            ItemOutputPath itemOutputPath,
            RegistryHive registryHive
    );
}
