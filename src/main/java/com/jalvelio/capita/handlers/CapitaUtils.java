/*
 * Lookup helpers over the Capita model. Each finder filters a set of server or database models by
 * id or name, collects every match, and returns the single match or empty; it fails through
 * Guava's checkState with IllegalStateException when two or more match. The module getters read
 * the base and user maps of a CapitaModel by module key. getServerName joins these: a user
 * server's own name wins, otherwise its id is looked up among the servers of the base module for
 * the same key.
 */
package com.jalvelio.capita.handlers;

import com.jalvelio.capita.InvalidCapitaModelConfigurationException;
import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.dto.capita.CapitaBaseModuleModel;
import com.jalvelio.dto.capita.CapitaBaseServerModel;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaUserDatabaseModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class CapitaUtils {
    public static Optional<CapitaUserServerModel> getUserServerModel(Set<CapitaUserServerModel> servers, UUID id){
        // All matches are collected instead of stopping at the first, so a duplicate is caught:
        // with two servers sharing the id, the size check sees 2 and throws.
        final List<CapitaUserServerModel> serverList = servers.stream().filter(
                server -> server.getId().equals(id)
        ).collect(Collectors.toList());

        Preconditions.checkState(serverList.size() <= 1, "Conflicting user servers setups found");
        return serverList.stream().findFirst();
    }

    public static Optional<CapitaUserServerModel> getUserServerModel(Set<CapitaUserServerModel> servers, String name){
        // User servers whose getServer() is empty are dropped first and never match, and since
        // only present values are compared, a null name matches nothing.
        final List<CapitaUserServerModel> serverList = servers.stream().filter(
                server -> server.getServer().isPresent()
        ).filter(
                server -> Objects.equals(server.getServer().get(), name)
        ).collect(Collectors.toList());

        Preconditions.checkState(serverList.size() <= 1, "Conflicting user servers setups found");
        return serverList.stream().findFirst();
    }

    public static Optional<CapitaBaseServerModel> getBaseServerModel(Set<CapitaBaseServerModel> servers, UUID id){
        // Objects.equals is used here, so a null id matches base servers whose id is null.
        final List<CapitaBaseServerModel> serverList = servers.stream().filter(
                server -> Objects.equals(server.getId(), id)
        ).collect(Collectors.toList());

        Preconditions.checkState(serverList.size() <= 1, "Conflicting base servers setups found");
        return serverList.stream().findFirst();
    }

    public static Optional<CapitaBaseServerModel> getBaseServerModel(Set<CapitaBaseServerModel> servers, String name) {
        // Base servers expose their name directly, so a null name matches entries whose server
        // name is null.
        final List<CapitaBaseServerModel> serverList = servers.stream().filter(
                server -> Objects.equals(server.getServer(), name)
        ).collect(Collectors.toList());

        Preconditions.checkState(serverList.size() <= 1, "Conflicting base servers setups found");
        return serverList.stream().findFirst();
    }

    /**
     * No match gives an empty Optional, and two databases with the same name throw
     * IllegalStateException.
     */
    public static Optional<CapitaUserDatabaseModel> getUserDatabaseModel(Set<CapitaUserDatabaseModel> databases, String name) {
        final List<CapitaUserDatabaseModel> databaseList = databases.stream().filter(
                database -> Objects.equals(database.getName(), name)
        ).collect(Collectors.toList());

        Preconditions.checkState(databaseList.size() <= 1, "Conflicting server setups found");
        return databaseList.stream().findFirst();
    }

    public static Optional<CapitaBaseDatabaseModel> getBaseDatabaseModel(Set<CapitaBaseDatabaseModel> databases, UUID id){
        final List<CapitaBaseDatabaseModel> databaseList = databases.stream().filter(
                database -> Objects.equals(database.getId(), id)
        ).collect(Collectors.toList());

        Preconditions.checkState(databaseList.size() <= 1, "Conflicting server setups found");
        return databaseList.stream().findFirst();
    }

    public static Optional<CapitaBaseDatabaseModel> getBaseDatabaseModel(Set<CapitaBaseDatabaseModel> databases, String name) {
        final List<CapitaBaseDatabaseModel> databaseList = databases.stream().filter(
                database -> Objects.equals(database.getName(), name)
        ).collect(Collectors.toList());

        Preconditions.checkState(databaseList.size() <= 1, "Conflicting server setups found");
        return databaseList.stream().findFirst();
    }

    /**
     * Returns empty when the module is not a key of the base map; the map is only read.
     */
    public static Optional<CapitaBaseModuleModel> getBaseModule(CapitaModel capitaModel, CapitaModule module) {
        final Map<CapitaModule, CapitaBaseModuleModel> base = capitaModel.getBase();
        if (base.containsKey(module)) {
            return Optional.of(base.get(module));
        }
        return Optional.empty();
    }

    /**
     * Same lookup as getBaseModule, against the user map.
     */
    public static Optional<CapitaUserModuleModel> getUserModule(CapitaModel capitaModel, CapitaModule module) {
        final Map<CapitaModule, CapitaUserModuleModel> user = capitaModel.getUser();
        if (user.containsKey(module)) {
            return Optional.of(user.get(module));
        }
        return Optional.empty();
    }

    /**
     * Example: a user server with no name and id X, whose module's base entry lists a server with
     * id X named srv-a, yields srv-a. If the base map has no entry for the module, or that entry
     * has no server with id X, InvalidCapitaModelConfigurationException is thrown naming X.
     */
    public static String getServerName(final CapitaUserServerModel server, final CapitaModule capitaModule,
                                       final CapitaModel model) {
        // orElseGet keeps the base lookup lazy, so a named user server never touches the base
        // model and never throws here.
        return server.getServer().orElseGet(() ->
                Optional.ofNullable(model.getBase().get(capitaModule))
                        .flatMap(module -> getBaseServerModel(module.getServers(), server.getId()))
                        .map(CapitaBaseServerModel::getServer).orElseThrow(() ->
                                new InvalidCapitaModelConfigurationException("No base reference found for "
                                        + server.getId().toString())));
    }
}
