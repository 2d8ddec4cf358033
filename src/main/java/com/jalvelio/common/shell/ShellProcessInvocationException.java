/*
 * Checked exception raised when Shell cannot start a process, wrapping the IOException.
 */
package com.jalvelio.common.shell;

public class ShellProcessInvocationException extends Exception {
  public ShellProcessInvocationException(String message, Exception cause) {
    super(message, cause);
  }
}
