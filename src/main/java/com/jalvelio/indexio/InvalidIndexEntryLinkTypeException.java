/*
 * Format error naming a link type byte that isn't recognized.
 */
package com.jalvelio.indexio;

public class InvalidIndexEntryLinkTypeException extends GeneralIndexFormatException {

  public InvalidIndexEntryLinkTypeException(byte linkType) {
    super("unknown link type: " + linkType);
  }
}
