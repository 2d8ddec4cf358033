/*
 * Works out which modules of a model the user has enabled, and whether a model holds any module
 * data at all. A module counts as enabled when any of its user servers lists at least one
 * database, or when any of its user directories is selected.
 */
package com.jalvelio.capita.handlers;

import com.jalvelio.dto.capita.CapitaDirectoryId;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaUserDirectoryModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class CapitaModuleFinder {

    public Set<CapitaModule> findEnabledModules(CapitaModel model) {
        Set<CapitaModule> enabledModules = new HashSet<>();
        // Each user module entry is checked on its own; a module present only in the base map is
        // never returned.
        model.getUser().forEach((k, v) -> addUserIfPresent(k, v, enabledModules));
        return ImmutableSet.copyOf(enabledModules);
    }

    private void addUserIfPresent(CapitaModule module, CapitaUserModuleModel moduleModel, Set<CapitaModule> enabledModules) {
        for (CapitaUserServerModel server : moduleModel.getServers()) {
            if (!server.getDatabases().isEmpty()) {
                enabledModules.add(module);
                // Returning here skips the directory scan once the module is already known to be
                // enabled.
                return;
            }
        }
        for (Map.Entry<CapitaDirectoryId, CapitaUserDirectoryModel> directory : moduleModel.getDirectories().entrySet()) {
            if (directory.getValue().isSelected()) {
                enabledModules.add(module);
                return;
            }
        }
    }

    /**
     * Returns the same model instance when either map has entries; for example, an empty base with
     * one user module still passes.
     */
    public Optional<CapitaModel> anyModulePresent(CapitaModel model) {
        if (model.getBase().isEmpty() && model.getUser().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(model);
    }
}
