/*
 * Applies the full-system backup choices for VSS writers and volumes to a layered selection
 * editor. applySelections first excludes the writer paths named by the writer-exclusion setting.
 * It then includes every other writer class found in the writer tree model, and then excludes the
 * fixed writer list from FsrWriterInfo, all in the TertiaryFeature layer. applyVolumeRootSelection
 * includes the drive roots picked by FullSystemBackupVolumes in the same layer, while
 * applyOverridingExclusions excludes node paths from the node-exclusion setting in the
 * ShadowCopyFeature layer. Each method writes into the editor the caller passes, and settings are
 * read from the shared SettingStore on each call.
 */
package com.jalvelio.service.fsr.windows;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.VssWriterExclusionPathCalculator;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.VssNodeExclusionSetting;
import com.jalvelio.shared.settings.VssWriterExclusionSetting;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.jalvelio.vss.win32.Win32VssUtils;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FsrSelections {

    private static final Logger LOGGER = LoggerFactory.getLogger(FsrSelections.class);
    private final TreePathFactory treePathFactory;
    private final StringResource stringResource;
    private final VssWriterExclusionSetting vssWriterExclusionSetting;
    private final VssNodeExclusionSetting vssNodeExclusionSetting;
    private final FullSystemBackupVolumes fullSystemBackupVolumes;
    private final SettingStore settingStore;

    @Autowired
    FsrSelections(TreePathFactory treePathFactory, StringResource stringResource, SettingStore settingStore,
                  VssWriterExclusionSetting vssWriterExclusionSetting, VssNodeExclusionSetting vssNodeExclusionSetting,
                  FullSystemBackupVolumes fullSystemBackupVolumes) {
        this.treePathFactory = treePathFactory;
        this.stringResource = stringResource;
        this.settingStore = settingStore;
        this.vssWriterExclusionSetting = vssWriterExclusionSetting;
        this.vssNodeExclusionSetting = vssNodeExclusionSetting;
        this.fullSystemBackupVolumes = fullSystemBackupVolumes;
    }

    void applySelections(BasicLayeredSelectionModelEditor selectionModelEditor, VssTreeModel writerTreeModel) {
        // The already built model is passed as a supplier, so the calculator works on the same
        // writerTreeModel that the inclusion loop below reads.
        List<VssWriterExclusionPathCalculator.VssWriterPath> excludePaths = VssWriterExclusionPathCalculator.getExcludePaths(
                stringResource, settingStore, treePathFactory, vssWriterExclusionSetting, () -> writerTreeModel);

        for (VssWriterExclusionPathCalculator.VssWriterPath excludePath : excludePaths) {
            // Each manual exclusion is logged at warn level with its readable name path, while the
            // exclusion itself uses the ID path.
            LOGGER.warn(stringResource.format("manual.exclusion.on.vss.entity.0.fsb",
                    excludePath.getNamePath().getDisplayPath(File.separator)));
            selectionModelEditor.getLayerEditor(Authority.TertiaryFeature).excludeNode(excludePath.getIdPath());
        }

        // A writer is skipped below only when an exclude ID path equals the path created from its
        // ID string, so an exclusion of some deeper path inside a writer still leaves that writer
        // included.
        List<TreePath> excludedWriterIdPaths = excludePaths.stream()
                .map(VssWriterExclusionPathCalculator.VssWriterPath::getIdPath).collect(Collectors.toList());

        for (UUID writerId : writerTreeModel.getWriterClassIds()) {
            TreePath writerPath = treePathFactory.create(writerId.toString());
            if (!excludedWriterIdPaths.contains(writerPath)) {
                logWriterInclusion(writerTreeModel, writerId);
                selectionModelEditor.getLayerEditor(Authority.TertiaryFeature).includeNode(writerPath);
            }
        }

        // Runs after the inclusions, so the fixed exclusion list is applied last in the
        // TertiaryFeature layer, whatever the settings say.
        applyExclusions(selectionModelEditor);
    }

    /**
     * Logs one info line per instance of the writer, giving the instance metadata name and the
     * instance ID converted for display.
     */
    void logWriterInclusion(VssTreeModel writerTreeModel, UUID writerId) {
        VssTreeWriterModel writer = writerTreeModel.getWriterById(writerId);
        Collection<VssTreeWriterInstanceModel> instances = writer.getInstances();
        for (VssTreeWriterInstanceModel instance : instances) {
            String name = instance.getMetadata().getName();
            String id = convertInstanceId(instance.getPath().getName());

            LOGGER.info(stringResource.format("vss.writer.included.0.1", name, id));
        }
    }

    /**
     * Returns the VSS form of the ID when the path name parses as a UUID; on any
     * IllegalArgumentException, such as UUID.fromString rejecting the name, the error is logged at
     * debug level and the name is returned unchanged.
     */
    private String convertInstanceId(String uuidString) {
        try {
            return Win32VssUtils.fromJavaUUIDToVssUUID(UUID.fromString(uuidString)).toString();
        } catch (IllegalArgumentException ex) {
            LOGGER.debug(String.format("Could not transform writer instance id '%s'", uuidString), ex);
            return uuidString;
        }
    }

    private void applyExclusions(BasicLayeredSelectionModelEditor selectionModelEditor) {
        List<UUID> writersToExclude = FsrWriterInfo.getWriterIDsToExclude();
        for (UUID writerId : writersToExclude) {
            TreePath writerExclusionPath = treePathFactory.create(writerId.toString());
            selectionModelEditor.getLayerEditor(Authority.TertiaryFeature).excludeNode(writerExclusionPath);
        }
    }

    void applyVolumeRootSelection(BasicLayeredSelectionModelEditor editor, Iterable<Volume> allVolumes) {
        fullSystemBackupVolumes.getDrivePaths(settingStore, allVolumes).forEach(path ->
                editor.getLayerEditor(Authority.TertiaryFeature).includeNode(path));
    }

    void applyOverridingExclusions(BasicLayeredSelectionModelEditor editor) {
        // Unlike the writer exclusions, these paths go into the ShadowCopyFeature layer rather
        // than TertiaryFeature.
        for (TreePath excludePath : vssNodeExclusionSetting.getExcludePaths(settingStore, treePathFactory)) {
            LOGGER.warn(stringResource.format("manual.exclusion.on.vss.node.0.fsb",
                    excludePath.getDisplayPath(File.separator)));
            editor.getLayerEditor(Authority.ShadowCopyFeature).excludeNode(excludePath);
        }
    }
}
