/*
 * Runs the Capita feature's dump step and gives the backup the files to select for it. dump
 * validates the model and gets the enabled modules from the feature service. For each module it
 * resolves a tool path, checking the user setting before the base setting, and hands it to a
 * dumping service made by the factory. That service fills the success, failure and location sets,
 * which all modules share. The base models it returns are merged into the model that is stored as
 * CapitaModel.json metadata. The selection editor works out the included directories once, from
 * the selected user directories and the server dump paths, and registers any network volumes on
 * the storage system as it goes.
 */
package com.jalvelio.capita.services;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.capita.CapitaToolNotFoundException;
import com.jalvelio.capita.handlers.CapitaDumpingServiceFactory;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.CancelledException;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.dump.DumpEntry;
import com.jalvelio.common.dump.DumpNode;
import com.jalvelio.common.dump.IncludeDumpEntryVisitor;
import com.jalvelio.common.dump.IncludeDumpEntryVolumeVisitor;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.file.FileSelectionService;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.capita.CapitaBaseDirectoryModel;
import com.jalvelio.dto.capita.CapitaBaseModuleModel;
import com.jalvelio.dto.capita.CapitaDirectoryId;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaUserDirectoryModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dump.Dump;
import com.jalvelio.dump.DumpService;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;

/**
 * Spring's Order annotation gives this bean position 2 among ordered beans, and lower values come
 * first.
 */
@Order(2)
public class CapitaService implements DumpService, IdentifiableFeature, FileSelectionService {

    private final Logger LOGGER = LoggerFactory.getLogger(CapitaService.class);
    private final CapitaFeatureService capitaFeatureService;
    private final FileService fileService;
    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final CapitaDumpingServiceFactory capitaDumpingServiceFactory;

    public CapitaService(CapitaFeatureService capitaFeatureService, FileService fileService, StringResource strRes, TreePathFactory treePathFactory, CapitaDumpingServiceFactory capitaDumpingServiceFactory) {
        this.capitaFeatureService = capitaFeatureService;
        this.fileService = fileService;
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
        this.capitaDumpingServiceFactory = capitaDumpingServiceFactory;
    }

    public boolean isSupported() {
        return capitaFeatureService.isSupported();
    }

    /**
     * The store is not consulted, so the answer depends only on the feature service.
     */
    public boolean isEnabled(SettingStore store) {
        return isEnabled();
    }

    boolean isEnabled() {
        return capitaFeatureService.isEnabled();
    }

    /**
     * True when the feature is unsupported or disabled; a supported but disabled feature still
     * counts as empty.
     */
    public boolean isEmpty(SettingStore store) {
        return (!isSupported() || (!isEnabled(store)));
    }

    public int getId() {
        return FeatureType.CAPITA.getId();
    }

    public String getInternalName() {
        return FeatureType.CAPITA.getName();
    }

    /**
     * No check is made here; the feature always reports ready.
     */
    public boolean isReady(StringResource strRes, SettingStore store, IssueHandler issueHandler) {
        return true;
    }

    public String status(StringResource strRes) {
        return strRes.getString("capita.dump.status");
    }

