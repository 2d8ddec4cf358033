/*
 * Signals that a block device lacks a field needed to build a disk; its message is the field name.
 */
package com.jalvelio.service.fsr.linux;

import java.util.NoSuchElementException;

class MissingFieldException extends NoSuchElementException {
  final LsDisksImpl outer;

  MissingFieldException(final LsDisksImpl outer, String fieldName) {

    super(fieldName);
    this.outer = outer;
  }
}
