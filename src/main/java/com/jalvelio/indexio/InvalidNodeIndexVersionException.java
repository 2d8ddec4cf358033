/*
 * Node index format error reporting a version number that isn't supported.
 */
package com.jalvelio.indexio;

public class InvalidNodeIndexVersionException extends GeneralNodeIndexFormatException {
  public InvalidNodeIndexVersionException(int version) {
    super("unsupported node index version: " + version);
  }
}
