/*
 * Tracks a busy flag for a panel and only shows the wait cursor once busy has lasted 100 ms.
 * Clearing the flag stops the timer and restores the default cursor. Both set() and the timer
 * callback must run on the UI thread.
 */
package com.jalvelio.ui;

import java.awt.Cursor;

import javax.swing.JPanel;
import javax.swing.Timer;

public class UiBusyProperty {
	private final UiPreconditions uiPreconditions;
	private final JPanel panel;
    private final Timer timer;
	private boolean value;

	public  UiBusyProperty(final UiPreconditions uiPreconditions, final JPanel  panel)  {
		this.uiPreconditions = uiPreconditions;
		this.panel = panel;
        // The Swing Timer first fires after 100 ms and repeats every 100 ms. If set(false) comes
        // before the first fire, the cursor never changes.
        this.timer = new Timer(100, e -> {
                uiPreconditions.checkUiThread();
                if (value) {
                    panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                }
            });
	}

	public boolean get()  {
		return this.value;
	}

	public void  set(final boolean busy) {
		uiPreconditions.checkUiThread();
		if (busy) {
			value = true;
            timer.start();
		} else {
			value = false;
			timer.stop();
			// Resetting the cursor is needed because a tick may already have switched it to the
			// wait cursor.
			panel.setCursor(Cursor.getDefaultCursor());
		}
	}
}
