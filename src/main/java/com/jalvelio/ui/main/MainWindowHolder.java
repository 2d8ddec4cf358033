/*
 * One-shot handoff of the main frame between threads. setFrame stores the frame and opens a
 * single-count latch, and getFrame waits up to 60 seconds for that latch. A timeout or an
 * interrupt becomes a RuntimeException.
 */
package com.jalvelio.ui.main;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;

public class MainWindowHolder {
	private final CountDownLatch latch = new CountDownLatch(1);
	private final AtomicReference<JFrame> frame = new AtomicReference<>();

	MainWindowHolder() {
	}

	public JFrame getFrame() {
		try {
			if (!latch.await(60, TimeUnit.SECONDS)) {
				throw new RuntimeException("Startup failed");
			}
		} catch (InterruptedException ex) {
			throw new RuntimeException("Startup interrupted", ex);
		}

		return frame.get();
	}

	void setFrame(final JFrame frame) {
		this.frame.set(frame);
		// The frame is stored before the countdown, so a thread woken from await reads the set
		// frame rather than null.
		this.latch.countDown();
	}
}
