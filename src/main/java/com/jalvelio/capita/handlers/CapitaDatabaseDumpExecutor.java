/*
 * Runs an external Capita tool to back up one database to a file and reports whether that worked.
 * dump opens a shell with a module-specific log prefix and the password prefixes to mask, then
 * logs the tool version. exec builds the module's command line, and shellProcess polls the started
 * process until it ends or the cancellation token is set. Success needs exit code 0 and an
 * existing output file. Shell invocation errors and interruption are logged and yield false, while
 * cancellation surfaces as CancelledException.
 */
package com.jalvelio.capita.handlers;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.CancelledException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.shell.Shell;
import com.jalvelio.common.shell.ShellFactory;
import com.jalvelio.common.shell.ShellProcessInvocationException;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.dto.capita.CapitaModule;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes the Capita tools to dump a database into a file.
 */
public class CapitaDatabaseDumpExecutor {

  private static final Logger LOGGER = LoggerFactory.getLogger(CapitaDatabaseDumpExecutor.class);

  private final ShellFactory shellFactory;

  private final FileService fileService;

  private final ThreadControl threadControl;

  private final StringResource strRes;

  private final CapitaToolVersionExtractor capitaToolVersionExtractor;

  /**
   * The two spellings match the password arguments built in exec: uppercase for SIMS and FMS,
   * mixed case for DISCOVER. The set is handed to every shell that dump creates.
   */
  private final Set<String> maskProperties = ImmutableSet.of("/PASSWORD=", "/Password=");

  public CapitaDatabaseDumpExecutor(final ShellFactory shellFactory, final FileService fileService,
	  final ThreadControl threadControl, final StringResource strRes,
	  final CapitaToolVersionExtractor capitaToolVersionExtractor) {
	this.shellFactory = shellFactory;
	this.fileService = fileService;
	this.threadControl = threadControl;
	this.strRes = strRes;
	this.capitaToolVersionExtractor = capitaToolVersionExtractor;
  }

  public boolean dump(final CapitaModule capitaModule, CancellationToken cancellationToken,
	  final Path tool, final String username, final String password, final String server,
	  final String database, final String file) {
	try (Shell shell = shellFactory.createShell(
		MessageFormat.format(strRes.getString("capita.0.dump.log.prefix"), capitaModule.getLogMsg()),
		maskProperties)) {
	  printToolVersion(capitaModule, tool);
	  final int errorCode = exec(capitaModule, shell, tool, username, password, server, database, file,
		  cancellationToken);
	  // Exit code 0 alone is not accepted; the dump file must also exist, otherwise the method
	  // falls through to false.
	  if (errorCode == 0 && fileService.exists(Paths.get(file))) {
		return true;
	  }
	} catch (final ShellProcessInvocationException | InterruptedException e) {
	  LOGGER.error(e.getMessage());
	}
	return false;
  }

  private void printToolVersion(CapitaModule capitaModule, Path tool) {
	LOGGER.info(capitaToolVersionExtractor.extractVersion(tool).map(
		version -> strRes.format("capita.0.tool.1.version.2", capitaModule.getLogMsg(),
			tool.getFileName().toString(), version)).orElseGet(
		() -> strRes.format("capita.0.tool.1.version.unknown", capitaModule.getLogMsg(),
			tool.getFileName().toString())));
  }

  private int exec(final CapitaModule capitaModule, final Shell shell, final Path tool,
	  final String username, final String password, final String server, final String database,
	  final String file, CancellationToken cancellationToken)
	  throws ShellProcessInvocationException, InterruptedException {
	switch (capitaModule) {
	  case SIMS:
	  case FMS:
		return shellProcess(shell, capitaModule, cancellationToken, server, database, tool.toString(),
			"/USER=" + username,
			"/PASSWORD=" + password,
			"/SERVER=" + server,
			"/DATABASE=" + database,
			"/BACKUP",
			"/AUTO",
			"/PATH=" + file);
	  case DISCOVER:
		// DISCOVER wraps each value in double quotes, so a user named admin becomes
		// /Username="admin", whereas SIMS and FMS pass their values bare.
		return shellProcess(shell, capitaModule, cancellationToken, server, database, tool.toString(),
			"/Operation=Backup",
			"/Username=\"" + username + "\"",
			"/Password=\"" + password + "\"",
			"/Server=\"" + server + "\"",
			"/Database=\"" + database + "\"",
			"/BackupFilename=\"" + file + "\"");
	}
	// Reached for any module without a case above.
	throw new RuntimeException(MessageFormat.format(strRes.getString("capita.invalid.module.0"), capitaModule));
  }

  private int shellProcess(final Shell shell, final CapitaModule capitaModule,
	  CancellationToken cancellationToken, final String server, final String database,
	  final String... cmdLine)
	  throws ShellProcessInvocationException, InterruptedException {
	final Process process = shell.exec(cmdLine);

	// Cancellation is checked about every 100 ms. exitValue is read only once the process is no
	// longer alive, so it returns a code instead of throwing.
	while (process.isAlive()) {
	  if (cancellationToken.isCancelled()) {
		process.destroy();

		// wait until the destroyed process has actually terminated
		while (process.isAlive()) {
		  threadControl.sleep(100);
		}

		LOGGER.error(MessageFormat.format(strRes.getString("capita.0.database.1.cancel"),
			capitaModule.getLogMsg(), server + "," + database));
		// This exception is not caught in dump, so a cancelled dump reaches the caller as an
		// exception, not as false.
		throw new CancelledException();
	  }
	  threadControl.sleep(100);
	}
	return process.exitValue();
  }

}
