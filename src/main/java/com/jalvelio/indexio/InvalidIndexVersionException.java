/*
 * Format error naming an index version that isn't supported.
 */
package com.jalvelio.indexio;

public class InvalidIndexVersionException extends GeneralIndexFormatException {
  public InvalidIndexVersionException(int version) {
    super("unsupported index version: " + version);
  }
}
