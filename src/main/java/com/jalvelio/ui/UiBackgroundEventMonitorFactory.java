/*
 * Returns a SwingWorker-based monitor that is not started until start() is called.
 */
package com.jalvelio.ui;

public class UiBackgroundEventMonitorFactory {
	public <E> UiBackgroundEventMonitor<E> create(final UiBackgroundEventService<E> service) {
		return new SwingBackgroundEventMonitor<>(service);
	}
}
