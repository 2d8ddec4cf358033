package com.jalvelio.ui;

/**
 * Periodically checks for events that might need to be acted upon in the UI.
 */
public interface UiBackgroundEventMonitor<E> {
	/**
	 * Start the UI background task.
	 */
	void start();
	/**
	 * Stop the UI background task.
	 */
	void stop();
}
