/*
 * Each item is named by a fixed tree path such as "backupset.xml", so restore matches entries by
 * that name, not by where the file lived on disk. metaData resolves locations through
 * BackupSetLocation and SelectionModelContentSetFileConfigImpl and reads each one via getMetaData.
 * restoreMetaData passes the whole map to MetaDataUtils once per restorable name. The two
 * properties files are collected by metaData but have no restore call.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.service.backupset.BackupSetServiceImpl;
import com.jalvelio.service.locations.BackupSetLocation;
import com.jalvelio.settings.SettingStore;
import com.google.common.collect.Lists;
import com.talrotro.meta.MetaDataUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Collects the selection files as metadata under fixed names and restores only the backup set (its
 * file and its local and network selection models) and filter model.
 */
@Service
public class SelectionMetaDataService implements MetaDataService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SelectionMetaDataService.class);
    /**
     * The local and network model names serve both as file names under the config directory and as
     * metadata names, which keeps collection and restore matched up.
     */
    private static final String[] BACKUP_SET_MODELS = {BackupSetServiceImpl.LOCAL_MODEL_NAME,
            BackupSetServiceImpl.NETWORK_MODEL_NAME};

    private final SelectionModelContentSetFileConfigImpl selectionModel;

    private final FileService fileService;

    private final BackupSetLocation backupSetLocation;

    private final SettingStore settingStore;

    private final TreePathFactory treePathFactory;

    private final StringResource strRes;

    private final MetaDataUtils metaDataUtils;

    @Autowired
    public SelectionMetaDataService(SelectionModelContentSetFileConfigImpl selectionModel,
                                    FileService fileService,
                                    BackupSetLocation backupSetLocation,
                                    SettingStore settingStore,
                                    TreePathFactory treePathFactory,
                                    StringResource strRes,
                                    MetaDataUtils metaDataUtils) {
        this.selectionModel = selectionModel;
        this.fileService = fileService;
        this.backupSetLocation = backupSetLocation;
        this.settingStore = settingStore;
        this.treePathFactory = treePathFactory;
        this.strRes = strRes;
        this.metaDataUtils = metaDataUtils;
    }

    @Override
    public boolean isSupported() {
        // Supported and enabled regardless of the setting store passed in.
        return true;
    }

    @Override
    public boolean isEnabled(SettingStore store) {
        return true;
    }

    @Override
    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        List<MetaDataItem> metaData = Lists.newArrayList();

        // Each file is optional; a missing or unreadable file is skipped, so the list may hold
        // zero to six items.
        getMetaData(backupSetLocation.resolvePath(settingStore), "backupset.xml").ifPresent(metaData::add);
        for (String model : BACKUP_SET_MODELS) {
            // Each model file sits directly in the config directory under its own name.
            getMetaData(selectionModel.getConfigDir().toPath().resolve(model), model).ifPresent(metaData::add);
        }
        getMetaData(selectionModel.getFiltersFile().toPath(), "FilterModel.json").ifPresent(metaData::add);
        getMetaData(selectionModel.getProfiledLockDownFile().toPath(), "p_system2.properties").ifPresent(metaData::add);
        getMetaData(selectionModel.getProfiledUserSettingsFile().toPath(), "a5profile.properties").ifPresent(metaData::add);

        return metaData;
    }

    @Override
    public void restoreMetaData(Map<TreePath, byte[]> metaData) {
        // Each call passes the full map together with one name. The two properties file names are
        // never passed, so this method restores nothing under them.
        metaDataUtils.restoreMeta(metaData, treePathFactory.create("backupset.xml"));
        for (String model : BACKUP_SET_MODELS) {
            metaDataUtils.restoreMeta(metaData, treePathFactory.create(model));
        }
        metaDataUtils.restoreMeta(metaData, treePathFactory.create("FilterModel.json"));
    }

    /**
     * Returns empty without logging when the file is absent. Returns empty after logging the item
     * name when reading throws IOException. Either way, one bad file does not stop metaData from
     * collecting the others.
     */
    private Optional<MetaDataItem> getMetaData(Path path, String name) {
        if (!fileService.exists(path)) {
            return Optional.empty();
        }

        try {
            byte[] bytes = fileService.readAllBytes(path);
            // The item's path comes from the fixed name, not from path, so the file's disk
            // location is not recorded in the metadata.
            return Optional.of(new MetaDataItem(treePathFactory.create(name), bytes));
        } catch (IOException e) {
            LOGGER.error(strRes.format("json.failed.read.0", name), e);
            return Optional.empty();
        }
    }
}
