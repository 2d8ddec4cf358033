/*
 * Spring component that builds one progress stack per call: a ProgressUiPanel inside a
 * CheckAndDownloadProgressUI inside a CheckAndDownloadProgressDialog, all driven by a new
 * CheckAndDownloadProgressController. The shared services are injected once and reused for every
 * stack it builds.
 */
package com.jalvelio.ui.download;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ElapsedTimeFormatters;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.ProgressUiPanel;
import com.jalvelio.ui.progress.RestTaskProgressEventsController;
import com.google.common.eventbus.EventBus;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CheckAndDownloadProgressControllerFactory {

	private final StringResource strRes;
	private final UiPreconditions uiPreconditions;

	private final UiStyles styles;

	private final UIEventService uiEventService;
	private final UiImages uiImages;
	private final RestTaskProgressEventsController taskProgressController;
	private final ElapsedTimeFormatters elapsedTimeFormatters;
	private final ByteSizeFormatter byteSizeFormatter;
	private final EventBus eventBus;

	@Autowired
	public CheckAndDownloadProgressControllerFactory(StringResource strRes, UiPreconditions uiPreconditions, UiStyles styles,
			UIEventService uiEventService, UiImages uiImages, RestTaskProgressEventsController taskProgressController,
			ElapsedTimeFormatters elapsedTimeFormatters, ByteSizeFormatter byteSizeFormatter, EventBus eventBus) {
		this.strRes = strRes;
		this.uiPreconditions = uiPreconditions;
		this.styles = styles;
		this.uiEventService = uiEventService;
		this.uiImages = uiImages;
		this.taskProgressController = taskProgressController;
		this.elapsedTimeFormatters = elapsedTimeFormatters;
		this.byteSizeFormatter = byteSizeFormatter;
		this.eventBus = eventBus;
	}

	/**
	 * Here owner becomes the dialog's owner window, and allowHide reaches only the UI; each call
	 * returns a separate controller and view.
	 */
	public CheckAndDownloadProgressController create(JFrame owner, boolean allowHide) {
		ProgressUiPanel progressUiPanel = new ProgressUiPanel(strRes, styles, uiImages);
		CheckAndDownloadProgressUI checkAndDownloadProgressUI =
				new CheckAndDownloadProgressUI(allowHide, strRes, uiPreconditions, progressUiPanel, elapsedTimeFormatters, false, byteSizeFormatter);
		CheckAndDownloadProgressDialog view = new CheckAndDownloadProgressDialog(owner, strRes, uiImages, checkAndDownloadProgressUI);
		CheckAndDownloadProgressController controller = new CheckAndDownloadProgressController(view, taskProgressController, uiEventService);
		// Registering with the EventBus lets this controller receive events posted on the bus;
		// each call registers one more controller.
		eventBus.register(controller);
		// The view receives its controller only after the controller has been built around the
		// view, which completes the two-way link.
		view.setController(controller);
		return controller;
	}
}
