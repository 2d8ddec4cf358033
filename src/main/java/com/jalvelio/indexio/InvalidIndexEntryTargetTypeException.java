/*
 * Format error naming a target type byte that isn't recognized.
 */
package com.jalvelio.indexio;

public class InvalidIndexEntryTargetTypeException extends GeneralIndexFormatException {

  public InvalidIndexEntryTargetTypeException(byte targetType) {
    super("unknown target type: " + targetType);
  }
}
