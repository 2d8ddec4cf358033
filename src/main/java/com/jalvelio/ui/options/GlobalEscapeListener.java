/*
 * Closes a window when Escape is pressed in it or any nested component, hiding it and also
 * disposing it when disposeOnClose is true.
 */
package com.jalvelio.ui.options;

import java.awt.Window;
import java.awt.event.KeyEvent;

class GlobalEscapeListener extends GlobalKeyListener {

  GlobalEscapeListener(final Window windowToClose, final boolean disposeOnClose) {
    super(KeyEvent.VK_ESCAPE, windowToClose, createCloseAction(windowToClose, disposeOnClose));
  }

  private static Runnable createCloseAction(final Window windowToClose, final boolean disposeOnClose) {
    return () -> {
      windowToClose.setVisible(false);
      if (disposeOnClose) {
        windowToClose.dispose();
      }
    };
  }
}
