/*
 * Runs a command tagged by key: process fails on any nonzero exit, while
 * processAllowSpecialExitCodes returns the exit code with the output.
 */
package com.jalvelio.common.shell;

import java.io.BufferedReader;

public interface ShellProcessor {
  BufferedReader process(String key, String... commands) throws ShellProcessException;

  ProcessResult processAllowSpecialExitCodes(String key, String... commands)
      throws ShellProcessException;

  class ShellProcessException extends Exception {

    public ShellProcessException(Throwable throwable) {
      super(throwable);
    }
  }
}
