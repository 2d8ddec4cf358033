/*
 * Runs the command and module listing queries through a SystemInfoProvider and turns the returned
 * JSON into lists of lower-cased names, which WinSystemInfoCalls uses to decide what it can run. A
 * non-zero exit, an empty result or unparsable JSON each yield an empty list, so callers get no
 * exception.
 */
package com.jalvelio.service.system.utils;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.system.SystemInfoProvider;
import com.jalvelio.service.system.SystemInfoProviderService;
import com.jalvelio.service.system.SystemInfoType;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinSystemInfoUtils
{
	private static final Logger LOGGER = LoggerFactory.getLogger(WinSystemInfoUtils.class);

	public static List<String> getAvailableCommands(
		final SystemInfoProvider systemInfoProvider,
		final StringResource strRes,
		final ObjectMapper objectMapper)
	{
		return getStrings(systemInfoProvider,
			WinSystemInfoCalls.getCommands(),
			SystemInfoType.AVAILABLE_COMMANDS,
			strRes,
			objectMapper);
	}

	public static List<String> getAvailableModules(
		final SystemInfoProvider systemInfoProvider,
		final StringResource strRes,
		final ObjectMapper objectMapper)
	{
		return getStrings(systemInfoProvider,
			WinSystemInfoCalls.getModules(),
			SystemInfoType.AVAILABLE_MODULES,
			strRes,
			objectMapper);
	}

	private static List<String> getStrings(
		final SystemInfoProvider systemInfoProvider,
		final String modules,
		final SystemInfoType systemInfoType,
		final StringResource strRes,
		final ObjectMapper objectMapper)
	{
		List<String> output;
		try
		{
			output = systemInfoProvider.getInfo(modules, systemInfoType)
				.map(bytes ->
				{
					try
					{
						return objectMapper.readValue(bytes, Entry[].class);
					}
					catch (final IOException ex)
					{
						LOGGER.error(strRes.format("json.failed.map.0", systemInfoType.getFileName()), ex);
					}

					// Returning null makes Optional.map produce an empty Optional, so a mapping
					// failure ends in the empty list.
					return null;
				})
				.map(WinSystemInfoUtils::formatEntryOutput)
				.orElse(Collections.emptyList());
		}
		catch (final SystemInfoProviderService.CommandException ex)
		{
			// A failed run returns an empty list too, for modules as well as commands.
			LOGGER.error(strRes.getString("system.info.available.commands.failed"), ex);
			output = Collections.emptyList();
		}
		return output;
	}

	private static List<String> formatEntryOutput(final Entry[] entry)
	{
		// Names are lower-cased here, the form WinSystemInfoCalls looks up.
		return Arrays.stream(entry)
			.map(Entry::getName)
			.map(String::toLowerCase)
			.collect(Collectors.toList());
	}

	/**
	 * Each JSON object must carry a Name property; an object without one makes readValue throw,
	 * and the whole list comes back empty.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	private static class Entry
	{

		private final String name;

		private Entry(@JsonProperty(value = "Name", required = true) final String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}

}
