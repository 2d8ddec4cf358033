/*
 * Turns a profile folder, or a file inside it, into a SelectionModelProvider whose local and
 * network getters read the model file named by BackupSetServiceImpl's constants each time they are
 * called. Reading parses the JSON schema with the shared ObjectMapper, loads it into a fresh
 * layered editor against a new tree path, and builds the result, so no parsed model is kept
 * between calls. The profile meta lookup and the default-include setting are the injected beans,
 * passed through unchanged.
 */
package com.jalvelio.service.backupset;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.profile.ProfileMetaLookup;
import com.jalvelio.shared.settings.DefaultIncludeLocalFilesSetting;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads the local and network backup sets stored in a profile folder (the config folder, or a
 * backup's meta folder) in the form BackupSetServiceImpl stores them. Given a file in that folder
 * (the backup set file), its folder is read.
 */
@Component
public class SelectionModelProviderFactoryImpl implements SelectionModelProviderFactory {

    private final ObjectMapper objectMapper;
    private final TreePathFactory treePathFactory;
    private final ProfileMetaLookup profileMetaLookup;
    private final DefaultIncludeLocalFilesSetting defaultIncludeLocalFilesSetting;

    @Autowired
    public SelectionModelProviderFactoryImpl(ObjectMapper objectMapper, TreePathFactory treePathFactory,
            ProfileMetaLookup profileMetaLookup, DefaultIncludeLocalFilesSetting defaultIncludeLocalFilesSetting) {
        this.objectMapper = objectMapper;
        this.treePathFactory = treePathFactory;
        this.profileMetaLookup = profileMetaLookup;
        this.defaultIncludeLocalFilesSetting = defaultIncludeLocalFilesSetting;
    }

    @Override
    public SelectionModelProvider createSelectionModelProvider(Path profilePath) {
        // A path that is not an existing directory, including one that does not exist, counts as a
        // file in the folder, so for profile/x the folder profile is read.
        Path folder = Files.isDirectory(profilePath) ? profilePath : profilePath.getParent();
        return new SelectionModelProvider() {
            @Override
            public BasicSelectionModel getLocalSelectionModel() {
                // The folder is fixed when the provider is made, but the file is read again on
                // every call, so changes on disk show up in later calls.
                return read(folder.resolve(BackupSetServiceImpl.LOCAL_MODEL_NAME));
            }

            @Override
            public BasicSelectionModel getNetworkSelectionModel() {
                return read(folder.resolve(BackupSetServiceImpl.NETWORK_MODEL_NAME));
            }

            @Override
            public ProfileMetaLookup getProfileMetaLookup() {
                return profileMetaLookup;
            }

            @Override
            public DefaultIncludeLocalFilesSetting getDefaultIncludeLocalFilesSetting() {
                return defaultIncludeLocalFilesSetting;
            }
        };
    }

    /**
     * No stored model gives an empty selection.
     */
    private BasicSelectionModel read(Path file) {
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        // A missing file, or a path that is a directory, skips loading and yields the build of the
        // empty editor.
        if (Files.isRegularFile(file)) {
            try {
                // Loads the deserialized schema into the editor against a fresh tree path from the
                // factory; a malformed file surfaces from Jackson as an IOException.
                SelectionIO.load(objectMapper.readValue(file.toFile(), com.jalvelio.selection.schema.SelectionModel.class),
                        treePathFactory.create(), editor);
            } catch (IOException e) {
                // Wrapped unchecked because the provider's getters declare no checked exception;
                // the message names the file.
                throw new UncheckedIOException("could not read backup set " + file, e);
            }
        }
        return editor.build();
    }
}
