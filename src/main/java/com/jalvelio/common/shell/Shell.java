/*
 * Starts external commands through ProcessBuilder with stderr merged into stdout and stdin closed,
 * and can stream each output line to the log on a daemon thread. shellProcess builds on exec by
 * polling the process every 100 ms and killing it when the cancellation token fires or the timer
 * expires, reporting an Issue before throwing. close gives the latest logging thread up to one
 * second to finish. Every command line written to the log or an error message goes through
 * maskFields, so arguments starting with a configured mask prefix have the rest hidden.
 */
package com.jalvelio.common.shell;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.CancelledException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeExpiredException;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.common.thread.ThreadControl;
import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Shell implements AutoCloseable {

  private static final Logger LOGGER = LoggerFactory.getLogger(Shell.class);
  private static final String TASK_NAME = "shell command";

  private final StringResource strRes;
  private final Function<String[], ProcessBuilder> processBuilderFactory;
  private final String logPrefix;
  /**
   * When null, ProcessBuilder runs the command in the Java process's current working directory.
   */
  private final File execDir;
  private final IssueHandler issueHandler;
  /**
   * Each entry is inserted into a regular expression without quoting, so it is matched as a
   * pattern prefix, not as literal text.
   */
  private final Set<String> maskProperties;
  /**
   * Only the logging thread of the most recent exec with logging on is kept; each such call
   * overwrites it, so close waits on that one alone.
   */
  private final AtomicReference<Thread> loggingThreadReference = new AtomicReference<>();
  private final ThreadControl threadControl;

  public Shell(
      StringResource strRes,
      ThreadControl threadControl,
      String logPrefix,
      Set<String> maskProperties) {
    // The public form runs in the JVM's working directory and drops issues through
    // IssueHandler.empty().
    this(strRes, threadControl, ProcessBuilder::new, logPrefix, null, IssueHandler.empty(),
        maskProperties);
  }

  /**
   * Creates a new Shell with explicit working directory and issue handler.
   */
  Shell(
      StringResource strRes,
      ThreadControl threadControl,
      String logPrefix,
      File execDir,
      IssueHandler issueHandler,
      Set<String> maskProperties) {
    this(strRes, threadControl, ProcessBuilder::new, logPrefix, execDir, issueHandler,
        maskProperties);
  }

  private Shell(
      StringResource strRes,
      ThreadControl threadControl,
      Function<String[], ProcessBuilder> processBuilderFactory,
      String logPrefix,
      File execDir,
      IssueHandler issueHandler,
      Set<String> maskProperties) {
    this.strRes = strRes;
    this.processBuilderFactory = processBuilderFactory;
    this.logPrefix = logPrefix;
    this.execDir = execDir;
    this.issueHandler = issueHandler;
    this.maskProperties = maskProperties;
    this.threadControl = threadControl;
  }

  /**
   * Executes the given command with stdin closed and output optionally logged.
   *
   * @param logOutput If the output of the command should be logged
   * @param command   The command with arguments as an array
   * @return The started process
   * @throws ShellProcessInvocationException If the process fails to start
   */
  public Process exec(boolean logOutput, String... command) throws ShellProcessInvocationException {
    LOGGER.debug(maskFields(command));

    Process process;
    try {
      // Merging stderr into stdout means one reader sees all output, whether the logging thread or
      // a caller draining getInputStream.
      process =
          processBuilderFactory.apply(command).directory(execDir).redirectErrorStream(true).start();
    } catch (IOException ex) {
      // The message carries the masked command line, so hidden argument values never reach the
      // exception text.
      Issue error = Issue.error("shell.command.failed.to.run.0", maskFields(command));
      throw new ShellProcessInvocationException(error.format(strRes), ex);
    }

    try {
      // the command never gets any input on stdin
      process.getOutputStream().close();
    } catch (IOException ex) {
      LOGGER.debug("Failed to close child process stdin", ex);
    }

    // With logging off, the caller owns the process output and must read it itself.
    if (logOutput) {
      logOutput(process);
    }

    return process;
  }

  /**
   * Executes the given command with stdin closed and output logging.
   *
   * @param command The command with arguments as an array
   * @return The started process
   * @throws ShellProcessInvocationException If the process fails to start
   */
  public Process exec(String... command) throws ShellProcessInvocationException {
    return exec(true, command);
  }

  private void logOutput(final Process process) {
    // A daemon thread, so a child that never closes its output cannot keep the JVM alive.
    Thread thread =
        ThreadControl.INSTANCE.newDaemonThread(new ProcessLogger(process), "process-logger");
    loggingThreadReference.set(thread);
    thread.start();
  }

  @Override
  public void close() {
    Thread loggingThread = loggingThreadReference.get();
    if (loggingThread != null) {
      try {
        // The one-second join lets the logger flush remaining output lines before it is
        // interrupted; an interrupt of the closing thread is swallowed.
        loggingThread.join(1000);
        loggingThread.interrupt();
      } catch (InterruptedException e) {
        // ignore
      }
    }
  }

  String maskFields(String... cmdLine) {
    // The program name at index 0 is never masked; an empty array throws
    // ArrayIndexOutOfBoundsException here.
    StringBuilder buf = new StringBuilder(cmdLine[0]);
    for (int i = 1; i < cmdLine.length; i++) {
      buf.append(" ").append(maskField(cmdLine[i]));
    }

    return buf.toString();
  }

  private String maskField(String property) {
    String maskedProperty = property;
    for (String mask : maskProperties) {
      // Example: mask "--token=" turns "--token=abc123" into "--token=********", while "--tokens"
      // is left unchanged; masks apply in turn to the already masked result.
      maskedProperty = maskedProperty.replaceFirst("^" + mask + ".*", mask + "********");
    }
    return maskedProperty;
  }

  public Integer shellProcess(String[] commands, CancellationToken cancellationToken,
      Supplier<Issue> cancellationSupplier)
      throws ShellProcessInvocationException, InterruptedException {
    return shellProcess(commands, cancellationToken, cancellationSupplier, TimeoutTimer.DISABLED);
  }

  public Integer shellProcess(String[] commands, CancellationToken cancellationToken,
      Supplier<Issue> cancellationSupplier, TimeoutTimer timeoutTimer)
      throws ShellProcessInvocationException, InterruptedException, TimeExpiredException {
    // Rejects an empty array with IllegalArgumentException before exec, which would otherwise fail
    // indexing it in maskFields.
    Preconditions.checkArgument(commands.length > 0, "Expected commands length greater than zero");
    // This overload always logs the command's output.
    Process process = exec(commands);
    while (process.isAlive()) {
      // Sampled once per pass so the same value picks the error branch below.
      boolean timeoutExpired = timeoutTimer.expired();
      if (cancellationToken.isCancelled() || timeoutExpired) {
        // A polite destroy is tried first; from then on destroyForcibly is repeated every 100 ms
        // until the process is gone.
        process.destroy();
        while (process.isAlive()) {
          threadControl.sleep(100);
          process.destroyForcibly();
        }
        // When both timeout and cancellation hold, the timeout error wins.
        if (timeoutExpired) {
          issueHandler.handle(Issue.error("timeout.expired.during.0", TASK_NAME));
          throw new TimeExpiredException(strRes, TASK_NAME);
        } else {
          Issue error = cancellationSupplier.get();
          issueHandler.handle(error);
          LOGGER.error(error.format(strRes));
          throw new CancelledException();
        }
      }
      threadControl.sleep(100);
    }
    // Reached only once the process has exited, so exitValue does not throw.
    return process.exitValue();
  }

  /**
   * Reads the merged output line by line until end of stream, logging each line behind logPrefix;
   * ISO-8859-1 maps every byte to one character, so no input fails to decode.
   */
  private class ProcessLogger implements Runnable {

    private final Process process;

    ProcessLogger(Process process) {
      this.process = process;
    }

    @Override
    public void run() {
      try (NamedThreadScope ignored = new NamedThreadScope("Process-Logging-Thread");
          BufferedReader reader =
              new BufferedReader(new InputStreamReader(process.getInputStream(),
                  StandardCharsets.ISO_8859_1))) {
        String line;
        while ((line = reader.readLine()) != null) {
          LOGGER.info(logPrefix + " " + line);
        }
      } catch (IOException e) {
        // A read failure ends logging and is reported as an issue rather than thrown, since
        // nothing waits on this thread.
        Issue error = Issue.error("shell.failed.to.read.output");
        issueHandler.handle(error);
        LOGGER.error(error.format(strRes), e);
      }
    }
  }
}
