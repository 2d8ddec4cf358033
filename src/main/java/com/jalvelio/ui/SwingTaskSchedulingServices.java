/*
 * Queues tasks to run later on the Swing event dispatch thread through SwingUtilities.invokeLater.
 */
package com.jalvelio.ui;

import javax.swing.SwingUtilities;

import org.springframework.stereotype.Component;

@Component
public class SwingTaskSchedulingServices implements UiTaskSchedulingServices {
	@Override
	public void invokeLater(final Runnable doRun) {
		SwingUtilities.invokeLater(doRun);
	}
}
