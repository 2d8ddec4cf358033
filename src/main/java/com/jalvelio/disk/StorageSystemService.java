package com.jalvelio.disk;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.settings.SettingStore;

import java.util.Collection;

/**
 * In charge of creating a particular backup storage system for backing up sources and restoring
 * targets, be it from/to local filesystem, "s3" compatible gateway...
 */
public interface StorageSystemService
{
    /**
     * Name identifying this storage system service.
     */
    String getName();
    /**
     * To obtain the TreePathFactory to use when scanning/restoring items on a local volume
     * @return, never null
     */
    TreePathFactory getTreePathFactory();

    /**
     * To obtain the StorageSystem to use when scanning/restoring items on a resource that is not network related
     * @param settingStore the settings to be used
     * @return, non null
     */
    StorageSystem getStorageSystem(
            SettingStore settingStore
    );

    /**
     * To obtain the StorageSystem to use when scanning/restoring source items
     * @param settingStore the settings to be used
     * @param sources of the items to scan or restore
     * @return, non null
     */
    StorageSystem getStorageSystem(
            SettingStore settingStore,
            Collection<TreePath> sources);
}
