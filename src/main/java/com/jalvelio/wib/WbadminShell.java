/*
 * Runs a wbadmin backup through a shell created at construction and polls it until it exits,
 * sending wbadmin stop job when the cancellation token fires. backup checks cancellation before
 * liveness on each pass and sleeps 200 ms between passes through ThreadControl. The result is true
 * only when the backup process exits with code 0; a failed start or an interrupted sleep gives
 * false. close releases the shell, so each instance should be closed once its backup has run.
 */
package com.jalvelio.wib;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.shell.Shell;
import com.jalvelio.common.shell.ShellFactory;
import com.jalvelio.common.shell.ShellProcessInvocationException;
import com.jalvelio.common.thread.ThreadControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WbadminShell implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(WbadminShell.class);
    private final StringResource strRes;
    private final Shell shell;
    private final ThreadControl threadControl;

    WbadminShell(
            final StringResource strRes,
            final ThreadControl threadControl,
            final ShellFactory shellFactory)
    {
        this.strRes = strRes;
        this.threadControl = threadControl;
        // The shell gets a log prefix taken from the string resource.
        this.shell = shellFactory.createShell(strRes.getString("wib.dump.log.prefix"));
    }

    public boolean backup(String[] commandLine, final CancellationToken cancellationToken) {

        // start backup

        Process shellProcess;
        // Set only once a stop request succeeds, so wbadmin stop job is sent once; a failed stop
        // leaves it false and is retried on the next pass while the token stays cancelled.
        boolean cancelling;
        try {
            shellProcess = this.startBackup(commandLine);
            cancelling = false;
        } catch (final ShellProcessInvocationException ex) {
            LOGGER.info(strRes.getString("wib.failed.to.start.backup"), ex);
            return false;
        }

        // poll until the process ends, asking wbadmin to stop once the user cancels
        while (true) {
            if (!cancelling && cancellationToken.isCancelled()) {
                cancelling = this.cancelBackup();
                if (cancelling) {
                    LOGGER.info(strRes.getString("wib.cancelling.backup"));
                }
            }

            // After a cancel the loop still waits for the backup process itself to exit and
            // reports its exit code.
            if (!shellProcess.isAlive()) {
                return shellProcess.exitValue() == 0;
            }

            try {
                this.threadControl.sleep(200);
            } catch (final InterruptedException ex) {
                // On interruption the loop calls threadControl.interrupt and gives up with false
                // without stopping the running process.
                threadControl.interrupt();
                return false;
            }
        }
    }

    private Process startBackup(String[] commandLine)
            throws ShellProcessInvocationException {
        LOGGER.info(strRes.getString("wib.starting.backup"));
        return shell.exec(commandLine);
    }

    /**
     * Runs wbadmin stop job -quiet and blocks, polling every 200 ms, until it exits; true only on
     * exit code 0, false if it cannot start or a sleep is interrupted.
     */
    private boolean cancelBackup() {
        Process shellProcess;

        try {
            shellProcess = shell.exec(new String[]{"wbadmin", "stop", "job", "-quiet"});
        } catch (final ShellProcessInvocationException ex) {
            LOGGER.info(strRes.getString("wib.failed.to.cancel.backup"), ex);
            return false;
        }

        while (shellProcess.isAlive()) {
            try {
                this.threadControl.sleep(200);
            } catch (final InterruptedException ex) {
                threadControl.interrupt();
                return false;
            }
        }

        return shellProcess.exitValue() == 0;
    }

    @Override
    public void close() {
        shell.close();
    }
}
