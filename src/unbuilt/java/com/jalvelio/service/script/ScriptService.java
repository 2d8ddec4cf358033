/*
 * Hooks user-configured backup scripts into a backup run at two points. As a DumpService, Impl
 * reads the transfer model, records it as metadata and runs the pre script, then returns a
 * ScriptDump that carries the ScriptLogicModel and the token onward. As a
 * VolumeSnapshotDecoratorService, ForWindows and ForNix turn the model's backup task into
 * Runnables through ExecCreator and wrap the snapshot set with SnapshotSetServiceDecorator, in its
 * VSS or plain variant. Both paths read the model through ScriptFeatureService and get executors
 * from ScriptExecutorService, bound to the caller's IssueHandler.
 */
package com.jalvelio.service.script;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.scripts.ScriptTaskModel;
import com.jalvelio.dto.scripts.ScriptsModel;
import com.jalvelio.dto.scripts.SimpleScriptModel;
import com.jalvelio.dump.Dump;
import com.jalvelio.dump.DumpService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.volsnap.VolumeSnapshotDecoratorService;
import com.jalvelio.vss.VssBackupSet;
import com.google.common.util.concurrent.Runnables;
import com.talrotro.telemetry.TelemetrySession;
import com.talrotro.volsnap.snapshot.BackupSnapshotSet;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;

/**
 * Tries to execute a backup script for the upcoming backup.
 */
class ScriptService {

    /**
     * Shared base that holds the collaborators for both platform subclasses; ExecCreator also logs
     * through its LOGGER, which is keyed to ScriptService.
     */
    private static class Impl implements DumpService {

        private static final Logger LOGGER = LoggerFactory.getLogger(ScriptService.class);
        private final ScriptExecutorService scriptExecutorService;
        private final ScriptFeatureService scriptFeatureService;
        private final StringResource stringResource;
        private final TreePathFactory treePathFactory;
        /**
         * Location of the scripts model file; only its string form is used, as the tree path of
         * the metadata entry.
         */
        private final Path scriptModelPath;

        Impl(ScriptExecutorService scriptExecutorService, ScriptFeatureService scriptFeatureService, StringResource stringResource, TreePathFactory treePathFactory, Path scriptModelPath) {
            this.scriptExecutorService = scriptExecutorService;
            this.scriptFeatureService = scriptFeatureService;
            this.stringResource = stringResource;
            this.treePathFactory = treePathFactory;
            this.scriptModelPath = scriptModelPath;
        }

        public boolean isSupported() {
            return scriptFeatureService.isSupported();
        }

        @Override
        public boolean isEnabled(SettingStore store) {
            return scriptFeatureService.isEnabled(store);
        }

        public boolean isReady(StringResource strRes, SettingStore store, IssueHandler issueHandler) {
            // Readiness is unconditional; support and enablement are answered by
            // ScriptFeatureService instead.
            return true;
        }

        public Dump dump(StringResource strRes, SettingStore store, StorageSystem storageSystem, CancellationToken cancellationToken,
                         TelemetrySession telemetrySession, IssueHandler issueHandler, Set<MetaDataItem> metaDataItemSet, BackupDate currentBackupDate,
                         Optional<BackupInfo> lastBackupInfo, Map<String, String> paramsMap, FileRedirectTracker fileRedirectTracker) {
            ScriptsModel transferModel = scriptFeatureService.getTransferModel();
            // One executor is created per dump, for this IssueHandler.
            ScriptLogicModel scriptLogicModel = snapModel(issueHandler, transferModel);
            // Metadata is best-effort: if serialization fails, only this entry is dropped and the
            // dump still goes ahead.
            metaData(transferModel).ifPresent(metaDataItemSet::add);

            // The pre script runs synchronously here, before the Dump is returned; the same model
            // and token are then handed to ScriptDump.
            scriptLogicModel.runPre(cancellationToken);
            return new ScriptDump(scriptLogicModel, cancellationToken);
        }

        public String status(StringResource strRes) {
            return strRes.getString("script.running");
        }

        private Optional<MetaDataItem> metaData(ScriptsModel model) {
            String modelName = "ScriptsModel.json";
            try {
                // Stores the serialized transfer model under a tree path built from the model
                // file's path.
                return Optional.of(new MetaDataItem(treePathFactory.parse(scriptModelPath.toString()), scriptFeatureService.toBytes(model)));
            } catch (IOException ex) {
                LOGGER.error(stringResource.format("json.failed.read.0", modelName), ex);
                return Optional.empty();
            }

        }

        private ScriptLogicModel snapModel(IssueHandler issueHandler, ScriptsModel model) {
            return new ScriptLogicModel(model, stringResource, scriptExecutorService.createExecutor(issueHandler));
        }

    }

    /**
     * Spring's Order annotation gives this bean position 1 among ordered candidates.
     */
    @Order(1)
    static class ForWindows extends Impl implements VolumeSnapshotDecoratorService<VssBackupSet> {
        ForWindows(ScriptExecutorService scriptExecutorService, ScriptFeatureService scriptFeatureService, StringResource stringResource, TreePathFactory treePathFactory, Path scriptModelPath) {
            super(scriptExecutorService, scriptFeatureService, stringResource, treePathFactory, scriptModelPath);
        }