    /**
     * One set of success, failure and location entries is shared across all modules. Only
     * CancelledException is caught. Any other exception escapes and no dump is returned, including
     * CapitaToolNotFoundException when a module's tool cannot be found.
     */
    @Override
    public Dump dump(StringResource strRes, SettingStore store, StorageSystem storageSystem, CancellationToken cancellationToken, TelemetrySession telemetrySession, IssueHandler issueHandler, Set<MetaDataItem> metaDataItemSet, BackupDate currentBackupDate, Optional<BackupInfo> lastBackupInfo, Map<String, String> paramsMap, FileRedirectTracker fileRedirectTracker) {
        CapitaModel model = capitaFeatureService.getValidatedModel(issueHandler, Instant.now());
        Map<CapitaModule, CapitaBaseModuleModel> baseModules = new HashMap<>();
        Set<DumpEntry> successfulDumpFilePaths = new HashSet<>();
        Set<DumpEntry> failedDumpFilePaths = new HashSet<>();
        Set<TreePath> dumpLocations = new HashSet<>();
        Set<CapitaModule> enabledCapitaModules = capitaFeatureService.getEnabledModules(model);
        try {
            // Each module's dumpDatabases result is recorded in baseModules so addMetaData can
            // merge it later. Modules run in the iteration order of the enabled set.
            enabledCapitaModules.forEach(module -> baseModules.put(module, dumpModule(model, module, cancellationToken, successfulDumpFilePaths, failedDumpFilePaths, dumpLocations, currentBackupDate, issueHandler)));
            addMetaData(model, baseModules, metaDataItemSet);
        } catch (CancelledException ce) {
            // A cancelled run skips addMetaData, so no CapitaModel.json item is added. The dump is
            // built from whatever the shared sets hold at that point.
            return buildDump(strRes, storageSystem, currentBackupDate, lastBackupInfo.map(BackupInfo::getBackupDate), successfulDumpFilePaths, failedDumpFilePaths, dumpLocations);
        }
        return buildDump(strRes, storageSystem, currentBackupDate, lastBackupInfo.map(BackupInfo::getBackupDate), successfulDumpFilePaths, failedDumpFilePaths, dumpLocations);
    }

    /**
     * The three sets are passed to CapitaDump as they are, together with this service's
     * fileService.
     */
    private Dump buildDump(StringResource strRes, StorageSystem storageSystem, BackupDate currentBackupDate, Optional<BackupDate> lastBackupDate, Set<DumpEntry> successfulDumpFilePaths, Set<DumpEntry> failedDumpFilePaths, Set<TreePath> dumpLocations) {
        return new CapitaDump(successfulDumpFilePaths, failedDumpFilePaths, dumpLocations, currentBackupDate, lastBackupDate, fileService, strRes, storageSystem);
    }

    /**
     * Both checks throw IllegalStateException when the module has no entry in the model's base or
     * user map.
     */
    private CapitaBaseModuleModel dumpModule(CapitaModel model, CapitaModule capitaModule, CancellationToken cancellationToken, Set<DumpEntry> successfulDumpFilePaths, Set<DumpEntry> failedDumpFilePaths, Set<TreePath> dumpLocations, BackupDate currentBackupDate, IssueHandler issueHandler) {
        Preconditions.checkState(model.getBase().containsKey(capitaModule), "base not present");
        Preconditions.checkState(model.getUser().containsKey(capitaModule), "base not present");
        CapitaBaseModuleModel baseModuleModel = model.getBase().get(capitaModule);
        CapitaUserModuleModel userModuleModel = model.getUser().get(capitaModule);
        // A module with no usable tool stops the whole dump here, because getToolPath throws
        // instead of returning empty.
        Optional<Path> tool = getToolPath(capitaModule, baseModuleModel, userModuleModel);
        CapitaDumpingService capitaDumpingService = capitaDumpingServiceFactory.create(capitaModule, cancellationToken, tool, currentBackupDate, successfulDumpFilePaths, failedDumpFilePaths, dumpLocations, issueHandler);
        return capitaDumpingService.dumpDatabases(baseModuleModel, userModuleModel);
    }

    /**
     * The user's path wins when it exists and is absolute. The base path is tried only when the
     * user path is absent or rejected. Example: a user path to a missing file and a base path to
     * an existing absolute file gives the base path.
     */
    private Optional<Path> getToolPath(CapitaModule capitaModule, CapitaBaseModuleModel baseModuleModel, CapitaUserModuleModel userModuleModel) {
        Optional<Path> toolPath = userModuleModel.getToolPath().flatMap(path -> toolPathPresent(capitaModule, path));
        if (!toolPath.isPresent()) {
            toolPath = baseModuleModel.getToolPath().flatMap(path -> toolPathPresent(capitaModule, path));
        }
        if (!toolPath.isPresent()) {
            throw new CapitaToolNotFoundException(makeToolpathNotPresentError(capitaModule, baseModuleModel, userModuleModel));
        }
        return toolPath;
    }

