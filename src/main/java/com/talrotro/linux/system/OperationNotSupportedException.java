package com.talrotro.linux.system;

import java.io.IOException;

/**
 * Thrown by the native file system calls when the file system does not support the operation
 * ({@code EOPNOTSUPP}/{@code ENOTSUP}/{@code ENOTTY}), e.g. attribute flags or extended attributes
 * on a file system without them. Callers treat it as "nothing to read" rather than as a failure.
 */
public class OperationNotSupportedException extends IOException {

  /**
   * Declared explicitly so serialization does not rely on a value computed from the class shape.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The message-only constructor is the one the native code raises the exception through.
   */
  public OperationNotSupportedException(String message) {
    super(message);
  }
}
