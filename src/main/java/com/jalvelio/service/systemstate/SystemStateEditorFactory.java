/*
 * Builds a SystemStateModelEditor from the SystemStateModel.json file in a given directory. The
 * file's bytes are parsed by Jackson into a SystemStateTransferModel. Its selection is loaded into
 * a layered selection editor under User authority, and its writers are loaded through
 * SystemStateModelIO. A missing or unreadable file yields an empty editor. create then applies the
 * default-include setting on top, and createIfPresent returns nothing at all when the file is
 * absent.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DefaultIncludeSystemStateSetting;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * Spring registers this bean only when WindowsCondition matches.
 */
@Service
@Conditional({WindowsCondition.class})
public class SystemStateEditorFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemStateEditorFactory.class);

    private final TreePathFactory treePathFactory;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final SystemStateModelIO modelIO;
    private final StringResource strRes;
    private final SettingStore settingStore;
    private final DefaultIncludeSystemStateSetting defaultIncludeSystemStateSetting;

    @Autowired
    public SystemStateEditorFactory(TreePathFactory treePathFactory,
                                    FileService fileService,
                                    ObjectMapper objectMapper,
                                    SystemStateModelIO modelIO,
                                    StringResource strRes, SettingStore settingStore,
                                    DefaultIncludeSystemStateSetting defaultIncludeSystemStateSetting) {
        this.treePathFactory = treePathFactory;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.modelIO = modelIO;
        this.strRes = strRes;
        this.settingStore = settingStore;
        this.defaultIncludeSystemStateSetting = defaultIncludeSystemStateSetting;
    }

    // A missing file gives Optional.empty(). A file that exists but fails to parse still gives a
    // present editor, because create falls back to an empty one.
    public Optional<SystemStateModelEditor> createIfPresent(Path modelDirPath) {
        Path modelPath = resolveModelPath(modelDirPath);
        if (!fileService.exists(modelPath)) {
            return Optional.empty();
        }

        return Optional.of(create(modelDirPath));
    }

    // The result is never null. When the setting is on, include-all is added under TertiaryFeature
    // authority, kept apart from the User-authority selections read from the file.
    public SystemStateModelEditor create(Path modelDirPath) {
        SystemStateModelEditor systemStateModelEditor = getSystemStateModelEditor(modelDirPath);
        // The setting is read on every call, so each new editor reflects its current value.
        if (defaultIncludeSystemStateSetting.getValue(settingStore)) {
            systemStateModelEditor.includeAll(Authority.TertiaryFeature);
        }
        return systemStateModelEditor;
    }

    private SystemStateModelEditor getSystemStateModelEditor(Path modelDirPath) {
        // A fresh root path is made for each editor, and the same instance is shared by the
        // selection load and the editor.
        TreePath rootPath = treePathFactory.create();

        Path modelPath = resolveModelPath(modelDirPath);
        if (fileService.exists(modelPath)) {
            try {
                byte[] valueAsBytes = fileService.readAllBytes(modelPath);
                SystemStateTransferModel transferModel = objectMapper.readValue(valueAsBytes, SystemStateTransferModel.class);

                BasicLayeredSelectionModelEditor selectionEditor = new BasicLayeredSelectionModelEditor();
                // Stored selections are always loaded as User authority, whoever originally made
                // them.
                SelectionIO.load(transferModel.getSelectionModel(), rootPath, selectionEditor, new Authority[]{Authority.User});

                List<Writer> writers = modelIO.load(transferModel.getWriters());
                return new SystemStateModelEditor(rootPath, writers, selectionEditor, strRes);
            } catch (IOException e) {
                LOGGER.error(strRes.getString("system.state.could.not.load.system.state.model"), e);
            }
        }
        // This is reached when the file is absent or when reading or parsing it failed.
        return new SystemStateModelEditor(rootPath, strRes);
    }

    private Path resolveModelPath(Path modelDirPath) {
        // This fixed file name is also the one SystemStateFeatureImpl writes when saving and
        // reports in metadata.
        return modelDirPath.resolve("SystemStateModel.json");
    }
}
