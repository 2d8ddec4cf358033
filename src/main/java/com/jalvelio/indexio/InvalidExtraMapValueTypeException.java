/*
 * Format error naming an extra map value type byte that isn't recognized.
 */
package com.jalvelio.indexio;

public class InvalidExtraMapValueTypeException extends GeneralIndexFormatException {

  public InvalidExtraMapValueTypeException(byte type) {
    super("unknown extra map value type: " + type);
  }
}
