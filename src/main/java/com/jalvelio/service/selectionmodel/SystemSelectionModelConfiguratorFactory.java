package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.jalvelio.service.selectionmodel.windows.WindowsSystemModel;
import com.google.common.collect.Streams;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public interface SystemSelectionModelConfiguratorFactory {

    /**
     * Builds a factory scoped to the given tree paths.
     */
    interface Creator {

        SystemSelectionModelConfiguratorFactory create(Set<TreePath> treePaths);
    }

    Iterable<SelectionModelConfigurator> createConfigurators(Iterable<Volume> volumes,
                                                             Optional<WindowsSystemModel> systemModelOptional);

    /**
     * Combines the given variadic configurator factories into a single composite factory, which delegates
     * {@link #createConfigurators(Iterable, Optional)} {@code call} to the contained factories.
     *
     * @param configuratorFactories the configurator factories to combine
     * @return the combined composite configurator factory.
     */
    static Composite from(SystemSelectionModelConfiguratorFactory ... configuratorFactories) {
        // The varargs array backs the list directly, so changing the array later changes the
        // composite.
        return new Composite(configuratorFactories);
    }

    /**
     * Composite factory delegating calls to the contained {@link SystemSelectionModelConfiguratorFactory}s list.
     */
    class Composite implements SystemSelectionModelConfiguratorFactory {

        final List<SystemSelectionModelConfiguratorFactory> configuratorFactories;

        Composite(SystemSelectionModelConfiguratorFactory... configuratorFactories) {
            // Arrays.asList gives a fixed-size list; adding or removing factories throws.
            this.configuratorFactories = Arrays.asList(configuratorFactories);
        }

        @Override
        public Iterable<SelectionModelConfigurator> createConfigurators(Iterable<Volume> volumes,
                                                                        Optional<WindowsSystemModel> systemModelOptional) {
            // Results keep factory order and are collected eagerly into one list. With no
            // factories the result is empty.
            return configuratorFactories.stream()
                    .map(factory -> factory.createConfigurators(volumes, systemModelOptional))
                    .flatMap(Streams::stream)
                    .collect(Collectors.toList());
        }
    }

}
