/*
 * Unchecked wrapper that carries an InterruptedIOException through code that cannot declare
 * checked exceptions.
 */
package com.jalvelio.backup;

import java.io.InterruptedIOException;

public class PayloadInterruptedException extends RuntimeException {
  public PayloadInterruptedException(InterruptedIOException ex) {
    super(ex);
  }

  public PayloadInterruptedException(String errorMessage, InterruptedIOException ex) {
    super(errorMessage, ex);
  }
}
