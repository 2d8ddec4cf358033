/*
 * Builds a fresh archiving progress stack on each create call: a progress panel, the archiving
 * progress UI, its dialog and the controller that drives them. The injected formatters, styles,
 * images and strings are shared by every stack it builds, while the remote and allowHide flags
 * only shape the UI of one call. The caller receives just the controller, which reaches the dialog
 * through its view.
 */
package com.jalvelio.ui.archiving;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.common.format.ElapsedTimeFormatters;
import com.jalvelio.common.format.FileCountFormatter;
import com.jalvelio.common.format.FileSpeedFormatter;
import com.jalvelio.dto.tasks.ArchivingProgress;
import com.jalvelio.dto.tasks.ArchivingSuccess;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiTaskSchedulingServices;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.ProgressUiPanel;
import com.jalvelio.ui.progress.RestTaskProgressEventsController;
import com.jalvelio.ui.progress.TaskProgressController;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ArchivingProgressControllerFactory {

	private final StringResource strRes;
	private final UiPreconditions uiPreconditions;
	private final UiImages uiImages;
	private final UiStyles uiStyles;
	private final UIEventService uiEventService;
	private final ByteSpeedFormatter byteSpeedFormatter;
	private final ByteSizeFormatter byteSizeFormatter;
	private final FileCountFormatter fileCountFormatter;
	private final FileSpeedFormatter fileSpeedFormatter;
	private final UiTaskSchedulingServices uiTaskSchedulingServices;
	private final RestTaskProgressEventsController restTaskProgressEventsController;
	private final ElapsedTimeFormatters elapsedTimeFormatters;

	/**
	 * Spring injects the arguments by type, so their order, which differs from the field order for
	 * the two byte formatters, does not matter to it.
	 */
	@Autowired
	ArchivingProgressControllerFactory(StringResource strRes,
	                                   UiPreconditions uiPreconditions,
	                                   UiImages uiImages,
	                                   UiStyles uiStyles,
	                                   UIEventService uiEventService,
	                                   ByteSizeFormatter byteSizeFormatter,
	                                   ByteSpeedFormatter byteSpeedFormatter,
	                                   FileCountFormatter fileCountFormatter,
	                                   FileSpeedFormatter fileSpeedFormatter,
	                                   UiTaskSchedulingServices uiTaskSchedulingServices,
	                                   RestTaskProgressEventsController restTaskProgressEventsController,
	                                   ElapsedTimeFormatters elapsedTimeFormatters) {
		this.strRes = strRes;
		this.uiPreconditions = uiPreconditions;
		this.uiImages = uiImages;
		this.uiStyles = uiStyles;
		this.uiEventService = uiEventService;
		this.byteSizeFormatter = byteSizeFormatter;
		this.fileCountFormatter = fileCountFormatter;
		this.byteSpeedFormatter = byteSpeedFormatter;
		this.fileSpeedFormatter = fileSpeedFormatter;
		this.uiTaskSchedulingServices = uiTaskSchedulingServices;
		this.restTaskProgressEventsController = restTaskProgressEventsController;
		this.elapsedTimeFormatters = elapsedTimeFormatters;
	}

	public TaskProgressController<ArchivingProgress, ArchivingSuccess> create(JFrame owner, boolean remote, boolean allowHide) {
		// The result of sizeText, not the plain constructor result, is what the UI receives, so
		// the size label is set before the UI sees the panel.
		ProgressUiPanel progressUiPanel = new ProgressUiPanel(strRes, uiStyles, byteSpeedFormatter, uiImages).sizeText(UiText.resource("ui.progressuipanel.files"));
		// remote and allowHide are passed only to the UI; the dialog and controller never see
		// them.
		ArchivingProgressUI ui = new ArchivingProgressUI(remote, allowHide, strRes, uiPreconditions, progressUiPanel,
				elapsedTimeFormatters, fileCountFormatter, fileSpeedFormatter, byteSizeFormatter, byteSpeedFormatter);
		ArchivingProgressDialog view = new ArchivingProgressDialog(owner, strRes, uiImages, ui);

		// The controller gets the dialog as its view and the shared REST task events controller.
		ArchivingProgressController controller = new ArchivingProgressController(view, uiEventService, restTaskProgressEventsController,
				uiPreconditions, uiTaskSchedulingServices);
		// The view and controller reference each other: the controller needs the view when
		// constructed, so the view's link back is set afterwards, and the dialog has no controller
		// until this line runs.
		view.setController(controller);

		return controller;
	}
}
