/*
 * Builds the Linux system exclusion configurator and passes it the volumes plus the filesystem
 * types, listed in the setting store, whose volumes must be kept.
 */
package com.jalvelio.service.selectionmodel.linux;

import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.jalvelio.service.selectionmodel.SystemSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.windows.WindowsSystemModel;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.LinuxIncludeFilesystemTypesSetting;

import java.util.Collections;
import java.util.Optional;

public class LinuxSystemSelectionModelConfiguratorFactory
    implements SystemSelectionModelConfiguratorFactory
{
    private final TreePathFactory treePathFactory;
    private final SettingStore settingStore;
    private final LinuxIncludeFilesystemTypesSetting linuxIncludeFilesystemTypesSetting;
    
    public LinuxSystemSelectionModelConfiguratorFactory( TreePathFactory treePathFactory, SettingStore settingStore, LinuxIncludeFilesystemTypesSetting linuxIncludeFilesystemTypesSetting )
    {
        this.treePathFactory = treePathFactory;
        this.settingStore = settingStore;
        this.linuxIncludeFilesystemTypesSetting = linuxIncludeFilesystemTypesSetting;
    }
    
    @Override
    public Iterable<SelectionModelConfigurator> createConfigurators( Iterable<Volume> volumes, Optional<WindowsSystemModel> systemModelOptional )
    {
        // Returns exactly one configurator. The type list is read from the setting store on each
        // call, so a changed setting reaches only configurators created afterwards.
        return Collections.singleton( new LinuxSystemModelConfigurator(volumes, treePathFactory, linuxIncludeFilesystemTypesSetting.getWhitelist( settingStore )) );
    }
}
