/*
 * Validates the dump and directory paths that a user set for each Capita module, falling back to
 * the base model's entry when the user left a path unset. Base entries are matched by server id or
 * directory id. validateDumpPaths and validateDirPaths check the filesystem through FileService.
 * They record one Response per task in the caller's map and return false at the first failure.
 * validateUserSettings only checks that paths are absolute, and throws on the first relative one.
 */
package com.jalvelio.capita.services;

import com.jalvelio.capita.handlers.CapitaInvalidModelException;
import com.jalvelio.capita.handlers.CapitaTaskVisitor;
import com.jalvelio.capita.handlers.CapitaUtils;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.request.Response;
import com.jalvelio.dto.capita.CapitaBaseDirectoryModel;
import com.jalvelio.dto.capita.CapitaBaseModuleModel;
import com.jalvelio.dto.capita.CapitaBaseServerModel;
import com.jalvelio.dto.capita.CapitaDirectoryId;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaTask;
import com.jalvelio.dto.capita.CapitaUserDirectoryModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state beyond its two injected collaborators, so the same instance can validate
 * different models.
 */
public class CapitaValidationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CapitaValidationService.class);

    private final StringResource strRes;
    private final FileService fileService;

    public CapitaValidationService(StringResource strRes, FileService fileService) {
        this.strRes = strRes;
        this.fileService = fileService;
    }

    /**
     * A user dump path wins; without one, the base server with the same id must exist and have a
     * non-empty dump path. The first bad server overwrites the DUMP_LOCATION_VALIDATION entry with
     * its failure and stops the loop. A module with no user servers yields Success.
     */
    boolean validateDumpPaths(CapitaModel model, CapitaModule capitaModule, Map<CapitaTask, Response> tasks) {
        Set<CapitaUserServerModel> userServers = getUserServers(model, capitaModule);
        Set<CapitaBaseServerModel> baseServers = getBaseServers(model, capitaModule);
        for (CapitaUserServerModel server : userServers) {
            Optional<String> dumpPath = server.getDumpPath();
            if (dumpPath.isPresent()) {
                // Passing true lets validatePath create a missing dump directory instead of
                // failing, unlike directory checks.
                Response response = validatePath(dumpPath.get(), true);
                // A fresh visitor per response, because isSuccessful reflects only the response it
                // last visited.
                CapitaTaskVisitor visitor = new CapitaTaskVisitor();
                response.accept(visitor);
                if (!visitor.isSuccessful()) {
                    tasks.put(CapitaTask.DUMP_LOCATION_VALIDATION, response);
                    return false;
                }
            } else {
                Optional<CapitaBaseServerModel> baseServerModelOptional = CapitaUtils.getBaseServerModel(baseServers, server.getId());
                if (!baseServerModelOptional.isPresent() || baseServerModelOptional.get().getDumpPath().isEmpty()) {
                    String message = strRes.getString("capita.dump.not.provided");
                    LOGGER.error(message);
                    tasks.put(CapitaTask.DUMP_LOCATION_VALIDATION, new Response.Failure(message));
                    return false;
                }
            }
        }
        tasks.put(CapitaTask.DUMP_LOCATION_VALIDATION, new Response.Success(strRes.getString("capita.all.dump.paths.valid")));
        return true;
    }

    /**
     * A module missing from the base map gives an empty set, so the lookup by server id finds
     * nothing.
     */
    private Set<CapitaBaseServerModel> getBaseServers(CapitaModel model, CapitaModule capitaModule) {
        return Optional.ofNullable(model.getBase().get(capitaModule))
                .map(CapitaBaseModuleModel::getServers)
                .orElse(Collections.emptySet());
    }

    /**
     * A module missing from the user map gives an empty set, so the loops in callers run zero
     * times.
     */
    private Set<CapitaUserServerModel> getUserServers(CapitaModel model, CapitaModule capitaModule) {
        return Optional.ofNullable(model.getUser().get(capitaModule))
                .map(CapitaUserModuleModel::getServers)
                .orElse(Collections.emptySet());
    }

    /**
     * Only selected directories are checked, and missing ones are not created. An unselected
     * directory with a relative path passes. An unset user path falls back to the base entry under
     * the same directory id, which must have a non-null path.
     */
    boolean validateDirPaths(CapitaModel model, CapitaModule capitaModule, Map<CapitaTask, Response> tasks) {
        Map<CapitaDirectoryId, CapitaUserDirectoryModel> userDirectories = getUserDirectories(model, capitaModule);
        Map<CapitaDirectoryId, CapitaBaseDirectoryModel> baseDirectories = getBaseDirectories(model, capitaModule);
        for (Map.Entry<CapitaDirectoryId, CapitaUserDirectoryModel> directory : userDirectories.entrySet()) {
            CapitaUserDirectoryModel dir = directory.getValue();
            if (dir.isSelected()) {
                Optional<String> path = dir.getPath();
                if (path.isPresent()) {
                    Response response = validatePath(path.get());
                    CapitaTaskVisitor visitor = new CapitaTaskVisitor();
                    response.accept(visitor);
                    if (!visitor.isSuccessful()) {
                        tasks.put(CapitaTask.DIR_LOCATION_VALIDATION, response);
                        return false;
                    }
                } else {
                    CapitaDirectoryId Id = directory.getKey();
                    // Only null counts as missing here, whereas the dump check rejects an empty
                    // base path.
                    if (baseDirectories.get(Id).getPath() == null) {
                        String message = MessageFormat.format(strRes.getString("capita.dir.0.not.provided"), Id.getLogMsg());
                        LOGGER.error(message);
                        tasks.put(CapitaTask.DIR_LOCATION_VALIDATION, new Response.Failure(message));
                        return false;
                    }
                }
            }
        }
        tasks.put(CapitaTask.DIR_LOCATION_VALIDATION, new Response.Success(strRes.getString("capita.all.dump.paths.valid")));
        return true;
    }

    /**
     * A module absent from the user map yields an empty map, so nothing is validated.
     */
    private Map<CapitaDirectoryId, CapitaUserDirectoryModel> getUserDirectories(CapitaModel model, CapitaModule capitaModule) {
        return Optional.ofNullable(model.getUser().get(capitaModule))
                .map(CapitaUserModuleModel::getDirectories)
                .orElse(Collections.emptyMap());
    }

    /**
     * Uses the non-creating variant, so a missing path fails with the not-exist message.
     */
    Response validatePath(String path) {
        return validatePath(path, false);
    }

    /**
     * Checks run in order: absolute, optional creation, then is-directory. For example, "dumps"
     * fails as relative. "/data/dumps" that is missing, with creation on, is created and returns
     * Success("/data/dumps"). The same path that is missing, with creation off, fails the
     * directory check.
     */
    Response validatePath(String path, boolean createIfNotExists) {
        Path dumpPath = Paths.get(path);
        // Rejecting relative paths first keeps createDirectories from resolving them against the
        // process working directory.
        if (!dumpPath.isAbsolute()) {
            String message = strRes.getString("capita.dir.relative.paths.not.supported");
            LOGGER.error(message);
            return new Response.Failure(message);
        }
        // exists is evaluated first, so creation is attempted only for a missing path.
        if (!fileService.exists(dumpPath) && createIfNotExists) {
            try {
                fileService.createDirectories(dumpPath);
            } catch (IOException | UnsupportedOperationException | SecurityException e) {
                String message = strRes.format("capita.dir.could.not.create.0", dumpPath);
                LOGGER.error(message, e);
                return new Response.Failure(message);
            }
        }
        // Catches both a path that still does not exist and one that exists as a regular file.
        if (!fileService.isDirectory(dumpPath)) {
            String message = MessageFormat.format(strRes.getString("capita.dir.not.exist.0"), dumpPath);
            LOGGER.error(message);
            return new Response.Failure(message);
        }
        return new Response.Success(path);
    }

    /**
     * Does not touch the filesystem or the task map; the first relative path in any module aborts
     * validation with an exception.
     */
    void validateUserSettings(CapitaModel model, Set<CapitaModule> enabledCapitaModules) {
        enabledCapitaModules.forEach(module -> validateModule(model, module));
    }

    /**
     * Directories are checked before servers, so a bad directory hides any server errors. A user
     * directory with no base entry passes null as the base model.
     */
    private void validateModule(CapitaModel model, CapitaModule capitaModule) {
        Map<CapitaDirectoryId, CapitaBaseDirectoryModel> baseDirectories = getBaseDirectories(model, capitaModule);
        getUserDirectories(model, capitaModule).forEach((k, v) ->
                validateDirectory(capitaModule, k, baseDirectories.get(k), v));
        Set<CapitaBaseServerModel> baseServers = getBaseServers(model, capitaModule);
        getUserServers(model, capitaModule).forEach(
                server -> validateDumpPaths(capitaModule, CapitaUtils.getBaseServerModel(baseServers, server.getId()), server));
    }

    private Map<CapitaDirectoryId, CapitaBaseDirectoryModel> getBaseDirectories(CapitaModel model, CapitaModule capitaModule) {
        return Optional.ofNullable(model.getBase().get(capitaModule))
                .map(CapitaBaseModuleModel::getDirectories)
                .orElse(Collections.emptyMap());
    }

    /**
     * Unselected directories are skipped. A selected one without its own path is judged by the
     * base directory's path.
     */
    private void validateDirectory(CapitaModule capitaModule, CapitaDirectoryId directoryId,
            CapitaBaseDirectoryModel capitaBaseDirectoryModel, CapitaUserDirectoryModel userDirectoryModel) {
        if (userDirectoryModel.isSelected()) {
            Optional<String> userPath = userDirectoryModel.getPath();
            if (userPath.isPresent()) {
                validDir(capitaModule, directoryId, userPath.get());
            } else {
                validDir(capitaModule, directoryId, capitaBaseDirectoryModel.getPath());
            }
        }
    }

    /**
     * Only absoluteness is tested; whether the path exists is left to validateDirPaths.
     */
    private void validDir(CapitaModule capitaModule, CapitaDirectoryId directoryId, String path) {
        Path dirPath = Paths.get(path);
        if (!dirPath.isAbsolute()) {
            throw new CapitaInvalidModelException(
                    MessageFormat.format(
                            strRes.getString("capita.0.dir.relative.paths.not.supported.1"),
                            capitaModule.getLogMsg(),
                            directoryId.getLogMsg()));
        }
    }

    /**
     * A missing base server raises IllegalStateException from checkState rather than
     * CapitaInvalidModelException, so callers catching only the latter will not intercept it.
     */
    private void validateDumpPaths(CapitaModule capitaModule, Optional<CapitaBaseServerModel> baseServerModel, CapitaUserServerModel userServerModel) {
        Optional<String> userDumpPath = userServerModel.getDumpPath();
        if (userDumpPath.isPresent()) {
            validDumpPath(capitaModule, userDumpPath.get());
        } else {
            Preconditions.checkState(baseServerModel.isPresent(), "No discovered dump location found");
            validDumpPath(capitaModule, baseServerModel.get().getDumpPath());
        }
    }

    /**
     * Either returns true or throws, never false, and validateDumpPaths ignores the result.
     */
    private boolean validDumpPath(CapitaModule capitaModule, String path) {
        if (Paths.get(path).isAbsolute()) {
            return true;
        }
        throw new CapitaInvalidModelException(
                MessageFormat.format(
                        strRes.getString("capita.0.dump.relative.paths.not.supported.0"),
                        capitaModule.getLogMsg()));
    }
}
