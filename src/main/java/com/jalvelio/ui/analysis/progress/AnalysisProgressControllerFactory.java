/*
 * Spring component that builds a fresh analysis progress stack on each call: a panel with its
 * expand panel shown, the UI wrapping the panel, the dialog wrapping the UI, and the controller
 * driving the dialog. The injected shared services are kept as given and handed to whichever part
 * takes them. Registering the controller on the event bus and wiring it back into the view both
 * happen here, so callers receive a controller that is ready to use.
 */
package com.jalvelio.ui.analysis.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ElapsedTimeFormatters;
import com.jalvelio.common.format.FileCountFormatter;
import com.jalvelio.common.format.FileSpeedFormatter;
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
public class AnalysisProgressControllerFactory
{
	private final UiPreconditions uiPreconditions;
	private final UiStyles styles;
	private final UiImages uiImages;
	private final StringResource strRes;
	private final UIEventService uiEventService;
	private final RestTaskProgressEventsController taskProgressController;
	private final EventBus eventBus;
	private final ElapsedTimeFormatters elapsedTimeFormatters;
	private final FileCountFormatter fileCountFormatter;
	private final FileSpeedFormatter fileSpeedFormatter;

	@Autowired
	public AnalysisProgressControllerFactory(
		StringResource strRes,
		UiPreconditions uiPreconditions,
		UiStyles styles,
		UIEventService uiEventService,
		UiImages uiImages,
		RestTaskProgressEventsController taskProgressController,
		EventBus eventBus,
		ElapsedTimeFormatters elapsedTimeFormatters,
		FileCountFormatter fileCountFormatter,
		FileSpeedFormatter fileSpeedFormatter)
	{
		this.strRes = strRes;
		this.uiPreconditions = uiPreconditions;
		this.styles = styles;
		this.uiEventService = uiEventService;
		this.uiImages = uiImages;
		this.taskProgressController = taskProgressController;
		this.eventBus = eventBus;
		this.elapsedTimeFormatters = elapsedTimeFormatters;
		this.fileCountFormatter = fileCountFormatter;
		this.fileSpeedFormatter = fileSpeedFormatter;
	}

	/**
	 * allowHide goes only to the UI, which passes it to the progress base class together with the
	 * hide-dialog message keys.
	 */
	public AnalysisProgressController create(JFrame owner, boolean remote, boolean allowHide)
	{
		ProgressUiPanel progressUiPanel =
			new AnalysisProgressUiPanel(strRes, styles, uiImages)
				.showExpandPanel();

		// The literal true is the UI's cancelUpdatesMasterStatus argument, which is forwarded to
		// the base class.
		AnalysisProgressUi ui = new AnalysisProgressUi(
			allowHide,
			strRes,
			uiPreconditions,
			progressUiPanel,
			elapsedTimeFormatters,
			fileCountFormatter,
			true,
			fileSpeedFormatter);

		AnalysisProgressDialog view = new AnalysisProgressDialog(
			owner, strRes, uiImages, ui);

		AnalysisProgressController controller = new AnalysisProgressController(
			view,
			uiEventService,
			taskProgressController);

		// Registers the new controller instance with the event bus; each call registers another
		// instance.
		eventBus.register(controller);

		// The view receives its controller only after the controller exists, because the
		// controller's constructor already takes the view.
		view.setController(controller);

		return controller;
	}
}
