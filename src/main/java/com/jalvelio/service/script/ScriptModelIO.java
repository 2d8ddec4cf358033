package com.jalvelio.service.script;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.scripts.PreScriptModel;
import com.jalvelio.dto.scripts.Script;
import com.jalvelio.dto.scripts.ScriptTaskModel;
import com.jalvelio.dto.scripts.ScriptsModel;
import com.jalvelio.dto.scripts.SimpleScriptModel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes ScriptsModel.
 * The model is stored at the given model path.
 * The scripts are stored in the sibling directory {@code scripts}.
 */
class ScriptModelIO {

    /**
     * Name of the directory next to the model file that holds the scripts; the constructor
     * resolves it as a sibling of the model path.
     */
    static final String SCRIPT_FOLDER_NAME = "scripts";
    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptModelIO.class);

    private final StringResource strRes;
    private final ObjectMapper objectMapper;
    private final FileService fileService;
    private final Path scriptModelPath;
    private final Path scriptFolderPath;

    ScriptModelIO(ObjectMapper objectMapper, FileService fileService, StringResource strRes, Path scriptModelPath) {
        this.objectMapper = objectMapper;
        this.fileService = fileService;
        this.strRes = strRes;
        this.scriptModelPath = scriptModelPath;
        // Derived once, so every model returned by this class points at the same directory. For
        // example, a model at /data/ScriptsModel.json uses /data/scripts.
        this.scriptFolderPath = scriptModelPath.resolveSibling(SCRIPT_FOLDER_NAME);
    }

    /**
     * Returns the model. If it does not exist or cannot be read, returns an empty Optional.
     */
    Optional<ScriptsModel> getModel() {
        try {
            // The scripts directory is created before the model is read, even when no model file
            // exists yet. A failure there is only logged and does not stop the read.
            prepareScriptsDirectory();
            if (!fileService.exists(scriptModelPath)) {
                return Optional.empty();
            }
            byte[] scriptBytes = fileService.readAllBytes(scriptModelPath);
            // Enabled scripts with no command are switched off before the model is handed out. The
            // file on disk keeps its stored values.
            ScriptsModel scriptsModel = disableEmptyPathsIfPresent(objectMapper.readValue(scriptBytes, ScriptsModel.class));
            // The stored script directory path is discarded and replaced by the current sibling
            // directory, so a model moved with its folder still resolves correctly.
            return Optional.of(new ScriptsModel(scriptsModel.getBackup(), scriptFolderPath.toString()));
        } catch (IOException ex) {
            // Both a read failure and a JSON mapping failure end here and are treated the same as
            // a missing file.
            LOGGER.error(MessageFormat.format(strRes.getString("json.failed.map.0"), "ScriptsModel.json"), ex);
            return Optional.empty();
        }
    }

    private ScriptsModel disableEmptyPathsIfPresent(ScriptsModel scriptsModel) {
        // Enabled scripts without a command are silently disabled; the corrected
        // model is not written back here.
        return scriptsModel.getBackup()
                .map(backup -> {
                    // The builder starts as a copy of the stored task, so hooks that are not set
                    // stay as they were.
                    ScriptTaskModel.Builder builder = ScriptTaskModel.builder(backup);
                    backup.getPre().ifPresent(s -> builder.pre(checkAndFixPreScript(s)));
                    backup.getPost().ifPresent(s -> builder.post(checkScriptModel(s)));
                    backup.getAfterSnapshotClose().ifPresent(s -> builder.afterSnapshotClose(checkScriptModel(s)));
                    backup.getBeforeSnapshotStart().ifPresent(s -> builder.beforeSnapshotStart(checkScriptModel(s)));
                    backup.getAfterSnapshotStart().ifPresent(s -> builder.afterSnapshotStart(checkScriptModel(s)));

                    ScriptTaskModel modified = builder.build();
                    // A new model is created only when a hook was actually switched off; otherwise
                    // the original instance is returned.
                    if (!(backup.equals(modified))) {
                        return new ScriptsModel(Optional.of(modified), scriptsModel.getScriptDirectoryPath());
                    }
                    // unchanged: fall back to the original model
                    return null;
                })
                .orElse(scriptsModel);
    }

    private SimpleScriptModel checkScriptModel(SimpleScriptModel scriptModel) {
        if (enabledWithEmptyPath(scriptModel)) {
            // The hook is replaced by a disabled hook with no command, not just flagged off, so
            // any stored command text is dropped.
            return new SimpleScriptModel(false, null);
        }
        return scriptModel;
    }

    private PreScriptModel checkAndFixPreScript(PreScriptModel model) {
        if (enabledWithEmptyPath(model)) {
            // The same rule applies to the pre-backup hook; its extra flag is reset to false as
            // well.
            return new PreScriptModel(false, null, false);
        }
        return model;
    }

    private boolean enabledWithEmptyPath(Script s) {
        // A command that is null and one that is empty both count as missing. A disabled hook is
        // never touched, whatever its command.
        return s.isEnabled() && Strings.isNullOrEmpty(s.getCommand());
    }

    private void prepareScriptsDirectory() {
        try {
            fileService.createDirectories(scriptFolderPath);
        } catch (IOException ex) {
            LOGGER.error(strRes.format("script.error.creating.directory", ex));
        }
    }

    /**
     * Stores the passed model in a scriptModel json file.
     * Might throw IOExceptions on write errors.
     */
    void setModel(ScriptsModel model) throws IOException {
        // The old file is deleted before the new bytes are written. If serialization or the write
        // then fails, no model file is left at the path.
        fileService.deleteIfExists(scriptModelPath);
        fileService.write(scriptModelPath, objectMapper.writeValueAsBytes(model));
    }

    /**
     * Returns an empty model referencing the expected script directory.
     */
    ScriptsModel emptyScriptModel() {
        // Holds one empty task model, so getBackup() is present rather than empty.
        return new ScriptsModel(Optional.of(new ScriptTaskModel()), scriptFolderPath.toString());
    }

    /**
     * Serializes the given object with the same mapper used for the model.
     */
    byte[] writeToBytes(Object object) throws IOException {
        return objectMapper.writeValueAsBytes(object);
    }

    /**
     * Read the script into a {@code byte[]} array as is.
     */
    byte[] writeScriptToBytes(Path scriptPath) throws IOException {
        // Despite the name, this only reads the file at the given path; nothing is written.
        return fileService.readAllBytes(scriptPath);
    }

    /**
     * Returns the directory the scripts for this model are stored in.
     */
    Path getScriptsDirectory() {
        return scriptFolderPath;
    }

}
