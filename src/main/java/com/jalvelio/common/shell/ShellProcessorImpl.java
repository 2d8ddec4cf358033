/*
 * Runs each command through a fresh Shell with output logging off, draining the merged stdout and
 * stderr into memory on a daemon thread while waiting up to 60 seconds. A process still running at
 * that limit is forcibly killed. Every failure, including timeout, a nonzero exit in process, and
 * a read error from the drain, is wrapped in ShellProcessException. Output comes back as an
 * ISO-8859-1 reader over the buffered bytes, so it stays readable after the process is gone.
 */
package com.jalvelio.common.shell;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ShellProcessorImpl implements ShellProcessor {

  private static final Logger LOGGER = LoggerFactory.getLogger(ShellProcessorImpl.class);
  private final ShellFactory shellFactory;

  @Autowired
  public ShellProcessorImpl(ShellFactory shellFactory) {
    this.shellFactory = shellFactory;
  }

  @Override
  public BufferedReader process(String key, String... commands) throws ShellProcessException {
    try {
      Process process = shellFactory.createShell(key).exec(false, commands);
      // Draining starts before waitFor so the child can keep writing while this thread waits;
      // otherwise a full pipe could stall it until the timeout.
      FutureTask<byte[]> output = drainOutput(process.getInputStream());
      if (!process.waitFor(60000, TimeUnit.MILLISECONDS)) {
        process.destroyForcibly();
        throw new TimeoutException();
      }
      int exitCode = process.exitValue();
      if (exitCode != 0) {
        // Example: key "git" and output line "fatal: bad ref" log "git fatal: bad ref" at error
        // level before the exception is thrown.
        try (Stream<String> lines = getOutput(new ByteArrayInputStream(output.get())).lines()) {
          lines.forEach(line -> LOGGER.error(MessageFormat.format("{0} {1}", key, line)));
        }
        // The bare exception only signals failure; the output has already been logged above.
        throw new Exception();
      }
      process.getErrorStream().close();
      // output.get() blocks until the drain thread reaches end of stream, and a read error
      // surfaces here as ExecutionException.
      return getOutput(new ByteArrayInputStream(output.get()));
    } catch (Exception e) {
      throw new ShellProcessException(e);
    }
  }


  @Override
  public ProcessResult processAllowSpecialExitCodes(String key, String... commands)
      throws ShellProcessException {
    try {
      Process process = shellFactory.createShell(key).exec(false, commands);
      FutureTask<byte[]> output = drainOutput(process.getInputStream());
      if (!process.waitFor(60000, TimeUnit.MILLISECONDS)) {
        process.destroyForcibly();
        throw new TimeoutException();
      }
      process.getErrorStream().close();
      return new ProcessResult(process.exitValue(),
          getOutput(new ByteArrayInputStream(output.get())));
    } catch (Exception e) {
      throw new ShellProcessException(e);
    }
  }

  private BufferedReader getOutput(InputStream inputStream) {
    return new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
  }

  /**
   * Reads the stream to its end on a separate thread while the process runs.
   */
  private FutureTask<byte[]> drainOutput(InputStream inputStream) {
    // Reads 8 KB chunks until read returns -1, collecting the whole output in memory with no size
    // limit.
    FutureTask<byte[]> task = new FutureTask<>(() -> {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      int read;
      while ((read = inputStream.read(chunk)) != -1) {
        buffer.write(chunk, 0, read);
      }
      return buffer.toByteArray();
    });
    // A daemon thread, so a read that never ends cannot keep the JVM alive.
    Thread thread = new Thread(task);
    thread.setDaemon(true);
    thread.start();
    return task;
  }
}
