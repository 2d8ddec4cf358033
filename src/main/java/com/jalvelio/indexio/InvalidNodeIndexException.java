/*
 * Node index format error that carries a caller-supplied message.
 */
package com.jalvelio.indexio;

public class InvalidNodeIndexException extends GeneralIndexFormatException {
  public InvalidNodeIndexException(String message) {
    super(message);
  }
}
