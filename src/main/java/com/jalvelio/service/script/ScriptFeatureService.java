/*
 * Entry point of the script feature. It reports whether backup scripts are enabled, exports the
 * script model and the script files it names as backup metadata, and restores them. It also checks
 * incoming models before they are stored. All reads go through ScriptModelIO, and a missing stored
 * model is treated as the empty model. validateModel accepts a new model only if each script
 * command either matches the stored one or lies under the scripts directory. setTransferModel then
 * stores the model.
 */
package com.jalvelio.service.script;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Pair;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.feature.ModelCustomizer;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.scripts.Script;
import com.jalvelio.dto.scripts.ScriptTaskModel;
import com.jalvelio.dto.scripts.ScriptsModel;
import com.jalvelio.dto.scripts.SimpleScriptModel;
import com.jalvelio.settings.SettingStore;
import com.talrotro.meta.MetaDataUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptFeatureService implements IdentifiableFeature, MetaDataService, ModelCustomizer<ScriptsModel> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptFeatureService.class);

    private final ScriptModelIO scriptModelIO;
    private final TreePathFactory treePathFactory;
    private final StringResource strRes;
    private final FileService fileService;
    private final MetaDataUtils metaDataUtils;

    ScriptFeatureService(ScriptModelIO scriptModelIO, TreePathFactory treePathFactory, StringResource strRes,
                         FileService fileService, MetaDataUtils metaDataUtils) {
        this.scriptModelIO = scriptModelIO;
        this.treePathFactory = treePathFactory;
        this.strRes = strRes;
        this.fileService = fileService;
        this.metaDataUtils = metaDataUtils;
    }

    @Override
    public int getId() {
        return FeatureType.SCRIPT.getId();
    }

    @Override
    public String getInternalName() {
        return FeatureType.SCRIPT.getName();
    }

    @Override
    public boolean isSupported() {
        // The feature is offered on every platform; whether it is switched on is decided by
        // isEnabled.
        return true;
    }

    /**
     * The store argument is not read; the result is true only if a stored model exists with a
     * backup task whose anyEnabled is true.
     */
    public boolean isEnabled(SettingStore store) {
        Optional<ScriptsModel> modelOptional = scriptModelIO.getModel();
        if (modelOptional.isPresent()) {
            Optional<ScriptTaskModel> backupTask = modelOptional.get().getBackup();
            if (backupTask.isPresent()) {
                return backupTask.get().anyEnabled();
            }
        }
        return false;
    }

    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        try {
            ScriptsModel scriptsModel = this.scriptModelIO.getModel().orElse(scriptModelIO.emptyScriptModel());
            if (!scriptsModel.getBackup().isPresent()) {
                return Collections.emptyList();
            }
            ScriptTaskModel taskModel = scriptsModel.getBackup().get();

            List<MetaDataItem> scriptsMetaData = new ArrayList<>();

            // Maps a command to a two-element tree path made of the parent directory name and the
            // file name, so /home/u/scripts/pre.sh becomes scripts/pre.sh; the command must have a
            // parent directory.
            Function<String, TreePath> convertScriptPath = path -> {
                Path scriptPath = Paths.get(path);

                return treePathFactory.create(scriptPath.getParent().getFileName().toString(), scriptPath.getFileName().toString());
            };

            // Adds the script file's bytes when the file exists; a missing file is skipped, and a
            // read error is logged without stopping the export.
            Consumer<SimpleScriptModel> createMetaDataItem = (SimpleScriptModel script) -> {
                TreePath path = convertScriptPath.apply(script.getCommand());

                try {
                    if (fileService.exists(path.toJavaPath())) {
                        scriptsMetaData.add(new MetaDataItem(path, this.scriptModelIO.writeScriptToBytes(path.toJavaPath())));
                    }
                } catch (IOException ex) {
                    LOGGER.error(strRes.format("script.error.creating.metadata", script.getCommand()), ex);
                }
            };

            // A row without a command (the options page sends its disabled rows so) names no file.
            Predicate<Script> hasCommand = script -> !Strings.isNullOrEmpty(script.getCommand());
            // Same steps as createMetaDataItem, written out for the pre script.
            taskModel.getPre().filter(hasCommand).ifPresent(script -> {
                TreePath path = convertScriptPath.apply(script.getCommand());

                try {
                    if (fileService.exists(path.toJavaPath())) {
                        scriptsMetaData.add(new MetaDataItem(path, this.scriptModelIO.writeScriptToBytes(path.toJavaPath())));
                    }
                } catch (IOException ex) {
                    LOGGER.error(strRes.format("script.error.creating.metadata", script.getCommand()), ex);
                }
            });
            taskModel.getPost().filter(hasCommand).ifPresent(createMetaDataItem);
            taskModel.getBeforeSnapshotStart().filter(hasCommand).ifPresent(createMetaDataItem);
            taskModel.getAfterSnapshotClose().filter(hasCommand).ifPresent(createMetaDataItem);
            taskModel.getAfterSnapshotStart().filter(hasCommand).ifPresent(createMetaDataItem);

            // After the script files, the serialized model is added under
            // ScriptMetaInfo.MODEL_NAME.
            scriptsMetaData.add(new MetaDataItem(treePathFactory.create(ScriptMetaInfo.MODEL_NAME), toBytes(scriptsModel)));

            return scriptsMetaData;
        } catch (IOException ex) {
            return Collections.emptyList();
        }
    }

    public void restoreMetaData(Map<TreePath, byte[]> metaData) {
        // The model entry is restored first, through metaDataUtils.
        metaDataUtils.restoreMeta(metaData, treePathFactory.create(ScriptMetaInfo.MODEL_NAME));

        // Besides the model, only entries whose first path element is named "scripts" are written
        // back as script files; elementAt(1) is the head path of that one element.
        metaData.entrySet().stream()
                .filter(data -> data.getKey().elementAt(1).getName().equals("scripts"))
                .forEach(data -> metaDataUtils.restoreMetaFile(data.getKey(), data.getValue()));
    }

    //region ModelCustomizer

    public ScriptsModel getTransferModel() {
        Optional<ScriptsModel> model = scriptModelIO.getModel();
        // orElseGet builds the empty model only when none is stored.
        return model.orElseGet(scriptModelIO::emptyScriptModel);
    }

    byte[] toBytes(ScriptsModel model) throws IOException {
        return scriptModelIO.writeToBytes(model);
    }

    /**
     * Throws when any script command in the new model differs from the stored command in the same
     * slot and lies outside the scripts directory.
     */
    public void validateModel(ScriptsModel model) throws InvalidScriptlocationException {
        if (!isValidLocation(model)) {
            throw new InvalidScriptlocationException();
        }
    }

    private boolean isValidLocation(ScriptsModel model) {
        ScriptsModel existing = getTransferModel();

        // An unchanged model passes without any path check, so stored commands are accepted even
        // if they lie outside the scripts directory.
        if (model.equals(existing)) {
            return true;
        } else {
            return validate(model, existing);
        }

    }

    private boolean validate(ScriptsModel newModel, ScriptsModel existing) {
        // Pairs the new and stored command for each of the five slots and skips slots that are
        // empty in the new model; if all are empty, allMatch gives true. For example, a new pre
        // command /etc/x.sh with a different stored command is checked with isChildPath.
        return Stream.of(getScriptPair(newModel, existing, ScriptTaskModel::getPre),
                getScriptPair(newModel, existing, ScriptTaskModel::getPost),
                getScriptPair(newModel, existing, ScriptTaskModel::getBeforeSnapshotStart),
                getScriptPair(newModel, existing, ScriptTaskModel::getAfterSnapshotClose),
                getScriptPair(newModel, existing, ScriptTaskModel::getAfterSnapshotStart))
                .filter(pair -> pair.getLeft().isPresent())
                .allMatch(pair -> isValidCommand(pair.getLeft().get(), pair.getRight()));
    }

    private Pair<Optional<String>, Optional<String>> getScriptPair(ScriptsModel newModel, ScriptsModel existing,
                                                                   Function<ScriptTaskModel, Optional<? extends Script>> scriptProvider) {
        return new Pair<>(getCommand(newModel, scriptProvider), getCommand(existing, scriptProvider));
    }

    private Optional<String> getCommand(ScriptsModel model, Function<ScriptTaskModel, Optional<? extends Script>> scriptProvider) {
        // Empty when there is no backup task or the slot is empty; map also turns a null command
        // into empty, so validate skips that slot.
        return model.getBackup()
                .flatMap(scriptProvider::apply)
                .map(Script::getCommand);
    }

    private boolean isValidCommand(String newCommand, Optional<String> oldCommand) {
        if (oldCommand.isPresent() && oldCommand.get().equals(newCommand)) {
            return true;
        }
        return isChildPath(newCommand);
    }

    private boolean isChildPath(String script) {
        // Both paths are made absolute and normalized before the prefix test; with scripts dir
        // /cfg/scripts, /cfg/scripts/../x.sh becomes /cfg/x.sh and fails, and startsWith compares
        // whole elements, so /cfg/scripts2/a.sh fails too.
        Path scriptDir = this.scriptModelIO.getScriptsDirectory().toAbsolutePath().normalize();
        Path child = Paths.get(script).toAbsolutePath().normalize();

        return child.startsWith(scriptDir);
    }

    @Override
    public void setTransferModel(ScriptsModel model) throws IOException {
        // Stores the model as given; validateModel is a separate step.
        scriptModelIO.setModel(model);
    }

    /**
     * Checked exception with no message, thrown by validateModel.
     */
    public static class InvalidScriptlocationException extends Exception {
    }
    //endregion
}
