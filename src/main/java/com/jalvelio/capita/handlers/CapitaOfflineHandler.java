/*
 * Reconciles a model loaded from disk with what a fresh discovery found for one module, marking
 * servers, databases and directories DISCOVERED, OFFLINE or CUSTOM. detectOffline walks the user's
 * servers and directories and takes the discovered base entry first. Failing that, it takes the
 * on-disk base entry marked OFFLINE, and otherwise builds a CUSTOM entry from the user settings.
 * The merged result is then applied through CapitaConfigurator in three chained calls.
 * detectCustomDatabases merges databases returned by a query with user databases the query did not
 * return, and reports Failure when the query found nothing.
 */
package com.jalvelio.capita.handlers;

import com.jalvelio.common.ApplicationStoragePath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.request.Response;
import com.jalvelio.dto.capita.CapitaBaseDatabaseModel;
import com.jalvelio.dto.capita.CapitaBaseDirectoryModel;
import com.jalvelio.dto.capita.CapitaBaseModuleModel;
import com.jalvelio.dto.capita.CapitaBaseServerModel;
import com.jalvelio.dto.capita.CapitaDatabaseRequestServerModel;
import com.jalvelio.dto.capita.CapitaDirectoryId;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaState;
import com.jalvelio.dto.capita.CapitaUserDatabaseModel;
import com.jalvelio.dto.capita.CapitaUserDirectoryModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapitaOfflineHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(CapitaOfflineHandler.class);
    private final CapitaConfigurator capitaConfigurator;
    private final FileService fileService;
    private final ApplicationStoragePath applicationStoragePath;
    private final StringResource strRes;

    public CapitaOfflineHandler(StringResource strRes,
                                 CapitaConfigurator capitaConfigurator,
                                 FileService fileService,
                                 ApplicationStoragePath applicationStoragePath) {
        this.strRes = strRes;
        this.capitaConfigurator = capitaConfigurator;
        this.fileService = fileService;
        this.applicationStoragePath = applicationStoragePath;
    }

    public CapitaModel detectOffline(CapitaModel model,
                                     CapitaModule capitaModule,
                                     Optional<CapitaBaseModuleModel> discoveredBaseOptional) {

        // A module the user never configured has no user entries to reconcile, so only the
        // discovered base is applied.
        if (!model.getUser().containsKey(capitaModule)) {
            return capitaConfigurator.setModule(model, capitaModule, discoveredBaseOptional);
        }

        // Absent discovered or disk data is turned into empty sets and maps below, so the later
        // lookups work without null checks.
        Optional<CapitaBaseModuleModel> baseDisk = Optional.ofNullable(model.getBase()
                .get(capitaModule));
        Set<CapitaBaseServerModel> baseServersDiscovered = discoveredBaseOptional.map(CapitaBaseModuleModel::getServers)
                .orElse(Collections.emptySet());
        Set<CapitaBaseServerModel> baseServersDisk = baseDisk.map(CapitaBaseModuleModel::getServers)
                .orElse(Collections.emptySet());
        // The result starts from every discovered server, so discovered servers the user has not
        // configured are kept; each user server then replaces the entry with its id.
        Set<CapitaBaseServerModel> servers = Sets.newHashSet(baseServersDiscovered);
        Map<CapitaDirectoryId, CapitaBaseDirectoryModel> baseDirectoriesDiscovered = discoveredBaseOptional.map(CapitaBaseModuleModel::getDirectories)
                .orElse(Collections.emptyMap());
        Map<CapitaDirectoryId, CapitaBaseDirectoryModel> baseDirectoriesDisk = baseDisk.map(CapitaBaseModuleModel::getDirectories)
                .orElse(Collections.emptyMap());
        // Directories are keyed by id, so put replaces a discovered directory with the result of
        // getDirectory; for a discovered key, that result is the same object.
        Map<CapitaDirectoryId, CapitaBaseDirectoryModel> directories = new HashMap<>(baseDirectoriesDiscovered);
        CapitaUserModuleModel user = model.getUser().get(capitaModule);

        user.getServers().forEach(userServer -> {
            CapitaBaseServerModel baseServer = getBaseServer(baseServersDiscovered, baseServersDisk, userServer);
            // Removing by id before adding leaves one entry per id even when the rebuilt server
            // does not compare equal to the discovered one.
            servers.removeIf(serverModel -> Objects.equals(serverModel.getId(), userServer.getId()));
            servers.add(baseServer);
        });

        user.getDirectories().forEach((k, v) -> {
            CapitaBaseDirectoryModel directory = getDirectory(k, v, baseDirectoriesDiscovered, baseDirectoriesDisk);
            directories.put(k, directory);
        });
        // Each configurator call takes the model returned by the previous call, so the directory
        // and server updates build on the module that setModule has just set.
        CapitaModel capitaModelBaseSet = capitaConfigurator.setModule(model, capitaModule, discoveredBaseOptional);
        CapitaModel capitaModelWithDirectories = capitaConfigurator.setDirectoriesBase(capitaModelBaseSet, capitaModule, directories);
        return capitaConfigurator.setServersBase(capitaModelWithDirectories, capitaModule, servers);
    }

    private CapitaBaseDirectoryModel getDirectory(
            CapitaDirectoryId dirKey,
            CapitaUserDirectoryModel userDir,
            Map<CapitaDirectoryId, CapitaBaseDirectoryModel> discoveredDirs,
            Map<CapitaDirectoryId, CapitaBaseDirectoryModel> diskDirs) {

        // Directories are looked up in this order: a discovered entry is returned unchanged;
        // failing that, a disk entry is copied with state OFFLINE; failing both, a CUSTOM entry is
        // built with the user's path or the id's default path.
        if (discoveredDirs.containsKey(dirKey)) {
            return discoveredDirs.get(dirKey);
        }

        if (diskDirs.containsKey(dirKey)) {
            return CapitaBaseDirectoryModel.builder(diskDirs.get(dirKey))
                    .state(CapitaState.OFFLINE)
                    .build();
        }

        return CapitaBaseDirectoryModel.builder()
                .state(CapitaState.CUSTOM)
                .path(userDir.getPath().orElse(dirKey.getDefaultPath()))
                .build();
    }

    /**
     * Returns the list of databases for one server of a module, with user-added databases that the
     * query did not return marked CUSTOM.
     */
    public Response detectCustomDatabases(CapitaModel modelDisk,
                                         CapitaModule capitaModule,
                                         Set<CapitaBaseDatabaseModel> queryDatabases,
                                         CapitaDatabaseRequestServerModel server) {
        if (modelDisk.getUser().containsKey(capitaModule)) {
            // If the user has no server with this id, a freshly built server model with a random
            // id, and no other fields set, is used instead.
            CapitaUserServerModel serverDisk = CapitaUtils.getUserServerModel(modelDisk.getUser()
                    .get(capitaModule).getServers(), server.getId())
                    .orElse(CapitaUserServerModel.builder().id(UUID.randomUUID()).build());
            Set<CapitaUserDatabaseModel> databasesUser = serverDisk.getDatabases();
            Set<CapitaUserDatabaseModel> databasesUserCustom = Sets.newHashSet(databasesUser);
            // User databases are matched to queried ones by name, not id, and the matches are
            // removed, leaving only user-only databases; for example, query {A, B} and user {B, C}
            // leave {C}.
            queryDatabases.forEach(queryDatabase -> databasesUserCustom.removeAll(removeDatabase(databasesUserCustom, queryDatabase)));
            List<CapitaBaseDatabaseModel> databases = Lists.newArrayList(queryDatabases);

            databasesUserCustom.forEach(database -> {
                CapitaBaseDatabaseModel custom = customDatabase(database);
                // A queried database with the same id as a custom one is replaced by its CUSTOM
                // form; in the example above, C is appended, giving [A, B, C as CUSTOM].
                databases.removeIf(databaseModel -> Objects.equals(databaseModel.getId(), database.getId()));
                databases.add(custom);
            });

            ImmutableList list = ImmutableList.copyOf(databases);
            // Success or Failure depends only on whether the query returned anything, even when
            // custom databases fill the list.
            return queryDatabases.isEmpty() ? new Response.Failure(list) :
                    new Response.Success(list);
        }
        // Without a user entry for the module, the query result is returned as it came in.
        return queryDatabases.isEmpty() ? new Response.Failure(queryDatabases) :
                new Response.Success(queryDatabases);
    }

    private List<CapitaUserDatabaseModel> removeDatabase(Set<CapitaUserDatabaseModel> databasesUserCustom,
                                                         CapitaBaseDatabaseModel queryDatabase) {
        return databasesUserCustom.stream()
                .filter(database -> Objects.equals(database.getName(), queryDatabase.getName()))
                .collect(Collectors.toList());
    }

    private CapitaBaseDatabaseModel customDatabase(CapitaUserDatabaseModel databaseUser) {
        return CapitaBaseDatabaseModel.builder()
                .id(databaseUser.getId())
                .name(databaseUser.getName())
                .state(CapitaState.CUSTOM)
                .build();
    }

    /**
     * Server lookup follows this order: a discovered server becomes DISCOVERED; a disk server with
     * a discovered value becomes OFFLINE; anything else is built as CUSTOM from the user settings.
     */
    private CapitaBaseServerModel getBaseServer(Set<CapitaBaseServerModel> baseServersDiscovered,
                                                Set<CapitaBaseServerModel> baseServersOld,
                                                CapitaUserServerModel userServer) {
        UUID serverId = userServer.getId();
        Optional<CapitaBaseServerModel> baseServerModelDiscoveredOptional = CapitaUtils.getBaseServerModel(
                baseServersDiscovered, serverId);

        if (baseServerModelDiscoveredOptional.isPresent()) {
            CapitaBaseServerModel baseServerModel = baseServerModelDiscoveredOptional.get();
            // The discovered server keeps its own databases and gains any user databases whose ids
            // it lacks, as CUSTOM.
            return CapitaBaseServerModel.builder(baseServerModel)
                    .state(CapitaState.DISCOVERED)
                    .databases(buildDiscoveredBaseDatabaseList(
                            baseServerModel.getDatabases(), userServer.getDatabases()))
                    .build();
        }

        Optional<CapitaBaseServerModel> baseServerModelDisk = CapitaUtils.getBaseServerModel(baseServersOld, serverId);
        if (baseServerModelDisk.isPresent()) {
            CapitaBaseServerModel baseServerModel = baseServerModelDisk.get();
            // A disk server whose getDiscovered is empty is not reused and falls through to the
            // CUSTOM branch.
            if (baseServerModel.getDiscovered().isPresent()) {
                return CapitaBaseServerModel.builder(baseServerModel)
                        .state(CapitaState.OFFLINE)
                        .databases(buildOfflineBaseDatabaseList(
                                baseServerModel.getDatabases(), userServer.getDatabases()))
                        .build();
            }
        }

        Optional<String> serverName = userServer.getServer();

        return CapitaBaseServerModel.builder()
                .id(serverId)
                .state(CapitaState.CUSTOM)
                .dumpPath(userServer.getDumpPath()
                        .orElse(applicationStoragePath.getPath()
                                .resolve("capita")
                                .toAbsolutePath()
                                .toString()))
                .server(serverName.orElseThrow(() ->
                        new IllegalStateException("Custom server, no name assigned")))
                .databases(buildCustomBaseDatabaseList(userServer.getDatabases()))
                .build();
    }

    /**
     * Merges by id: every base database is kept as it is, and a user database is added as CUSTOM
     * only if its id is not among them; for example, base {1} and user {1, 2} give {1, CUSTOM 2}.
     */
    private Set<CapitaBaseDatabaseModel> buildDiscoveredBaseDatabaseList(Set<CapitaBaseDatabaseModel> baseDatabases,
                                                                         Set<CapitaUserDatabaseModel> userDatabases) {
        Set<UUID> ids = Sets.newHashSet();
        Set<CapitaBaseDatabaseModel> models = Sets.newHashSet();
        for (CapitaBaseDatabaseModel baseDatabase : baseDatabases) {
            ids.add(baseDatabase.getId());
            models.add(baseDatabase);
        }
        for (CapitaUserDatabaseModel userDatabase : userDatabases) {
            if (ids.contains(userDatabase.getId())) continue;
            models.add(createCustomBaseDatabase(userDatabase));
        }

        return models;
    }

    private Set<CapitaBaseDatabaseModel> buildOfflineBaseDatabaseList(Set<CapitaBaseDatabaseModel> baseDatabases,
                                                                      Set<CapitaUserDatabaseModel> userDatabases) {
        Set<UUID> ids = Sets.newHashSet();
        Set<CapitaBaseDatabaseModel> models = Sets.newHashSet();

        for (CapitaBaseDatabaseModel baseDatabase : baseDatabases) {
            // Base databases with an empty discovered value are dropped; any user database with
            // such an id is then re-added as CUSTOM, because its id was never put in ids.
            if (baseDatabase.getDiscovered().isPresent()) {
                ids.add(baseDatabase.getId());
                models.add(CapitaBaseDatabaseModel.builder(baseDatabase)
                        .state(CapitaState.OFFLINE)
                        .build());
            }
        }
        for (CapitaUserDatabaseModel userDatabase : userDatabases) {
            if (ids.contains(userDatabase.getId())) continue;
            models.add(createCustomBaseDatabase(userDatabase));
        }

        return models;
    }

    /**
     * Used when no base server exists, so every user database becomes CUSTOM.
     */
    private Set<CapitaBaseDatabaseModel> buildCustomBaseDatabaseList(Set<CapitaUserDatabaseModel> databases) {
        return databases.stream()
                .map(this::createCustomBaseDatabase)
                .collect(Collectors.toSet());
    }

    private CapitaBaseDatabaseModel createCustomBaseDatabase(CapitaUserDatabaseModel database) {
        return CapitaBaseDatabaseModel.builder()
                .state(CapitaState.CUSTOM)
                .id(database.getId())
                .name(database.getName())
                .build();
    }

}
