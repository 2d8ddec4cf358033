/*
 * Supplies the macOS system configurator. Each createConfigurators call reads the four override
 * lists from the setting store, wraps the exclusion-model build in a memoizing supplier, and
 * returns one OsxSystemModelConfigurator over the given volumes. The spec file is read only when
 * the configurator first asks the supplier for the model, and later requests reuse that model. A
 * new createConfigurators call reads the settings again and builds a fresh supplier, so each
 * returned configurator gets its own model.
 */
package com.jalvelio.service.selectionmodel.osx;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.jalvelio.service.selectionmodel.SystemSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.windows.WindowsSystemModel;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.MacOsOverrideSystemExclusionContentsExcludedSetting;
import com.jalvelio.shared.settings.MacOsOverrideSystemExclusionFileContentsExcludedSetting;
import com.jalvelio.shared.settings.MacOsOverrideSystemExclusionPathsExcludedSetting;
import com.jalvelio.shared.settings.MacOsOverrideSystemExclusionUserPathsExcludedSetting;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Collections;
import java.util.Optional;

public class OsxSystemSelectionModelConfiguratorFactory implements SystemSelectionModelConfiguratorFactory {

    /**
     * Parses the spec and applies the overrides; it is only invoked through the memoized supplier
     * built in createConfigurators.
     */
    private final OsxSystemExclusionModelBuilder systemExclusionSpecification;
    private final TreePathFactory treePathFactory;
    private final SettingStore settingStore;
    /**
     * Each of these four settings feeds the override set for one plist key, in the same order as
     * the ExclusionOverrides constructor arguments.
     */
    private final MacOsOverrideSystemExclusionPathsExcludedSetting overrideSystemExclusionPathsExcludedSetting;
    private final MacOsOverrideSystemExclusionContentsExcludedSetting overrideSystemExclusionContentsExcludedSetting;
    private final MacOsOverrideSystemExclusionFileContentsExcludedSetting overrideSystemExclusionFileContentsExcludedSetting;
    private final MacOsOverrideSystemExclusionUserPathsExcludedSetting overrideSystemExclusionUserPathsExcludedSetting;
    private final StringResource stringResource;

    public OsxSystemSelectionModelConfiguratorFactory(
            OsxSystemExclusionModelBuilder systemExclusionSpecification,
            TreePathFactory treePathFactory,
            SettingStore settingStore,
            MacOsOverrideSystemExclusionPathsExcludedSetting overrideSystemExclusionPathsExcludedSetting,
            MacOsOverrideSystemExclusionContentsExcludedSetting overrideSystemExclusionContentsExcludedSetting,
            MacOsOverrideSystemExclusionFileContentsExcludedSetting overrideSystemExclusionFileContentsExcludedSetting,
            MacOsOverrideSystemExclusionUserPathsExcludedSetting overrideSystemExclusionUserPathsExcludedSetting,
            StringResource stringResource) {
        this.systemExclusionSpecification = systemExclusionSpecification;
        this.treePathFactory = treePathFactory;
        this.settingStore = settingStore;
        this.overrideSystemExclusionPathsExcludedSetting = overrideSystemExclusionPathsExcludedSetting;
        this.overrideSystemExclusionContentsExcludedSetting = overrideSystemExclusionContentsExcludedSetting;
        this.overrideSystemExclusionFileContentsExcludedSetting = overrideSystemExclusionFileContentsExcludedSetting;
        this.overrideSystemExclusionUserPathsExcludedSetting = overrideSystemExclusionUserPathsExcludedSetting;
        this.stringResource = stringResource;
    }

    @Override
    public Iterable<SelectionModelConfigurator> createConfigurators(Iterable<Volume> volumes, Optional<WindowsSystemModel> systemModelOptional) {

        // Settings are read now, at call time, so a setting change made after this call is not
        // seen by the model this supplier builds.
        final OsxSystemExclusionModelBuilder.ExclusionOverrides exclusionOverrides = new OsxSystemExclusionModelBuilder.ExclusionOverrides(
                overrideSystemExclusionPathsExcludedSetting.getValuesSet(settingStore),
                overrideSystemExclusionContentsExcludedSetting.getValuesSet(settingStore),
                overrideSystemExclusionFileContentsExcludedSetting.getValuesSet(settingStore),
                overrideSystemExclusionUserPathsExcludedSetting.getValuesSet(settingStore)
        );

        // Memoized so the exclusion model is built at most once
        final Supplier<OsxSystemExclusionModel> systemExclusions = Suppliers.memoize(() -> systemExclusionSpecification.buildModel(exclusionOverrides));

        // The configurator receives the supplier rather than a built model, which keeps the
        // parsing lazy; the returned collection is an immutable single-element set.
        return Collections.singleton(new OsxSystemModelConfigurator(systemExclusions, volumes, treePathFactory, stringResource));
    }
}
