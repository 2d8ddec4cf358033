/*
 * Owns a temp directory under the application storage path where system information output files
 * are written, and hands out providers that use it. getSystemInfoProvider creates the directory
 * and builds a SystemInfoProviderService around the caller's cancellation token and telemetry
 * session. close deletes the files there, so it belongs after every provider it handed out is
 * done.
 */
package com.jalvelio.service.system;

import com.jalvelio.common.ApplicationStoragePath;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.shell.ShellFactory;
import com.jalvelio.service.script.Powershell;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.BackupSystemInfoTimeoutSetting;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfoService implements AutoCloseable
{
	private static final String TEMP_DIR = "temp";

	private static final Logger LOGGER = LoggerFactory.getLogger(SystemInfoService.class);

	private final FileService fileService;
	private final StringResource strRes;
	private final Powershell powershell;
	private final ShellFactory shellFactory;
	private final Path tempLocation;
	private final BackupSystemInfoTimeoutSetting backupSystemInfoTimeoutSetting;
	private final SettingStore settingStore;

	SystemInfoService(
		final ApplicationStoragePath applicationStoragePath,
		final FileService fileService,
		final StringResource strRes,
		final Powershell powershell,
		final ShellFactory shellFactory,
		final BackupSystemInfoTimeoutSetting backupSystemInfoTimeoutSetting,
		final SettingStore settingStore)
	{
		this.fileService = fileService;
		this.strRes = strRes;
		this.powershell = powershell;
		this.shellFactory = shellFactory;
		// Resolved once to an absolute path, so every provider from this instance writes to the
		// same directory.
		this.tempLocation = applicationStoragePath.getPath().resolve(TEMP_DIR).toAbsolutePath();
		this.backupSystemInfoTimeoutSetting = backupSystemInfoTimeoutSetting;
		this.settingStore = settingStore;
	}

	public SystemInfoProvider getSystemInfoProvider(final CancellationToken cancellationToken, final TelemetrySession telemetrySession)
	{
		try
		{
			this.fileService.createDirectories(this.tempLocation, new FileAttribute[0]);
		}
		catch (final IOException ex)
		{
			LOGGER.error("system.info.prepare.error", ex);
			// If the directory cannot be created, the caller gets the DISABLED provider instead of
			// an exception.
			return SystemInfoProvider.DISABLED;
		}

		// The setting is read on each call and taken as milliseconds, so a changed timeout applies
		// to providers created afterwards.
		final Duration timeoutDuration = Duration.ofMillis(this.backupSystemInfoTimeoutSetting.getValue(this.settingStore));
		return new SystemInfoProviderService(
			this.shellFactory,
			this.strRes,
			this.powershell,
			cancellationToken,
			this.fileService,
			this.tempLocation,
			timeoutDuration,
			telemetrySession);
	}

	@Override
	public void close()
	{
		// Passes CancellationToken.DISABLED because close has no caller token to use.
		this.fileService.deleteFiles(this.tempLocation, this.strRes, CancellationToken.DISABLED);
	}
}
