/*
 * Node index format error reporting a magic value that isn't supported.
 */
package com.jalvelio.indexio;

public class InvalidNodeIndexMagicException extends GeneralNodeIndexFormatException {
  public InvalidNodeIndexMagicException(long magic) {
    super("unsupported node index: " + magic);
  }
}
