/*
 * Checked exception wrapping a failed mount operation's message and its cause.
 */
package com.talrotro.unix.mount;

public class MountException extends Exception {
  public MountException(String message, Throwable cause) {
    super(message, cause);
  }
}
