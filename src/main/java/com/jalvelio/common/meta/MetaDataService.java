package com.jalvelio.common.meta;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.settings.SettingStore;

import java.util.List;
import java.util.Map;

/**
 * A feature that stores metadata files with each backup and can put them back on restore.
 */
public interface MetaDataService {

    /**
     * @return whether the feature is supported on this machine.
     */
    boolean isSupported();

    /**
     * @param settingStore settings of the backup set
     * @return whether the feature contributes metadata under these settings.
     */
    boolean isEnabled(SettingStore settingStore);

    /**
     * @param cancellationToken cancels the collection
     * @return the metadata items to store with the backup.
     */
    List<MetaDataItem> metaData(CancellationToken cancellationToken);

    /**
     * Restores the feature's files from the metadata of a backup.
     *
     * @param metaData the backup's metadata files by relative path
     */
    void restoreMetaData(Map<TreePath, byte[]> metaData);
}
