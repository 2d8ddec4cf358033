/*
 * Runs user scripts through a shell that starts in the script's own directory and reports problems
 * to an IssueHandler. createExecutor returns an Executor bound to one handler. Its runScript
 * checks the path and builds the command line, sending .ps1 files through PowerShell on Windows.
 * It then runs the command and turns the exit code, a shell failure or an interrupt into an
 * ExecResult or a cancellation.
 */
package com.jalvelio.service.script;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.CancelledException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.shell.Shell;
import com.jalvelio.common.shell.ShellFactory;
import com.jalvelio.common.shell.ShellProcessInvocationException;
import com.google.common.base.Strings;
import com.sun.jna.Platform;

import java.io.File;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ScriptExecutorService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptExecutorService.class);

    private final StringResource strRes;
    private final ShellFactory shellFactory;
    private final Powershell powershell;

    @Autowired
    public ScriptExecutorService(StringResource strRes, ShellFactory shellFactory, Powershell powershell) {
        this.strRes = strRes;
        this.shellFactory = shellFactory;
        this.powershell = powershell;
    }

    public ScriptExecutor createExecutor(IssueHandler issueHandler) {
        return new Executor(issueHandler);
    }

    private class Executor implements ScriptExecutor {

        private final IssueHandler issueHandler;

        private Executor(IssueHandler issueHandler) {
            this.issueHandler = issueHandler;
        }

        @Override
        public ExecResult runScript(String command, CancellationToken cancellationToken) {
            File parentFile;
            // A null or empty command, or a bare file name with no parent directory such as
            // backup.sh, falls through to the invalid.script.path result below.
            if (!Strings.isNullOrEmpty(command) && ((parentFile = new File(command).getParentFile()) != null)) {
                // The shell works in the script's parent directory, and try-with-resources closes
                // it on every way out.
                try (Shell shell = shellFactory.createShell(strRes.getString("script.dump.log.prefix"),
                        parentFile, issueHandler, Collections.emptySet())) {
                    String[] commands = getCommands(command);
                    // The supplier builds the issue reported when cancellation stops the process;
                    // its argument is the last array element, which is the quoted path for
                    // PowerShell and the command itself otherwise.
                    Integer exitCode = shell.shellProcess(commands, cancellationToken, () -> Issue.error("script.cancelled", commands[commands.length - 1]));

                    if (exitCode == 0) {
                        return ExecResult.success(exitCode);
                    } else {
                        Issue error = Issue.error("shell.command.0.exited.with.exit.code.1", command, Integer.toString(exitCode));
                        issueHandler.handle(error);
                        LOGGER.error(error.format(strRes));
                        return ExecResult.failed(error);
                    }
                } catch (InterruptedException ex) {
                    Issue error = Issue.error("script.interrupted", command);
                    issueHandler.handle(error);
                    // An interrupt cancels the whole operation as a system cancellation and
                    // throws, instead of returning a failed result.
                    cancellationToken.cancel(CancellationSource.SYSTEM);
                    LOGGER.error(error.format(strRes));
                    throw new CancelledException();
                } catch (ShellProcessInvocationException ex) {
                    Issue error = Issue.error("shell.failed", command);
                    issueHandler.handle(error);
                    LOGGER.error(error.format(strRes), ex);
                    // A shell that could not run the process counts as a failed script, not a
                    // cancellation.
                    return ExecResult.failed(error);
                }
            }

            Issue error = Issue.error("invalid.script.path", command);
            issueHandler.handle(error);
            return ExecResult.failed(error);
        }

        private String[] getCommands(String command) {
            String[] commands;
            // Matches endings of any case, such as Run.PS1; on other platforms, or for other
            // endings, the command is passed as a single argument.
            if (Platform.isWindows() && command.toLowerCase().endsWith("ps1")) {
                commands = powershell.getPowershellScriptCommand(command);
            } else {
                commands = new String[]{command};
            }
            return commands;
        }

    }

}