    /**
     * When neither setting has a path, the message names only the module and the tool. Otherwise
     * it also shows the configured path, preferring the user's.
     */
    private String makeToolpathNotPresentError(CapitaModule capitaModule, CapitaBaseModuleModel baseModuleModel, CapitaUserModuleModel userModuleModel) {
        if ((!userModuleModel.getToolPath().isPresent()) && (!baseModuleModel.getToolPath().isPresent())) {
            return strRes.format("capita.module.0.tool.1.not.found", capitaModule.getLogMsg(), capitaModule.getToolName());
        }
        // This line is reached only when at least one path is configured. orElseGet calls the base
        // get() only when the user path is absent, so that call cannot find an empty Optional.
        return strRes.format("capita.module.0.tool.1.at.path.2.not.found", capitaModule.getLogMsg(), capitaModule.getToolName(), userModuleModel.getToolPath().orElseGet(() -> baseModuleModel.getToolPath().get()));
    }

    /**
     * A path is accepted only if it both exists and is absolute, so a relative path to an existing
     * file is still rejected.
     */
    private Optional<Path> toolPathPresent(CapitaModule capitaModule, String path) {
        Path toolPath = Paths.get(path);
        if (fileService.exists(toolPath) && fileService.isAbsolute(toolPath)) {
            LOGGER.info(MessageFormat.format(strRes.getString("capita.0.tool.1.found.2"), capitaModule.getLogMsg(), capitaModule.getToolName(), path));
            return Optional.of(toolPath);
        }
        return Optional.empty();
    }

    /**
     * The method starts from a copy of the validated model's base map and then overwrites the
     * entries for modules that were dumped, so modules that are not enabled keep their original
     * base data. If serialization fails, the error is only logged and the dump goes on without the
     * metadata item.
     */
    private void addMetaData(CapitaModel model, Map<CapitaModule, CapitaBaseModuleModel> baseModules, Set<MetaDataItem> metaDataItemSet) {
        HashMap<CapitaModule, CapitaBaseModuleModel> diskModules = Maps.newHashMap(model.getBase());
        diskModules.putAll(baseModules);
        CapitaModel metaModel = CapitaModel.builder(model).base(diskModules).build();
        try {
            metaDataItemSet.add(new MetaDataItem(treePathFactory.create("CapitaModel.json"), capitaFeatureService.toBytes(metaModel)));
        } catch (IOException ex) {
            LOGGER.warn(strRes.getString("meta data not added"));
        }
    }

    public Optional<FileSelectionEditorService> snapForBackup(StorageSystem storageSystem) {
        return snap(storageSystem);
    }

    public Optional<FileSelectionEditorService> snapForSize(StorageSystem storageSystem) {
        return snap(storageSystem);
    }

    /**
     * snapForBackup and snapForSize both come here. Only isEnabled is checked, and a disabled
     * feature yields no editor at all.
     */
    private Optional<FileSelectionEditorService> snap(StorageSystem storageSystem) {
        return isEnabled() ? Optional.of(getFileSelectionEditorService(storageSystem)) : Optional.empty();
    }

    private FileSelectionEditorService getFileSelectionEditorService(final StorageSystem storageSystem) {
        return new FileSelectionEditorService() {

            // This field is null until the first call to getDumpDirectories and is then reused, so
            // an editor never sees model changes made after that call.
            private Set<DumpEntry> dumpDirs;

            @Override
            public FeatureFileSelections getFeatureFileSelections(Iterable<Volume> volumes, VssTreeModel liveModel, FileRedirectTracker fileRedirectTracker) {
                BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
                IncludeDumpEntryVisitor visitor = new IncludeDumpEntryVisitor(storageSystem, editor.getLayerEditor(Authority.PrimaryFeature));
                getDumpDirectories().forEach(dir -> dir.accept(visitor));
                return new FeatureFileSelections(FeatureType.CAPITA, editor);
            }

            private Set<DumpEntry> getDumpDirectories() {
                if (dumpDirs == null) {
                    // Validation and directory issues go to IssueHandler.empty() instead of a
                    // caller's handler. Missing directories are still logged as errors by
                    // getDirTreePath.
                    CapitaModel model = capitaFeatureService.getValidatedModel(IssueHandler.empty(), Instant.now());
                    Set<CapitaModule> enabledCapitaModules = capitaFeatureService.getEnabledModules(model);
                    Set<DumpEntry> directories = new HashSet<>();
                    enabledCapitaModules.forEach(module -> directories.addAll(getDirectoriesToInclude(module, model.getBase().get(module), model.getUser().get(module), IssueHandler.empty(), storageSystem)));
                    dumpDirs = directories;
                }
                return dumpDirs;
            }

            @Override
            public void registerNetworkVolumes(StorageSystem storageSystem) {
                IncludeDumpEntryVolumeVisitor volumeVisitor = new IncludeDumpEntryVolumeVisitor(storageSystem);
                getDumpDirectories().forEach(dir -> dir.accept(volumeVisitor));
            }
        };
    }

