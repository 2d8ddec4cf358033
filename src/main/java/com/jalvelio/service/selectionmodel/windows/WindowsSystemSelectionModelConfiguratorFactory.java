/*
 * Turns a set of scanned volumes and an optional Windows system model into exactly one
 * WindowsSystemModelConfigurator, returned as a singleton iterable. The four collaborators given
 * to the constructor are kept as they are and passed to every configurator built. Mount point
 * paths are not gathered up front. They sit behind a memoized supplier, so the volumes are walked
 * only when the configurator first asks for them, and that list is reused afterwards.
 */
package com.jalvelio.service.selectionmodel.windows;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.jalvelio.service.selectionmodel.SpecialStringResolverProvider;
import com.jalvelio.service.selectionmodel.SystemSelectionModelConfiguratorFactory;
import com.google.common.base.Joiner;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * SelectionModelConfigurator factory for Windows systems.
 */
public class WindowsSystemSelectionModelConfiguratorFactory
implements SystemSelectionModelConfiguratorFactory {
    
    private final TreePathFactory treePathFactory;
    private final SpecialStringResolverProvider windowsSpecialStringResolverProvider;
    private final StringResource stringResource;
    private final WindowsSystemModelConfigurator.SettingsFacade settings;
    
    public WindowsSystemSelectionModelConfiguratorFactory(
    		final TreePathFactory treePathFactory,
            final SpecialStringResolverProvider windowsSpecialStringResolverProvider,
            final StringResource stringResource,
            final WindowsSystemModelConfigurator.SettingsFacade settings) {
    	this.treePathFactory = treePathFactory;
        this.windowsSpecialStringResolverProvider = windowsSpecialStringResolverProvider;
        this.stringResource = stringResource;
        this.settings = settings;
    }
    
    @Override
    public Iterable<SelectionModelConfigurator> createConfigurators(
        final Iterable<Volume> volumes,
        final Optional<WindowsSystemModel> systemModelOptional) {
        // There is always exactly one configurator. An empty system model still produces one, and
        // the empty Optional is passed to it.
        return Collections.singleton(createNativeConfigurator(volumes, systemModelOptional));
    }
    
    private SelectionModelConfigurator createNativeConfigurator(
        final Iterable<Volume> volumes,
        final Optional<WindowsSystemModel> systemModelOptional) {
        
        // Guava's memoize runs the lambda on the first get and caches the list, so the volumes
        // iterable is read at that moment, not when this method runs.
        final Supplier<List<String>> mountPointPaths = Suppliers.memoize(() -> {
            final List<String> result = Lists.newArrayList();
            for (final Volume volume : volumes) {
                for (final Volume.MountPoint mountPoint : volume.getMountPoints()) {
                    // Each mount point adds its full tree path joined with the platform separator,
                    // so segments Users and Public become Users\Public on Windows. A volume
                    // without mount points adds nothing.
                    result
                        .add(mountPoint.getTreePath().getFullPath(Joiner.on(File.separatorChar)));
                }
            }
            return result;
        });
        
        // A new special string resolver is created from the same volumes for each configurator.
        return new WindowsSystemModelConfigurator(
            this.treePathFactory,
            mountPointPaths,
            systemModelOptional,
            this.windowsSpecialStringResolverProvider.create(volumes),
            this.stringResource,
            this.settings);
    }
}
