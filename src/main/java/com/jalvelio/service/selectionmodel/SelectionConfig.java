/*
 * Declares the platform-specific SystemSelectionModelConfiguratorFactory beans, each guarded by
 * its own Spring condition class, and scans this package for further components. Each bean method
 * builds its factory from the injected tree path factory plus whatever that platform needs.
 * Windows adds a special string resolver and a chunk store exclusion flag. macOS adds an XML-based
 * exclusion model builder and four override settings. AIX adds nothing more.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.common.utils.XmlParserUtils;
import com.jalvelio.config.AixCondition;
import com.jalvelio.config.OsxCondition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.service.fsr.windows.VolumeGuidTransform;
import com.jalvelio.service.selectionmodel.aix.AixSystemSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.osx.OsxSystemExclusionModelBuilder;
import com.jalvelio.service.selectionmodel.osx.OsxSystemSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.windows.WindowsSpecialStringResolverProvider;
import com.jalvelio.service.selectionmodel.windows.WindowsSystemSelectionModelConfiguratorFactory;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DedupChunkStoreExcludedSetting;
import com.jalvelio.shared.settings.MacOsOverrideSystemExclusionContentsExcludedSetting;
import com.jalvelio.shared.settings.MacOsOverrideSystemExclusionFileContentsExcludedSetting;
import com.jalvelio.shared.settings.MacOsOverrideSystemExclusionPathsExcludedSetting;
import com.jalvelio.shared.settings.MacOsOverrideSystemExclusionUserPathsExcludedSetting;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Exposes Spring Configuration for selection model beans, with the system configurators of the
 * platform (on Linux the full system backup's feature service is that bean).
 */
@Configuration
@ComponentScan
public class SelectionConfig {

    /**
     * The Windows system exclusions; volume GUID paths resolve to the volumes' mount paths, and the
     * deduplication chunk store is left out as its setting says.
     */
    @Bean
    @Conditional(WindowsCondition.class)
    SystemSelectionModelConfiguratorFactory windowsSystemSelectionModelConfiguratorFactory(TreePathFactory treePathFactory,
            StringResource stringResource, SettingStore settingStore, DedupChunkStoreExcludedSetting chunkStoreExcludedSetting) {
        // The VolumeGuidTransform is built from a volumes argument that arrives later through the
        // lambda, not from a fixed volume list here. The chunk store flag is passed as a supplier,
        // so the setting is read from the store whenever the factory asks for it, not when this
        // bean is created.
        return new WindowsSystemSelectionModelConfiguratorFactory(treePathFactory,
                new WindowsSpecialStringResolverProvider(volumes -> new VolumeGuidTransform(treePathFactory, volumes),
                        treePathFactory, stringResource),
                stringResource, () -> chunkStoreExcludedSetting.getValue(settingStore));
    }

    /**
     * The setting store and the four override settings are passed as objects, not values, so this
     * method itself reads none of them.
     */
    @Bean
    @Conditional(OsxCondition.class)
    SystemSelectionModelConfiguratorFactory osxSystemSelectionModelConfiguratorFactory(TreePathFactory treePathFactory,
            StringResource stringResource, SettingStore settingStore,
            MacOsOverrideSystemExclusionPathsExcludedSetting pathsExcluded,
            MacOsOverrideSystemExclusionContentsExcludedSetting contentsExcluded,
            MacOsOverrideSystemExclusionFileContentsExcludedSetting fileContentsExcluded,
            MacOsOverrideSystemExclusionUserPathsExcludedSetting userPathsExcluded) {
        // The exclusion model builder gets its own new XmlParserUtils instance rather than an
        // injected one.
        return new OsxSystemSelectionModelConfiguratorFactory(
                new OsxSystemExclusionModelBuilder(treePathFactory, new XmlParserUtils(), stringResource), treePathFactory,
                settingStore, pathsExcluded, contentsExcluded, fileContentsExcluded, userPathsExcluded, stringResource);
    }

    @Bean
    @Conditional(AixCondition.class)
    SystemSelectionModelConfiguratorFactory aixSystemSelectionModelConfiguratorFactory(TreePathFactory treePathFactory) {
        // The AIX factory takes no string resource or settings, only the tree path factory.
        return new AixSystemSelectionModelConfiguratorFactory(treePathFactory);
    }
}
