/*
 * Random access info format error reporting a version number that isn't supported.
 */
package com.jalvelio.indexio;

public class InvalidRandomAccessInfoVersionException extends GeneralRandomAccessInfoFormatException {

  public InvalidRandomAccessInfoVersionException(int version) {
    super("unsupported random access info version: " + version);
  }
}
