/*
 * Stores the archiving feature's settings as one JSON file under the config path and turns them
 * into the models that callers see. Every read goes through loadOnDiskModel. It returns a default
 * model, with Windows system and user folders excluded, when the file is missing or cannot be
 * read, and it normalises the stored folder paths. Each setter loads the current file, changes one
 * value and writes the whole model back, so this class keeps no settings in memory between calls.
 * getModel merges the stored values with defaults, licence state and install state, and
 * getTransferModel flattens that result into a transfer object.
 */
package com.talrotro.archiving;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.feature.FeatureLicenceService;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.dto.stubs.MostRecentArchiveServer;
import com.jalvelio.dto.stubs.MostRecentBackupServer;
import com.jalvelio.dto.stubs.StubPatchTransferModel;
import com.jalvelio.dto.stubs.StubTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.settings.SettingStore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ArchivingFeature implements IdentifiableFeature {

    /**
     * Used by getModel when the stored model has no lag duration.
     */
    private static final Duration DEFAULT_LAG_DURATION = Duration.ofDays(60);
    /**
     * A zero default means that, with nothing stored, getModel reports a last-access duration of
     * zero whatever the lag.
     */
    private static final Duration DEFAULT_LAST_ACCESS_UPDATE_DURATION = Duration.ofDays(0);
    private static final Logger LOGGER = LoggerFactory.getLogger(ArchivingFeature.class);

    /**
     * Resolved against configPath on every load and save, so nothing is cached and the next call
     * sees any change to the file.
     */
    private static final String MODEL_FILENAME = "ArchivingModel.json";

    private final ConfigPath configPath;
    private final StringResource strRes;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final StorageSystemService storageSystemService;
    /**
     * Builds the rehydration service factory from the service mock held in the stored model.
     */
    private final RehydrationServiceContextService rehydrationServiceContextService;
    private final FeatureLicenceService featureLicenceService;
    private final RehydrationServiceInstallationService rehydrationServiceInstallationService;

    @Autowired
    ArchivingFeature(StringResource strRes, ConfigPath configPath, FileService fileService, ObjectMapper objectMapper, StorageSystemService storageSystemService, RehydrationServiceContextService rehydrationServiceContextService, FeatureLicenceService featureLicenceService, RehydrationServiceInstallationService rehydrationServiceInstallationService) {
        this.strRes = strRes;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.configPath = configPath;
        this.storageSystemService = storageSystemService;
        this.rehydrationServiceContextService = rehydrationServiceContextService;
        this.featureLicenceService = featureLicenceService;
        this.rehydrationServiceInstallationService = rehydrationServiceInstallationService;
    }

    @Override
    public int getId() {
        return FeatureType.ARCHIVE.getId();
    }

    @Override
    public boolean isSupported() {
        return Archiving.isSupported();
    }

    @Override
    public String getInternalName() {
        return FeatureType.ARCHIVE.getName();
    }

    /**
     * Ignores the settings store and reads the flag from the model file on every call, or from the
     * default model when the file is absent or fails to parse.
     */
    @Override
    public boolean isEnabled(SettingStore settings) {
        return loadOnDiskModel().isEnabled();
    }

    /**
     * Empty when the variable is unset, so getDefaultExclusions leaves this entry out.
     */
    private Optional<String> getSystemRootPath() {
        return Optional.ofNullable(System.getenv("SystemRoot"));
    }

    private Optional<String> getProgramFilesPath() {
        return Optional.ofNullable(System.getenv("ProgramW6432"));
    }

    private Optional<String> getx86ProgramFilesPath() {
        return Optional.ofNullable(System.getenv("ProgramFiles(x86)"));
    }

    /**
     * Always present: with HOMEDRIVE set to "D:" this gives "D:\Users", and with it unset it falls
     * back to "C:\Users".
     */
    private Optional<String> getUserDir() {
        String homeDrive = System.getenv("HOMEDRIVE");
        return Optional.of(homeDrive != null ? homeDrive + "\\Users" : "C:\\Users");
    }

    /**
     * Skips any entry whose environment variable is unset, for example SystemRoot,
     * ProgramW6432 or ProgramFiles(x86), as on a 32-bit Windows without
     * ProgramW6432.
     */
    private List<String> getDefaultExclusions() {
        // Because getUserDir is always present, the list always has at least one entry, in the
        // order system root, program files, x86 program files, user folder.
        return Stream.of(
                getSystemRootPath(),
                getProgramFilesPath(),
                getx86ProgramFilesPath(),
                getUserDir()
                )
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Builds the fallback model for loadOnDiskModel without writing it, so the file appears only
     * on the first save.
     */
    private OnDiskArchivingModel createEmptyOnDiskModel() {
        OnDiskArchivingModel.Builder builder = new OnDiskArchivingModel().edit();
        List<String> defaultExclusions = getDefaultExclusions();
        // The list is never empty, so the default model always starts with folder exclusions
        // enabled.
        builder.folderExclusionsEnabled(!defaultExclusions.isEmpty());
        builder.folderExclusions(defaultExclusions);
        return builder.build();
    }

    private OnDiskArchivingModel loadOnDiskModel() {
        Path modelPath = configPath.resolve(MODEL_FILENAME);
        // A missing path or a directory falls back to the defaults without logging anything.
        if (!fileService.isRegularFile(modelPath)) {
            return createEmptyOnDiskModel();
        }
        try {
            // Jackson reports parse and mapping errors as IOException subclasses, so a malformed
            // file lands in the catch below.
            OnDiskArchivingModel onDiskModel = objectMapper.readValue(modelPath.toFile(), OnDiskArchivingModel.class);
            OnDiskArchivingModel.Builder builder = onDiskModel.edit();
            // Paths are normalised on every load, so callers get normalised paths even if the file
            // holds raw ones.
            builder.folderInclusions(fileService.normalise(onDiskModel.getFolderInclusions()));
            builder.folderExclusions(fileService.normalise(onDiskModel.getFolderExclusions()));
            return builder.build();
        } catch (IOException ex) {
            // Logs and returns the defaults rather than throwing, so the next setter call writes
            // the default model over the unreadable file.
            LOGGER.error(strRes.format("archiving.could.not.load.model", modelPath, ex.getMessage()), ex);
            return createEmptyOnDiskModel();
        }
    }

    /**
     * Writes the whole model and wraps IOException in an unchecked exception, so none of the
     * setters has to declare it.
     */
    private void saveOnDiskModel(OnDiskArchivingModel model) {
        Path modelPath = configPath.resolve(MODEL_FILENAME);
        try {
            objectMapper.writeValue(modelPath.toFile(), model);
        } catch (IOException ex) {
            throw new SaveModelException(modelPath, ex);
        }
    }

    /**
     * An inner, non-static class so it can use strRes to build the localised message.
     */
    private class SaveModelException extends RuntimeException {

        SaveModelException(Path modelPath, IOException ex) {
            super(strRes.format("archiving.could.not.save.model", modelPath, ex.getMessage()), ex);
        }
    }

    public RehydrationServiceFactory getRehydrationServiceFactory(Instant routineStartTime, SettingStore settings, CancellationToken cancellationToken) {
        return rehydrationServiceContextService.create(routineStartTime, settings, cancellationToken, loadOnDiskModel()
                .getServiceMock());
    }

    /**
     * Loads the stored selection into the editor, snapshots it, and only then adds the folder
     * rules to the editor's User layer. The snapshot therefore holds the stored selection only,
     * while the returned editor also carries the inclusions and exclusions.
     */
    public ArchivingFeatureModel getModel() {
        TreePathFactory treePathFactory = storageSystemService.getTreePathFactory();
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        OnDiskArchivingModel onDiskArchivingModel = loadOnDiskModel();
        // treePathFactory.create() gives the root path that the stored selection is loaded under.
        SelectionIO.load(onDiskArchivingModel.getSelectionModel(), treePathFactory.create(), editor);
        // Built before any folder rule is added, which keeps the folder lists out of the on-disk
        // selection snapshot.
        BasicSelectionModel onDiskSelectionModel = editor.build();
        Duration lagDuration = onDiskArchivingModel.getLagDuration().orElse(DEFAULT_LAG_DURATION);
        Duration lastAccessUpdateDuration = onDiskArchivingModel.getLastAccessUpdateDuration().orElse(DEFAULT_LAST_ACCESS_UPDATE_DURATION);
        if (onDiskArchivingModel.isFolderInclusionsEnabled()) {
            for (String path : onDiskArchivingModel.getFolderInclusions()) {
                // Each stored inclusion string is parsed into a tree path and included in the User
                // layer.
                editor.getLayerEditor(Authority.User).includeNode(treePathFactory.parse(path));
            }
        } else {
            // With folder inclusions disabled, the whole tree is included.
            editor.getLayerEditor(Authority.User).includeNode(treePathFactory.create());
        }
        // Exclusions are added after inclusions, whether or not inclusions are enabled.
        if (onDiskArchivingModel.isFolderExclusionsEnabled()) {
            for (String path : onDiskArchivingModel.getFolderExclusions()) {
                editor.getLayerEditor(Authority.User).excludeNode(treePathFactory.parse(path));
            }
        }
        // The stored "disabled" flags are negated into "enabled" or "required" values. The
        // last-access duration is capped at the lag: with a lag of 30 days and a stored 45 days,
        // min gives 30. Unset servers default to the mirror server for stubbing, and to the
        // storage server for rehydration and for archive information.
        return new ArchivingFeatureModel(
                isLicensed(),
                onDiskArchivingModel.isEnabled(),
                isRehydrationServiceInstalled(),
                lagDuration,
                !onDiskArchivingModel.isLastAccessUpdateCheckDisabled(),
                Ordering.natural().min(lastAccessUpdateDuration, lagDuration),
                onDiskSelectionModel,
                editor,
                onDiskArchivingModel.getMostRecentBackupServerForStubbing().orElse(MostRecentBackupServer.MIRROR_SERVER),
                onDiskArchivingModel.getMostRecentBackupServerForRehydration().orElse(MostRecentBackupServer.STORAGE_SERVER),
                onDiskArchivingModel.getMostRecentArchiveServer().orElse(MostRecentArchiveServer.STORAGE_SERVER),
                !onDiskArchivingModel.isArchiveMissingCheckDisabled(),
                onDiskArchivingModel.isFolderInclusionsEnabled(),
                onDiskArchivingModel.getFolderInclusions(),
                onDiskArchivingModel.isFolderExclusionsEnabled(),
                onDiskArchivingModel.getFolderExclusions()
        );
    }

    /**
     * Derived from getModel, so it reads the file once. The selection is serialised from the
     * on-disk snapshot, so the folder rules travel only as the separate lists and flags.
     */
    public StubTransferModel getTransferModel() {
        ArchivingFeatureModel model = getModel();
        return new StubTransferModel(
                model.isLicensed(),
                model.isEnabled(),
                model.isRehydrationServiceInstalled(),
                model.getLagDuration(),
                model.isLastAccessUpdateRequired(),
                model.getLastAccessUpdateDuration(),
                model.getMostRecentArchiveServer(),
                model.getMostRecentBackupServerForStubbing(),
                model.getMostRecentBackupServerForRehydration(),
                model.isArchiveMissingCheckEnabled(),
                model.isFolderInclusionsEnabled(),
                model.getFolderInclusions(),
                model.isFolderExclusionsEnabled(),
                model.getFolderExclusions(),
                SelectionIO.save(model.getOnDiskSelectionModel())
        );
    }

    /**
     * Replaces the enabled flag and both folder flags and lists, normalising the paths. The lag
     * duration changes only when the patch carries one, and every other stored value is kept.
     */
    public void setModel(StubPatchTransferModel patchModel) {
        OnDiskArchivingModel.Builder builder = loadOnDiskModel().edit()
                .enabled(patchModel.isEnabled())
                .folderInclusionsEnabled(patchModel.isFolderInclusionsEnabled())
                .folderInclusions(fileService.normalise(patchModel.getFolderInclusions()))
                .folderExclusionsEnabled(patchModel.isFolderExclusionsEnabled())
                .folderExclusions(fileService.normalise(patchModel.getFolderExclusions()));
        // An absent lag in the patch leaves the stored lag as it was instead of clearing it.
        patchModel.getLagDuration().ifPresent(duration -> builder.lagDuration(Optional.of(duration)));
        saveOnDiskModel(builder.build());
    }

    /**
     * Like each setter below, this does a full load, change and save, and a save failure surfaces
     * as the unchecked SaveModelException.
     */
    public void setEnabled(boolean enabled) {
        saveOnDiskModel(loadOnDiskModel().setEnabled(enabled));
    }

    public void setLagDuration(Duration lagDuration) {
        saveOnDiskModel(loadOnDiskModel().setLagDuration(lagDuration));
    }

    public void resetLagDuration() {
        saveOnDiskModel(loadOnDiskModel().resetLagDuration());
    }

    /**
     * Stored inverted: required true is saved as check-disabled false.
     */
    public void setLastAccessUpdateRequired(boolean required) {
        saveOnDiskModel(loadOnDiskModel().setLastAccessUpdateCheckDisabled(!required));
    }

    public void setLastAccessUpdateDuration(Optional<Duration> duration) {
        saveOnDiskModel(loadOnDiskModel().setLastAccessUpdateDuration(duration));
    }

    public void setMostRecentBackupServerForStubbing(Optional<MostRecentBackupServer> server) {
        saveOnDiskModel(loadOnDiskModel().setMostRecentBackupServerForStubbing(server));
    }

    public void setMostRecentBackupServerForRehydration(Optional<MostRecentBackupServer> server) {
        saveOnDiskModel(loadOnDiskModel().setMostRecentBackupServerForRehydration(server));
    }

    /**
     * Stored inverted, like setLastAccessUpdateRequired.
     */
    public void setArchiveMissingCheckEnabled(boolean enabled) {
        saveOnDiskModel(loadOnDiskModel().setArchiveMissingCheckDisabled(!enabled));
    }

    public void setFolderInclusionsEnabled(boolean enabled) {
        saveOnDiskModel(loadOnDiskModel().setFolderInclusionsEnabled(enabled));
    }

    public void setFolderInclusions(List<String> folderInclusions) {
        saveOnDiskModel(loadOnDiskModel().setFolderInclusions(folderInclusions));
    }

    public void setFolderExclusionsEnabled(boolean enabled) {
        saveOnDiskModel(loadOnDiskModel().setFolderExclusionsEnabled(enabled));
    }

    public void setFolderExclusions(List<String> folderExclusions) {
        saveOnDiskModel(loadOnDiskModel().setFolderExclusions(folderExclusions));
    }

    /**
     * Replaces the stored mock with a newly constructed one; getRehydrationServiceFactory uses it
     * from then on.
     */
    public void resetServiceMock() {
        saveOnDiskModel(loadOnDiskModel().setServiceMock(new RehydrationServiceMock()));
    }

    public void setServiceMockBypassInstallation(boolean bypassInstallation) {
        saveOnDiskModel(loadOnDiskModel().setServiceMockBypassInstallation(bypassInstallation));
    }

    public void setServiceMockDoNotVerify(boolean doNotVerify) {
        saveOnDiskModel(loadOnDiskModel().setServiceMockDoNotVerify(doNotVerify));
    }

    public void setServiceMockDoNotInstall(boolean doNotInstall) {
        saveOnDiskModel(loadOnDiskModel().setServiceMockDoNotInstall(doNotInstall));
    }

    /**
     * The licence service is asked about this feature object itself.
     */
    public boolean isLicensed() {
        return featureLicenceService.isLicensed(this);
    }

    private boolean isRehydrationServiceInstalled() {
        return rehydrationServiceInstallationService.isInstalled();
    }

    public void setServiceMockVolumeMonitored(String guid, boolean monitored) {
        saveOnDiskModel(loadOnDiskModel().setServiceMockVolumeMonitored(guid, monitored));
    }

    /**
     * Always wraps the day count in a present OptionalInt before storing it for the volume
     * identified by guid.
     */
    public void setServiceMockVolumeLastAccessUpdateDaysEnabled(String guid, int lastAccessUpdateDays) {
        saveOnDiskModel(loadOnDiskModel().setServiceMockVolumeLastAccessUpdateDaysEnabled(guid, OptionalInt.of(lastAccessUpdateDays)));
    }
}
