/*
 * Builds PowerShell command strings for collecting system information, each gated on whether the
 * needed cmdlet or module appears in lists of available names. getCommands and getModules give the
 * queries whose results, lower-cased by WinSystemInfoUtils, become those lists; the gated methods
 * return an empty Optional when their prerequisite is absent. installedApplications and updates
 * prepend a PowerShell function loaded from resources and throw IllegalStateException if it cannot
 * be loaded.
 */
package com.jalvelio.service.system.utils;

import com.jalvelio.common.Resources;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinSystemInfoCalls
{
	public static final Logger LOGGER = LoggerFactory.getLogger(WinSystemInfoCalls.class);

	/**
	 * Together with getModules, its output feeds the availability lists the other methods check.
	 */
	public static String getCommands()
	{
		return "get-command -Verb Get | select name";
	}

	public static String getModules()
	{
		return "get-module -ListAvailable | select name";
	}

	public static Optional<String> installedApplications(final List<String> availableCommands)
	{
		try
		{
			final String command = "Get-ItemProperty";
			// The lists hold lower-cased names, so the cmdlet name is lower-cased before the
			// lookup; a list with original casing would never match.
			if (availableCommands.contains(command.toLowerCase()))
			{
				final String function = Resources.loadResourceAsString(new WinSystemInfoCalls(), "installedSoftwareFunction.ps1");
				// Get-InstalledSoftware is called after the loaded script text, which has to
				// define it.
				return Optional.of(MessageFormat.format("{0} \n Get-InstalledSoftware", function));
			}
			LOGGER.debug(MessageFormat.format("{0} not supported", command));
			return Optional.empty();
		}
		catch (final IOException ex)
		{
			LOGGER.debug(MessageFormat.format("Unable to load {0} from resources", "installedSoftwareFunction.ps1"), ex);
			throw new IllegalStateException(ex);
		}
	}


	public static Optional<String> osInfo(final List<String> availableCommands)
	{
		final String command = "Get-WmiObject";
		if (availableCommands.contains(command.toLowerCase()))
		{
			return Optional.of(MessageFormat.format("{0} Win32_OperatingSystem | select *", command));
		}
		LOGGER.debug(MessageFormat.format("{0} not supported", command));
		return Optional.empty();
	}

	public static Optional<String> enabledFeatures(final List<String> availableCommands, final List<String> availableModules)
	{
		final String serverModule = "ServerManager";
		final String commandDesktop = "Get-WindowsOptionalFeature";

		// The ServerManager route is tried first; Get-WindowsOptionalFeature is used only when
		// that module is absent.
		if (availableModules.contains(serverModule.toLowerCase()))
		{
			// The where block is passed as an argument because braces in the pattern itself would
			// be parsed as MessageFormat placeholders.
			return Optional.of(MessageFormat.format("Import-module {0} ; Get-WindowsFeature | where {1}", serverModule, "{$_.Installed -eq $True}"));
		}
		else if (availableCommands.contains(commandDesktop.toLowerCase()))
		{
			return Optional.of(MessageFormat.format("{0} -Online | where state -eq enabled", commandDesktop));
		}
		LOGGER.debug(MessageFormat.format("{0},{1} not supported", serverModule, commandDesktop));
		return Optional.empty();
	}

	public static Optional<String> hotFixes(final List<String> availableCommands)
	{
		final String command = "Get-HotFix";
		if (availableCommands.contains(command.toLowerCase()))
		{
			return Optional.of(MessageFormat.format("{0} | select Description,HotFixID,InstalledBy,InstalledOn", command));
		}
		LOGGER.debug(MessageFormat.format("{0} not supported", command));
		return Optional.empty();
	}

	public static Optional<String> diskInfo(final List<String> availableCommands)
	{
		final String command = "Get-WmiObject";
		final String diskCommand = "Win32_Volume";
		if (availableCommands.contains(command.toLowerCase()))
		{
			return Optional.of(MessageFormat.format("{0} {1} | select Name,Label,DriveLetter,Capacity,FreeSpace,FileSystem,BootVolume,SystemVolume,DriveType",
				command, diskCommand));
		}
		LOGGER.debug(MessageFormat.format("{0} not supported", command));
		return Optional.empty();
	}

	/**
	 * Unlike the other calls, this one does no availability check and always returns a command
	 * when the resource loads.
	 */
	public static String updates()
	{
		try
		{
			final String functions = Resources.loadResourceAsString(new WinSystemInfoCalls(), "updatesFunction.ps1");
			return functions + "\nGet-WuaHistory";
		}
		catch (final IOException ex)
		{
			LOGGER.debug(MessageFormat.format("Unable to load {0} from resources", "updatesFunction.ps1"), ex);
			throw new IllegalStateException(ex);
		}
	}
}