    /**
     * Each user directory is paired with the base directory that has the same id. Only selected
     * directories whose path exists become nodes. Server dump paths are then added with no
     * existence check.
     */
    private Set<DumpEntry> getDirectoriesToInclude(CapitaModule capitaModule, CapitaBaseModuleModel baseModuleModel, CapitaUserModuleModel userModuleModel, IssueHandler issueHandler, StorageSystem storageSystem) {
        Set<DumpEntry> dirs = new HashSet<>();
        userModuleModel.getDirectories().forEach((k, v) -> includeDir(capitaModule, k, baseModuleModel.getDirectories().get(k), v, issueHandler, storageSystem).ifPresent(path -> dirs.add(new DumpNode(path))));
        addServerDumpPaths(userModuleModel, storageSystem, dirs);
        return dirs;
    }

    /**
     * Servers without a dump path are skipped. For a network path, the name of its root is
     * registered as a network volume before the node is added.
     */
    private void addServerDumpPaths(CapitaUserModuleModel userModuleModel, StorageSystem storageSystem, Set<DumpEntry> dirs) {
        userModuleModel.getServers().forEach(server -> server.getDumpPath().ifPresent(backupToPath -> {
            TreePath path = treePathFactory.parse(backupToPath);
            if (NetworkPath.isNetworkPath(path)) {
                storageSystem.addNetworkVolume(path.getRoot().getName());
            }
            dirs.add(new DumpNode(path));
        }));
    }

    /**
     * A user path overrides the base path. Example: a selected directory with no user path uses
     * the base path, and an unselected one gives empty without touching the file system.
     */
    private Optional<TreePath> includeDir(CapitaModule capitaModule, CapitaDirectoryId directoryId, CapitaBaseDirectoryModel capitaBaseDirectoryModel, CapitaUserDirectoryModel userDirectoryModel, IssueHandler issueHandler, StorageSystem storageSystem) {
        if (userDirectoryModel.isSelected()) {
            String path = userDirectoryModel.getPath().orElse(capitaBaseDirectoryModel.getPath());
            Optional<TreePath> treePath = getDirTreePath(capitaModule, directoryId, issueHandler, path);
            treePath.ifPresent(pathDir -> addNetworkVolume(storageSystem, pathDir));
            return treePath;
        }
        return Optional.empty();
    }

    private void addNetworkVolume(StorageSystem storageSystem, TreePath path) {
        if (NetworkPath.isNetworkPath(path)) {
            storageSystem.addNetworkVolume(path.getRoot().getName());
        }
    }

    /**
     * For a missing path, an error issue is reported and logged, and empty is returned so that
     * directory is left out of the selection.
     */
    private Optional<TreePath> getDirTreePath(CapitaModule capitaModule, CapitaDirectoryId directoryId, IssueHandler issueHandler, String pathDir) {
        if (!fileService.exists(Paths.get(pathDir))) {
            Issue issue = Issue.error("capita.0.1.invalid.directory.path.2", capitaModule.getLogMsg(), directoryId.getLogMsg(), pathDir);
            issueHandler.handle(issue);
            LOGGER.error(issue.format(strRes));
            return Optional.empty();
        }
        LOGGER.info(MessageFormat.format(strRes.getString("capita.0.including.1.dir"), capitaModule.getLogMsg(), pathDir));
        return Optional.of(treePathFactory.parse(pathDir));
    }
}