        @Override
        public VssBackupSet forSnapshotSet(IssueHandler issueHandler, CancellationToken cancellationToken, VssBackupSet backupSet) {
            // A fresh executor is created on each call and shared, through one ExecCreator, by
            // every hook built for this set.
            ScriptsModel transferModel = super.scriptFeatureService.getTransferModel();
            ScriptExecutor executor = super.scriptExecutorService.createExecutor(issueHandler);
            // When the model has no backup task, the set is returned undecorated and no hooks run.
            return transferModel.getBackup()
                    .map(m -> applyBackupScriptsTo(backupSet, new ExecCreator(super.stringResource, executor, cancellationToken), m))
                    .orElse(backupSet);
        }

        private static VssBackupSet applyBackupScriptsTo(VssBackupSet snapshotSet, ExecCreator execCreator, ScriptTaskModel model) {
            // Can be returned as a VssBackupSet because forVssSnapshotSet yields an
            // AbstractVssBackupSetDecorator.
            return SnapshotSetServiceDecorator.forVssSnapshotSet(snapshotSet, getScripts(execCreator, model, makeAfterSnapshotClose(execCreator, model)));
        }
    }

    @Order(1)
    static class ForNix extends Impl implements VolumeSnapshotDecoratorService<BackupSnapshotSet> {

        ForNix(ScriptExecutorService scriptExecutorService, ScriptFeatureService scriptFeatureService, StringResource stringResource, TreePathFactory treePathFactory, Path scriptModelPath) {
            super(scriptExecutorService, scriptFeatureService, stringResource, treePathFactory, scriptModelPath);
        }

        @Override
        public BackupSnapshotSet forSnapshotSet(IssueHandler issueHandler, CancellationToken cancellationToken, BackupSnapshotSet backupSet) {
            ScriptsModel transferModel = super.scriptFeatureService.getTransferModel();
            ScriptExecutor executor = super.scriptExecutorService.createExecutor(issueHandler);
            // Same fallback as the Windows path: without a backup task the original set is
            // returned.
            return transferModel.getBackup()
                    .map(m -> applyBackupScriptsTo(backupSet, new ExecCreator(super.stringResource, executor, cancellationToken), m))
                    .orElse(backupSet);

        }

        private static BackupSnapshotSet applyBackupScriptsTo(BackupSnapshotSet snapshotSet, ExecCreator execCreator, ScriptTaskModel model) {
            return SnapshotSetServiceDecorator.forNonVssSnapshotSet(snapshotSet, getScripts(execCreator, model, makeAfterSnapshotClose(execCreator, model)));
        }
    }

    /**
     * One Runnable is built here and passed to getScripts as both the done and the abort hook, so
     * both ways a snapshot can end share this single runOnce wrapper; an absent or disabled model
     * becomes a no-op.
     */
    private static Runnable makeAfterSnapshotClose(ExecCreator execCreator, ScriptTaskModel model) {
        return com.jalvelio.common.Runnables.runOnce(model.getAfterSnapshotClose()
                .map(execCreator::createScriptExecutor)
                .orElse(Runnables.doNothing()));
    }

    /**
     * Maps the before-start and after-start hooks from the model, each a no-op when absent; pre
     * and post entries are not read here.
     */
    private static SnapshotSetServiceDecorator.Scripts getScripts(ExecCreator execCreator, ScriptTaskModel model, Runnable afterSnapshotClose) {
        Runnable doNothing = Runnables.doNothing();
        return SnapshotSetServiceDecorator.scripts()
                .beforeSnapshotStart(model.getBeforeSnapshotStart().map(execCreator::createScriptExecutor).orElse(doNothing))
                .afterSnapshotStart(model.getAfterSnapshotStart().map(execCreator::createScriptExecutor).orElse(doNothing))
                .afterSnapshotDone(afterSnapshotClose)
                .afterSnapshotAbort(afterSnapshotClose);
    }

    /**
     * Binds a string resource, an executor and a cancellation token, so model entries can be
     * turned into Runnables through a single-argument method reference.
     */
    private static class ExecCreator {
        private final StringResource stringResource;
        private final ScriptExecutor scriptExecutor;
        private final CancellationToken cancellationToken;

        ExecCreator(StringResource stringResource, ScriptExecutor scriptExecutor, CancellationToken cancellationToken) {
            this.stringResource = stringResource;
            this.scriptExecutor = scriptExecutor;
            this.cancellationToken = cancellationToken;
        }

        private Runnable createScriptExecutor(SimpleScriptModel model) {
            // A disabled entry yields a no-op without its command being read; that command may be
            // null after ScriptModelIO disables an entry.
            if (!model.isEnabled()) {
                return Runnables.doNothing();
            }
            return () -> {
                Impl.LOGGER.info(stringResource.format("script.backup.start"));
                // The command runs with the token captured at construction, not with one supplied
                // when the hook fires.
                ScriptExecutor.ExecResult result = scriptExecutor.runScript(model.getCommand(), cancellationToken);
                if (result.isSuccess()) {
                    Impl.LOGGER.info(stringResource.format("script.backup.end"));
                } else {
                    // A failed result is only logged at info level and nothing is thrown for it,
                    // so the snapshot lifecycle carries on.
                    Impl.LOGGER.info(stringResource.format("script.backup.continuing"));
                }
            };
        }

    }
}
