package com.jalvelio.disk;

import java.io.IOException;

/**
 * Exception raised when disk path/target cannot be read from due to the file system and/or platform
 * not allowing such operation.
 *
 */
public class UnprocessableFileTypeException extends IOException {
  /**
   * Message describing why the path or target cannot be read.
   */
  public UnprocessableFileTypeException(final String message) {
    super(message);
  }
}
