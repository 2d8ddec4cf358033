/*
 * Runs a caller-supplied PowerShell command through a shell, has PowerShell write its
 * list-formatted output to a file in a temp directory, then reads the file back as a UTF-8 JSON
 * array of flat string objects. getInfo drives the run and passes the file name to getBytes, which
 * calls mapToJson. mapToJson splits the text into records, entryToJson builds one object per
 * record after fixWrapping rejoins wrapped lines, and fixEntries quotes each key and value. Each
 * getInfo call records one telemetry event with the exit code and the elapsed time.
 */
package com.jalvelio.service.system;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeExpiredException;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.shell.Shell;
import com.jalvelio.common.shell.ShellFactory;
import com.jalvelio.common.shell.ShellProcessInvocationException;
import com.jalvelio.service.script.Powershell;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.talrotro.telemetry.TelemetryOperations;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfoProviderService implements SystemInfoProvider
{
	private static final Logger LOGGER = LoggerFactory.getLogger(SystemInfoProviderService.class);
	private static final String EVENT_NAME = "Gathering system information";

	private final ShellFactory shellFactory;
	private final StringResource strRes;
	private final Powershell powershell;
	private final CancellationToken cancellationToken;
	private final FileService fileService;
	/**
	 * Directory that receives the output file and from which it is read back; this class never
	 * creates it, and SystemInfoService creates it before building a provider.
	 */
	private final Path tempLocation;
	private final Duration timeoutDuration;
	private final TelemetrySession telemetrySession;

	SystemInfoProviderService(
		final ShellFactory shellFactory,
		final StringResource strRes,
		final Powershell powershell,
		final CancellationToken cancellationToken,
		final FileService fileService,
		final Path tempLocation,
		final Duration timeoutDuration,
		final TelemetrySession telemetrySession)
	{
		this.shellFactory = shellFactory;
		this.strRes = strRes;
		this.powershell = powershell;
		this.cancellationToken = cancellationToken;
		this.fileService = fileService;
		this.tempLocation = tempLocation;
		this.timeoutDuration = timeoutDuration;
		this.telemetrySession = telemetrySession;
	}

	@Override
	public Optional<byte[]> getInfo(
		final String command,
		final SystemInfoType systemInfoType
	) throws CommandException
	{
		try (TelemetryOperations telemetry = telemetrySession.startOperation(EVENT_NAME))
		{
			// Stays -1 when the shell throws before returning a code, so the telemetry written in
			// finally shows -1 for those runs.
			Integer errorCode = -1;
			final Stopwatch stopwatch = Stopwatch.createStarted();
			try (Shell shell = shellFactory.createShell(strRes.getString("system.info.prefix")))
			{
				final String outputFile = systemInfoType.getFileName();
				// Writes the command's list-formatted output as UTF-8 to the quoted temp file path
				final String outputCommand = MessageFormat.format("{0} | format-list | out-file -width 4096 -encoding UTF8 " + "\\\"{1}\\\"",
					command,
					this.tempLocation.resolve(outputFile).toString()
				);
				errorCode = shell.shellProcess(this.powershell.getPowershellCommand(outputCommand), this.cancellationToken, () -> Issue.error("system.info.cancelled"), new TimeoutTimer(this.timeoutDuration));

				if (errorCode != 0)
				{
					// CommandException is not caught below, so a non-zero exit reaches the caller,
					// while finally still records the event.
					throw new CommandException();
				}

				return getBytes(outputFile);
			}
			catch (final ShellProcessInvocationException | InterruptedException | TimeExpiredException ex)
			{
				// Invocation failures, interruption and timeout are logged and turned into an
				// empty result rather than thrown.
				LOGGER.error(this.strRes.format("system.info.error.0.1", systemInfoType.getTaskName(), ex.getMessage()), ex);
				return Optional.empty();
			}
			finally
			{
				// Runs on the success, empty-result and exception paths alike, so each call tracks
				// exactly one event under the type's task name.
				final Map<String, String> properties = Maps.newHashMap();
				properties.put("result code", errorCode.toString());

				final Map<String, Double> metrics = Maps.newHashMap();
				metrics.put("duration (ms)", (double) stopwatch.elapsed(TimeUnit.MILLISECONDS));

				telemetry.trackEvent(systemInfoType.getTaskName(), properties, metrics);
			}
		}
	}

	private Optional<byte[]> getBytes(final String outputFile)
	{
		try
		{
			if (!this.fileService.exists(this.tempLocation.resolve(outputFile)))
			{
				LOGGER.debug("json not found");
				return Optional.empty();
			}

			return Optional.of(mapToJson(this.tempLocation.resolve(outputFile)));
		}
		catch (final IOException ex)
		{
			final String message = MessageFormat.format(strRes.getString("json.failed.read.0"), outputFile);
			LOGGER.error(message, ex);
			return Optional.empty();
		}
	}

	private byte[] mapToJson(final Path path) throws IOException
	{
		// format-list separates records with a blank line, so each block between blank lines
		// becomes one object; blocks that are empty or hold only the U+FEFF byte order mark are
		// dropped.
		String formattedEntries = Arrays.stream(new String(fileService.readAllBytes(path), StandardCharsets.UTF_8)
			.split("\r?\n\r?\n"))
			.filter(entry -> !Strings.isNullOrEmpty(entry) && !entry.equals("\uFEFF"))
			.map(this::entryToJson)
			.collect(Collectors.joining(","));
		return MessageFormat.format("[{0}]", formattedEntries).getBytes(StandardCharsets.UTF_8);
	}

	private String entryToJson(final String entry)
	{
		final String formattedEntry = Arrays.stream(fixWrapping(entry)
			.split("\r?\n"))
			.filter(s -> !Strings.isNullOrEmpty(s))
			.map(this::fixEntries)
			.collect(Collectors.joining(","));
		// Quoted braces are literal in MessageFormat, so the lines Name : a and Id : 7 become
		// {"Name":"a","Id":"7"}.
		return MessageFormat.format("'{'{0}'}'", formattedEntry);
	}

	private String fixWrapping(final String entry)
	{
		// A line containing a colon starts a new property line; any other line is trimmed and
		// appended with a space to the previous one, so Description : first and a following line
		// of   second become \nDescription : first second. The leading newline leaves an empty
		// first line, which entryToJson filters out.
		return Arrays.stream(entry.split("\r?\n"))
			.reduce(new StringBuilder(), (identity, s) ->
			{
				if (s.contains(":"))
				{
					return identity.append("\n").append(s);
				}
				return identity.append(" ").append(s.trim());
			}, (that, other) -> that)
			.toString();
	}

	private String fixEntries(final String s)
	{
		// Splitting at the first colon only keeps colons inside values, such as drive paths,
		// intact. Backslashes are doubled before quotes are escaped, otherwise the backslash added
		// for each quote would be doubled too; Path : C:\x becomes "Path":"C:\\x".
		return Arrays.stream(s.split(":", 2))
			.map(String::trim)
			.map(value -> value.replace("\\", "\\\\"))
			.map(value -> value.replace("\"", "\\\""))
			.map(value -> MessageFormat.format("\"{0}\"", value))
			.collect(Collectors.joining(":"));
	}

	/**
	 * Thrown by getInfo when the PowerShell process exits with a non-zero code.
	 */
	public static class CommandException extends Exception
	{
	}
}
