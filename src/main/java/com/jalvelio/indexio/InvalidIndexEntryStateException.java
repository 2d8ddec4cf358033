/*
 * Format error naming an entry state byte that isn't recognized.
 */
package com.jalvelio.indexio;

public class InvalidIndexEntryStateException extends GeneralIndexFormatException {
  public InvalidIndexEntryStateException(byte state) {
    super("unknown entry state: " + state);
  }
}
