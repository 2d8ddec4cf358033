/*
 * Each constant pairs a task name, which SystemInfoProviderService uses as the telemetry event
 * name and in its error log, with the name of the output file it writes in the temp directory; the
 * file holds format-list text converted to JSON only when read.
 */
package com.jalvelio.service.system;

public enum SystemInfoType
{
	INDEX_INFO("Index info", "indexDiskInfo.json"),
	DISK_INFO("Disk info", "DiskInfo.json"),
	OS_INFO("OS info", "OsInfo.json"),
	INSTALLED_SOFTWARE("Installed software", "InstalledSoftware.json"),
	ENABLED_FEATURES("Enabled features", "EnabledFeatures.json"),
	HOT_FIXES("Hot-fixes installed", "HotFixes.json"),
	SYSTEM_UPDATES("Updates installed", "SystemUpdates.json"),
	AVAILABLE_COMMANDS("Available commands", "AvailableCommands.json"),
	AVAILABLE_MODULES("Available modules", "AvailableModules.json");

	private final String taskName;
	private final String fileName;

	SystemInfoType(final String taskName, final String fileName)
	{
		this.taskName = taskName;
		this.fileName = fileName;
	}

	public String getTaskName()
	{
		return taskName;
	}

	public String getFileName()
	{
		return fileName;
	}
}
