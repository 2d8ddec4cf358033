package com.talrotro.archiving;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.CancelledException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.log.LogLineType;
import com.jalvelio.common.shell.Shell;
import com.jalvelio.common.shell.ShellFactory;
import com.jalvelio.common.shell.ShellProcessInvocationException;
import com.jalvelio.common.thread.ThreadControl;

import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to let us silently install MSIs.
 */
public class MsiexecTool {

    private static final Logger LOGGER = LoggerFactory.getLogger(MsiexecTool.class);
    /**
     * Windows Installer exit codes that count as success; the two reboot codes still mean the
     * product was installed.
     */
    private static final int ERROR_SUCCESS = 0;
    private static final int ERROR_SUCCESS_REBOOT_REQUIRED = 3010;
    private static final int ERROR_SUCCESS_REBOOT_INITIATED = 1641;

    private final StringResource strRes;
    private final ThreadControl threadControl;
    private final ShellFactory shellFactory;
    private MsiexecToolLogPath logLocation;

    MsiexecTool(StringResource strRes, ThreadControl threadControl, ShellFactory shellFactory, MsiexecToolLogPath logLocation) {
        this.strRes = strRes;
        this.threadControl = threadControl;
        this.shellFactory = shellFactory;
        this.logLocation = logLocation;
    }

    /**
     * Silently installs a MSI.
     * @param msiPath the path to the MSI
     * @return true iff the installation was successful
     * @throws CancelledException if the installation is cancelled via the token (after the process has been
     * destroyed and has exited) or the thread is interrupted.
     */
    public boolean install(Path msiPath, CancellationToken cancellationToken, LogLineType issueLogLineType) {
        String msi = msiPath.toAbsolutePath().toString();
        String logPath = logLocation.newPath();
        Process process;
        try {
            Shell shell = shellFactory.createShell(strRes.getString("msiexec.log.prefix"));
            // /norestart keeps the installer from rebooting the machine, and /l*v writes a verbose
            // log to a fresh path for each run.
            process = shell.exec("msiexec", "/norestart", "/quiet", "/i", msi, "/l*v", logPath);
            while (process.isAlive()) {
                if (cancellationToken.isCancelled()) {

                    // Waits for the process to really exit after destroy, so the caller never sees
                    // the installer still running once CancelledException is thrown.
                    process.destroy();
                    while (process.isAlive()) {
                        threadControl.sleep(100);
                    }

                    logIssue(issueLogLineType, strRes.format("msiexec.silent.installation.of.0.cancelled", msi), Optional.empty());
                    throw new CancelledException();
                }
                // Poll frequently so that a cancellation is noticed promptly.
                threadControl.sleep(100);
            }
        } catch (ShellProcessInvocationException ex) {

            logIssue(issueLogLineType, strRes.format("msiexec.silent.installation.of.0.failed.reason.1", msi, ex.getMessage()), Optional.of(ex));
            return false;

        } catch (InterruptedException ex) {

            // An interrupt is reported as cancellation, but the msiexec process is not destroyed
            // in this path.
            throw new CancelledException();

        }

        int exitCode = process.exitValue();
        switch (exitCode) {
            case ERROR_SUCCESS:
            case ERROR_SUCCESS_REBOOT_REQUIRED:
            case ERROR_SUCCESS_REBOOT_INITIATED:
                return true;

            default:
                logIssue(issueLogLineType, strRes.format("msiexec.silent.installation.of.0.failed.exit.code.1", msi, exitCode), Optional.empty());
                return false;
        }
    }

    /**
     * Logs the given message at the given log line type, optionally including details of an exception
     * @param issueLogLineType log line type
     * @param message the message to log
     * @param exOpt the exception that caused the issue, if any
     */
    private void logIssue(LogLineType issueLogLineType, String message, Optional<Exception> exOpt) {
        // Any type other than ERROR is logged as a warning.
        if (issueLogLineType.equals(LogLineType.ERROR)) {
            if (exOpt.isPresent()) {
                LOGGER.error(message, exOpt.get());
            } else {
                LOGGER.error(message);
            }
        } else {
            if (exOpt.isPresent()) {
                LOGGER.warn(message, exOpt.get());
            } else {
                LOGGER.warn(message);
            }
        }
    }
}
