/*
 * Spring component that wraps an existing frame and the injected MainWindowModel in a new
 * MainWindowImpl. Before building, it asks UiPreconditions to check the UI thread.
 */
package com.jalvelio.ui.main;

import com.jalvelio.ui.UiPreconditions;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class MainWindowFactory {
	private final UiPreconditions uiPreconditions;
	private final MainWindowModel model;

	@Autowired
	public MainWindowFactory(UiPreconditions uiPreconditions, MainWindowModel model) {
		this.uiPreconditions = uiPreconditions;
		this.model = model;
	}

	public MainWindow create(final JFrame frame) throws Exception {
		uiPreconditions.checkUiThread();
		return new MainWindowImpl(frame, model);
	}
}
