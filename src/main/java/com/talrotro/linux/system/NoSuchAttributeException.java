package com.talrotro.linux.system;

import java.io.IOException;

/**
 * Thrown by the native extended attribute calls when the named attribute does not exist
 * ({@code ENODATA}/{@code ENOATTR}), e.g. when removing an attribute that is already gone.
 */
public class NoSuchAttributeException extends IOException {

  /**
   * Fixed so the serialized form does not depend on a computed default.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The message-only constructor is the one the native code raises the exception through.
   */
  public NoSuchAttributeException(String message) {
    super(message);
  }
}
