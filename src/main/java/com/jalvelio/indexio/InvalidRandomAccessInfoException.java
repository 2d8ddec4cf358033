/*
 * Package-private random access info format error with a caller-supplied message.
 */
package com.jalvelio.indexio;

class InvalidRandomAccessInfoException extends GeneralRandomAccessInfoFormatException {

  InvalidRandomAccessInfoException(String message) {
    super(message);
  }
}
