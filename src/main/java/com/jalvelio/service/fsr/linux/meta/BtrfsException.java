/*
 * Checked exception for failed btrfs commands and unparseable btrfs output.
 */
package com.jalvelio.service.fsr.linux.meta;

public class BtrfsException extends Exception {

  BtrfsException(String message) {
    super(message);
  }

  BtrfsException(String message, Throwable cause) {
    super(message, cause);
  }
}
