/*
 * Builds a HyperVModelEditor from the JSON model file kept in a given directory. createIfPresent
 * returns empty when that file is missing. Otherwise create has Jackson read the file into a
 * HyperVTransferModel, loads its selection into a layered selection editor and its servers through
 * HyperVModelIO, and wraps both with a fresh root tree path. A read or parse failure is logged and
 * replaced by an empty editor. When the include-by-default setting is on, create then includes
 * everything on the TertiaryFeature authority layer.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DefaultIncludeHyperVSetting;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * Spring registers this bean only when HyperVCondition matches.
 */
@Service
@Conditional(HyperVCondition.class)
public class HyperVModelEditorFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(HyperVModelEditorFactory.class);

    private final FileService fileService;
    private final ConfigPath configPath;
    private final ObjectMapper objectMapper;
    private final TreePathFactory treePathFactory;
    private final HyperVModelIO hypervModelIO;
    private final StringResource strRes;
    private final DefaultIncludeHyperVSetting defaultIncludeHyperVSetting;
    private final SettingStore settingStore;

    @Autowired
    public HyperVModelEditorFactory(FileService fileService,
                                    ConfigPath configPath,
                                    ObjectMapper objectMapper,
                                    TreePathFactory treePathFactory,
                                    HyperVModelIO hypervModelIO,
                                    StringResource strRes,
                                    DefaultIncludeHyperVSetting defaultIncludeHyperVSetting,
                                    SettingStore settingStore) {

        this.fileService = fileService;
        this.configPath = configPath;
        this.objectMapper = objectMapper;
        this.treePathFactory = treePathFactory;
        this.hypervModelIO = hypervModelIO;
        this.strRes = strRes;
        this.defaultIncludeHyperVSetting = defaultIncludeHyperVSetting;
        this.settingStore = settingStore;
    }

    /**
     * Returns empty only when the model file does not exist. A file that exists but cannot be read
     * or parsed still yields a present, empty editor, because the IOException is caught during
     * loading.
     */
    public Optional<HyperVModelEditor> createIfPresent(Path modelDir) {

        if (!fileService.exists(resolveModelPath(modelDir))) {

            return Optional.empty();
        }

        return Optional.of(create(modelDir));
    }

    /**
     * Always returns an editor: the loaded one, or an empty one when the file is missing or
     * unreadable. The default-include setting is read from settingStore on every call, so a
     * changed value applies to the next editor created.
     */
    public HyperVModelEditor create(Path modelDir) {

        HyperVModelEditor hyperVModelEditor = getHyperVModelEditor(modelDir);

        // Applied after loading, so the TertiaryFeature inclusion is added on top of whatever
        // selection the file held, even for an empty editor.
        if (defaultIncludeHyperVSetting.getValue(settingStore)) {

            hyperVModelEditor.includeAll(Authority.TertiaryFeature);
        }

        return hyperVModelEditor;
    }

    private HyperVModelEditor getHyperVModelEditor(Path modelDir) {

        Path modelPath = resolveModelPath(modelDir);

        // One root path is shared by the selection load and the editor, so both are anchored to
        // the same root.
        final TreePath emptyPath = treePathFactory.create();

        if (fileService.exists(modelPath)) {
            try {

                byte[] valueAsBytes = fileService.readAllBytes(modelPath);

                HyperVTransferModel transferModel = objectMapper.readValue(valueAsBytes, HyperVTransferModel.class);

                BasicLayeredSelectionModelEditor selectionEditor = new BasicLayeredSelectionModelEditor();

                // Uses the SelectionIO.load overload without an Authority argument, unlike
                // HyperVModelIO, which loads stored selections onto the User layer explicitly.
                SelectionIO.load(transferModel.getSelectionModel(), emptyPath, selectionEditor);

                // The servers are converted by HyperVModelIO, which throws IllegalStateException
                // for an error constant it does not map. That exception is not an IOException, so
                // it is not caught below.
                return new HyperVModelEditor(emptyPath, hypervModelIO.load(transferModel.getServers()), selectionEditor);

            } catch (IOException e) {
                // The failure is logged with a localized message, and execution falls through to
                // the empty editor below instead of propagating.
                LOGGER.error(strRes.getString("hyperv.error.loading.model"), e);
            }
        }

        return new HyperVModelEditor(emptyPath);
    }

    private Path resolveModelPath(Path modelDir) {
        // The model always uses this fixed file name directly inside modelDir, and the existence
        // checks and the read all go through this method.
        return modelDir.resolve("HyperVModel.json");
    }
}
