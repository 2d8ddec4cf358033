/*
 * Random access info format error reporting a magic value that isn't supported.
 */
package com.jalvelio.indexio;

public class InvalidRandomAccessInfoMagicException extends GeneralRandomAccessInfoFormatException {

  public InvalidRandomAccessInfoMagicException(long magic) {
    super("unsupported random access info: " + magic);
  }
}
