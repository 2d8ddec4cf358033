/*
 * Runs user-configured backup scripts around a snapshot. ForWindows wraps a VssBackupSet and
 * ForNix wraps a BackupSnapshotSet, attaching the backup task's before-start, after-start and
 * after-close scripts to SnapshotSetServiceDecorator hooks; when the transfer model has no backup
 * task, the set is returned unchanged. Both classes extend Impl, a DumpService that builds a
 * ScriptLogicModel from the same transfer model, records the model as a metadata item, runs its
 * pre step and returns a ScriptDump. ExecCreator turns each script model into a Runnable that
 * logs, runs the command with the shared cancellation token and logs the outcome, without throwing
 * on failure.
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

class ScriptService
{
	@Order(1)
	static class ForWindows extends Impl implements VolumeSnapshotDecoratorService<VssBackupSet>
	{
		ForWindows(ScriptExecutorService scriptExecutorService, ScriptFeatureService scriptFeatureService, StringResource stringResource, TreePathFactory treePathFactory, Path scriptModelPath)
		{
			super(scriptExecutorService, scriptFeatureService, stringResource, treePathFactory, scriptModelPath);
		}

		@Override
		public VssBackupSet forSnapshotSet(IssueHandler issueHandler,
										   CancellationToken cancellationToken,
										   VssBackupSet backupSet)
		{
			// The transfer model is read on each call, and a new executor is bound to this call's
			// issue handler.
			ScriptsModel transferModel = super.scriptFeatureService.getTransferModel();
			ScriptExecutor executor = super.scriptExecutorService.createExecutor(issueHandler);

			// One ExecCreator is built per call and shared by every hook of this snapshot set.
			return transferModel.getBackup()
					.map(m -> applyBackupScriptsTo(backupSet, new ExecCreator(super.stringResource, executor, cancellationToken), m))
					.orElse(backupSet);
		}

		private static VssBackupSet applyBackupScriptsTo(VssBackupSet snapshotSet, ExecCreator execCreator,
														 ScriptTaskModel model)
		{
			return SnapshotSetServiceDecorator.forVssSnapshotSet(
					snapshotSet,
					getScripts(
							execCreator,
							model,
							makeAfterSnapshotClose(execCreator, model)
					));
		}
	}

	@Order(1)
	static class ForNix extends Impl implements VolumeSnapshotDecoratorService<BackupSnapshotSet>
	{
		/**
		 * The constructor arguments match ForWindows; the two classes differ only in the
		 * snapshot-set type and the decorator factory method they use.
		 */
		ForNix(ScriptExecutorService scriptExecutorService, ScriptFeatureService scriptFeatureService, StringResource stringResource, TreePathFactory treePathFactory, Path scriptModelPath)
		{
			super(scriptExecutorService, scriptFeatureService, stringResource, treePathFactory, scriptModelPath);
		}

		@Override
		public BackupSnapshotSet forSnapshotSet(IssueHandler issueHandler,
										   CancellationToken cancellationToken,
										   BackupSnapshotSet backupSet)
		{
			ScriptsModel transferModel = super.scriptFeatureService.getTransferModel();
			ScriptExecutor executor = super.scriptExecutorService.createExecutor(issueHandler);

			return transferModel.getBackup()
					.map(m -> applyBackupScriptsTo(backupSet, new ExecCreator(super.stringResource, executor, cancellationToken), m))
					.orElse(backupSet);
		}

		private static BackupSnapshotSet applyBackupScriptsTo(BackupSnapshotSet snapshotSet, ExecCreator execCreator,
														 ScriptTaskModel model)
		{
			// The call shape matches the VSS variant but uses the non-VSS decorator, which accepts
			// a BackupSnapshotSet.
			return SnapshotSetServiceDecorator.forNonVssSnapshotSet(
					snapshotSet,
					getScripts(
							execCreator,
							model,
							makeAfterSnapshotClose(execCreator, model)
					));
		}
	}


	/**
	 * Builds the after-close action once so that the same wrapped Runnable can be installed for
	 * both the done and the abort hook.
	 */
	private static Runnable makeAfterSnapshotClose(ExecCreator execCreator, ScriptTaskModel model)
	{
		return com.jalvelio.common.Runnables.runOnce(
				model
						.getAfterSnapshotClose()
						.map(execCreator::createScriptExecutor)
						.orElse(Runnables.doNothing()));
	}

	/**
	 * Absent or disabled scripts become no-op Runnables, so every hook is always set.
	 * afterSnapshotDone and afterSnapshotAbort receive the same instance.
	 */
	private static SnapshotSetServiceDecorator.Scripts getScripts(ExecCreator execCreator, ScriptTaskModel model, Runnable afterSnapshotClose)
	{
		Runnable doNothing = Runnables.doNothing();
		return SnapshotSetServiceDecorator
				.scripts()
				.beforeSnapshotStart(
						model
								.getBeforeSnapshotStart()
								.map(execCreator::createScriptExecutor)
								.orElse(doNothing)
				)
				.afterSnapshotStart(
						model
								.getAfterSnapshotStart()
								.map(execCreator::createScriptExecutor)
								.orElse(doNothing)
				)
				.afterSnapshotDone(afterSnapshotClose)
				.afterSnapshotAbort(afterSnapshotClose);
	}

	private static class ExecCreator
	{
		private final StringResource stringResource;
		private final ScriptExecutor scriptExecutor;
		private final CancellationToken cancellationToken;

		ExecCreator(StringResource stringResource, ScriptExecutor scriptExecutor, CancellationToken cancellationToken)
		{
			this.stringResource = stringResource;
			this.scriptExecutor = scriptExecutor;
			this.cancellationToken = cancellationToken;
		}

		/**
		 * A disabled script yields a no-op. Otherwise the returned lambda captures the model and
		 * calls runScript again each time it is run.
		 */
		private Runnable createScriptExecutor(final SimpleScriptModel model)
		{
			if(! model.isEnabled())
				return Runnables.doNothing();

			return () -> {
				Impl.LOGGER.info(stringResource.format("script.backup.start"));
				ScriptExecutor.ExecResult result = scriptExecutor.runScript(model.getCommand(), cancellationToken);
				// A failed result is only logged with the "continuing" message; nothing is thrown,
				// so the snapshot hook returns normally.
				if(result.isSuccess())
				{
					Impl.LOGGER.info(stringResource.format("script.backup.end"));
				}
				else
				{
					Impl.LOGGER.info(stringResource.format("script.backup.continuing"));
				}
			};
		}
	}

	/*
		DumpService implementation shared by all platforms
	 */
	private static class Impl implements DumpService
	{
		/**
		 * The logger is named after the outer class and is also used by ExecCreator.
		 */
		private static final Logger LOGGER = LoggerFactory.getLogger(ScriptService.class);

		private final ScriptExecutorService scriptExecutorService;
		private final ScriptFeatureService scriptFeatureService;
		private final StringResource stringResource;
		private final TreePathFactory treePathFactory;
		private final Path scriptModelPath;

		Impl(ScriptExecutorService scriptExecutorService,
			 ScriptFeatureService scriptFeatureService,
			 StringResource stringResource,
			 TreePathFactory treePathFactory,
			 Path scriptModelPath)
		{
			this.scriptExecutorService = scriptExecutorService;
			this.scriptFeatureService = scriptFeatureService;
			this.stringResource = stringResource;
			this.treePathFactory = treePathFactory;
			this.scriptModelPath = scriptModelPath;
		}

		public boolean isSupported()
		{
			return scriptFeatureService.isSupported();
		}

		@Override
		public boolean isEnabled(SettingStore store)
		{
			return scriptFeatureService.isEnabled(store);
		}

		/**
		 * Always reports ready, whatever the settings or issue handler.
		 */
		public boolean isReady(StringResource strRes, SettingStore store, IssueHandler issueHandler)
		{
			return true;
		}

		/**
		 * Order matters: the logic model is built first, then the metadata item is added to the
		 * caller's set, then runPre runs before the ScriptDump is created with the same logic
		 * model and token. Each call creates a new executor for the given issue handler.
		 */
		public Dump dump(StringResource strRes, SettingStore store, StorageSystem storageSystem,
						 CancellationToken cancellationToken,
						 TelemetrySession telemetrySession, IssueHandler issueHandler, Set<MetaDataItem> metaDataItemSet,
						 BackupDate currentBackupDate,
						 Optional<BackupInfo> lastBackupInfo,
						 Map<String, String> paramsMap, FileRedirectTracker fileRedirectTracker)
		{
			ScriptsModel transferModel = scriptFeatureService.getTransferModel();

			ScriptLogicModel scriptLogicModel = snapModel(issueHandler, transferModel);

			metaData(transferModel).ifPresent(metaDataItemSet::add);

			scriptLogicModel.runPre(cancellationToken);

			return new ScriptDump(scriptLogicModel, cancellationToken);
		}

		public String status(StringResource strRes)
		{
			return strRes.getString("script.running");
		}

		/**
		 * The item is keyed by scriptModelPath parsed as a tree path, and its content is the
		 * serialised model. On IOException the error is logged and an empty Optional is returned,
		 * so dump continues without the item.
		 */
		private Optional<MetaDataItem> metaData(ScriptsModel model)
		{
			final String modelName = "ScriptsModel.json";

			try
			{
				return Optional.of(new MetaDataItem(treePathFactory.parse(scriptModelPath.toString()),
						scriptFeatureService.toBytes(model)));
			}
			catch (IOException e)
			{
				LOGGER.error(stringResource.format("json.failed.read.0", modelName), e);
				return Optional.empty();
			}
		}

		/**
		 * Every call creates a new ScriptExecutor for the supplied issue handler instead of
		 * reusing one.
		 */
		private ScriptLogicModel snapModel(IssueHandler issueHandler, ScriptsModel model)
		{
			return new ScriptLogicModel(model, stringResource, scriptExecutorService.createExecutor(issueHandler));
		}
	}
}
