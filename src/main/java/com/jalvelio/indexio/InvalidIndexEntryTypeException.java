/*
 * Format error naming an entry type byte that isn't recognized.
 */
package com.jalvelio.indexio;

public class InvalidIndexEntryTypeException extends GeneralIndexFormatException {
  public InvalidIndexEntryTypeException(byte indexEntryType) {
    super("unknown entry type: " + indexEntryType);
  }
}
