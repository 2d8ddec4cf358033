package com.jalvelio.backup.payload;

/**
 * thrown if reading the next previous entry throws IOException.
 * calling logic can catch this if desired.
 */
class PreviousIndexLookupException extends RuntimeException {
  /**
   * Unchecked so callers through lookup chains are not forced to declare IOException.
   */
  PreviousIndexLookupException(Throwable cause) {
    super(cause);
  }
}
