/*
 * Builds ExchangeModelEditors from an "ExchangeModel.json" file in a given directory, and is
 * registered as a Spring service only when WindowsCondition matches. createEditorIfPresent returns
 * empty when the file is missing; otherwise it delegates to createEditor. createEditor loads the
 * editor through getExchangeModelEditor, then includes everything at TertiaryFeature authority
 * when the default-include setting is true in the injected setting store. Loading deserializes the
 * transfer model, restores its selection with the User authority into a new layered editor and
 * converts its servers through ExchangeModelIO. Read or parse failures are logged and fall back to
 * a default editor, so callers never receive an IOException.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.exchange.model.ExchangeModelEditor;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DefaultIncludeExchangeSetting;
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
 * Creates and initializes {@link ExchangeModelEditor}s.
 */
@Service
@Conditional(WindowsCondition.class)
public class ExchangeModelEditorFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeModelEditorFactory.class);

    private final TreePathFactory treePathFactory;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final SystemService systemService;
    private final ExchangeModelIO exchangeModelIO;
    private final StringResource strRes;
    private final DefaultIncludeExchangeSetting defaultIncludeExchangeSetting;
    private final SettingStore settingStore;

    @Autowired
    public ExchangeModelEditorFactory(TreePathFactory treePathFactory, FileService fileService,
            ObjectMapper objectMapper, SystemService systemService,
            ExchangeModelIO exchangeModelIO, StringResource strRes,
            DefaultIncludeExchangeSetting defaultIncludeExchangeSetting, SettingStore settingStore) {
        this.treePathFactory = treePathFactory;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.systemService = systemService;
        this.exchangeModelIO = exchangeModelIO;
        this.strRes = strRes;
        this.defaultIncludeExchangeSetting = defaultIncludeExchangeSetting;
        this.settingStore = settingStore;
    }

    /**
     * Attempts to create an {@link ExchangeModelEditor} from contents in the given directory.
     *
     * @param modelDir
     *            {@link ExchangeModelEditor} components will be loaded from this directory if present
     * @return {@link ExchangeModelEditor} if Exchange data were found; otherwise, {@link Optional#empty()}
     */
    public Optional<ExchangeModelEditor> createEditorIfPresent(Path modelDir) {
        // Only the file's existence is tested here; the same test repeats inside
        // getExchangeModelEditor.
        if (!this.fileService.exists(resolveModelPath(modelDir))) {
            return Optional.empty();
        }
        return Optional.of(createEditor(modelDir));
    }

    /**
     * Creates an {@link ExchangeModelEditor} with the contents of the given directory.
     *
     * @param modelDir
     *            {@link ExchangeModelEditor} components will be loaded from this directory if present
     * @return {@link ExchangeModelEditor}; if model data were not present, the resulting {@link ExchangeModelEditor} will be
     *         initialized with defaults.
     */
    public ExchangeModelEditor createEditor(Path modelDir) {
        ExchangeModelEditor exchangeModelEditor = getExchangeModelEditor(modelDir);
        // Default inclusion is applied after loading, in the TertiaryFeature layer, so it sits on
        // top of the User selection read from the file.
        if (this.defaultIncludeExchangeSetting.getValue(this.settingStore)) {
            exchangeModelEditor.includeAll(Authority.TertiaryFeature);
        }
        return exchangeModelEditor;
    }

    @SuppressWarnings("nls")
    private ExchangeModelEditor getExchangeModelEditor(Path modelDir) {
        // The same root path is used both for loading the selection and as the editor root, so the
        // two stay consistent.
        TreePath rootPath = treePathFactory.create();
        Path modelPath = resolveModelPath(modelDir);
        if (this.fileService.exists(modelPath)) {
            try {
                byte[] valueAsBytes = this.fileService.readAllBytes(modelPath);
                ExchangeTransferModel transferModel = this.objectMapper.readValue(valueAsBytes, ExchangeTransferModel.class);
                BasicLayeredSelectionModelEditor selectionEditor = new BasicLayeredSelectionModelEditor();
                // The stored selection is loaded with the User authority only.
                SelectionIO.load(transferModel.getSelectionModel(), rootPath, selectionEditor, new Authority[] {
                        Authority.User
                });

                return new ExchangeModelEditor(this.systemService, rootPath, this.exchangeModelIO.load(transferModel.getServers()),
                        selectionEditor);
            } catch (IOException e) {
                // The failure is logged with a localized message, and execution falls through to
                // the default editor.
                LOGGER.error(this.strRes.getString("exchange.error.loading.model"), e);
            }
        }
        // Reached when the file is absent or loading failed. The editor has only the system
        // service and root, with no servers or selection from a file.
        return new ExchangeModelEditor(this.systemService, rootPath);
    }

    private Path resolveModelPath(Path modelDir) {
        // This is the same file name that ExchangeMetaLookup looks for in backup metadata.
        return modelDir.resolve("ExchangeModel.json");
    }

}
