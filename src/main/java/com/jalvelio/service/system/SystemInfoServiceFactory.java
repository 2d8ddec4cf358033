/*
 * Spring service that keeps the dependencies a SystemInfoService needs and builds new instances on
 * demand; it adds only wiring and is registered only when WindowsCondition matches.
 */
package com.jalvelio.service.system;

import com.jalvelio.common.ApplicationStoragePath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.shell.ShellFactory;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.service.script.Powershell;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.BackupSystemInfoTimeoutSetting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(WindowsCondition.class)
public class SystemInfoServiceFactory
{
	private final ApplicationStoragePath applicationStoragePath;
	private final FileService fileService;
	private final StringResource strRes;
	private final Powershell powershell;
	private final ShellFactory shellFactory;
	private final BackupSystemInfoTimeoutSetting backupSystemInfoTimeoutSetting;
	private final SettingStore settingStore;

	/**
	 * All collaborators are injected once and shared by every service this factory creates.
	 */
	@Autowired
	public SystemInfoServiceFactory(
		final ApplicationStoragePath applicationStoragePath,
		final FileService fileService,
		final StringResource strRes,
		final Powershell powershell,
		final ShellFactory shellFactory,
		final BackupSystemInfoTimeoutSetting backupSystemInfoTimeoutSetting,
		final SettingStore settingStore)
	{
		this.applicationStoragePath = applicationStoragePath;
		this.fileService = fileService;
		this.strRes = strRes;
		this.powershell = powershell;
		this.shellFactory = shellFactory;
		this.backupSystemInfoTimeoutSetting = backupSystemInfoTimeoutSetting;
		this.settingStore = settingStore;
	}

	/**
	 * Returns a new SystemInfoService on each call; the caller owns it and closes it to delete its
	 * temp files.
	 */
	public SystemInfoService create()
	{
		return new SystemInfoService(
			applicationStoragePath,
			fileService,
			strRes,
			powershell,
			shellFactory,
			backupSystemInfoTimeoutSetting,
			settingStore);
	}
}
