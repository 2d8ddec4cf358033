/*
 * IOException subtype that carries only a message, with no cause and no extra fields.
 */
package com.jalvelio.disk.win32;

import java.io.IOException;

class Win32OfflineFileSkippedException extends IOException {

  Win32OfflineFileSkippedException(String message) {
    super(message);
  }
}
