/*
 * Spring service that holds the setting store and the include-local-files setting, so a caller
 * only supplies a volume list. Each create call returns a new configurator bound to these shared
 * dependencies and that list.
 */
package com.jalvelio.service.local;

import com.jalvelio.scan.Volume;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DefaultIncludeLocalFilesSetting;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DefaultFilesSelectionModelConfiguratorFactory {

    private final SettingStore settingStore;

    private final DefaultIncludeLocalFilesSetting defaultIncludeLocalFilesSetting;

    @Autowired
    public DefaultFilesSelectionModelConfiguratorFactory(SettingStore settingStore,
                                                         DefaultIncludeLocalFilesSetting defaultIncludeLocalFilesSetting) {
        this.settingStore = settingStore;
        this.defaultIncludeLocalFilesSetting = defaultIncludeLocalFilesSetting;
    }

    /**
     * The list reference is handed on unchanged, and the configurator stores it as its field.
     */
    public DefaultFilesSelectionModelConfigurator create(List<Volume> volumes) {
        return new DefaultFilesSelectionModelConfigurator(settingStore, defaultIncludeLocalFilesSetting, volumes);
    }
}
