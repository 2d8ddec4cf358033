/*
 * Pairs a process exit code with a reader over its captured output, so callers can judge nonzero
 * codes themselves.
 */
package com.jalvelio.common.shell;

import java.io.BufferedReader;

public class ProcessResult {
  private final int exitCode;
  private final BufferedReader output;

  public ProcessResult(int exitCode, BufferedReader output) {
    this.exitCode = exitCode;
    this.output = output;
  }

  public int getExitCode() {
    return exitCode;
  }

  public BufferedReader getOutput() {
    return output;
  }
}
