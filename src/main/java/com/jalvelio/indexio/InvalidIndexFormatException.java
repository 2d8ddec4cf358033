/*
 * Unchecked index format error that carries only a caller-supplied message.
 */
package com.jalvelio.indexio;

public class InvalidIndexFormatException extends RuntimeException {
  public InvalidIndexFormatException(String message) {
    super(message);
  }
}
