/*
 * Spring component that holds the shared services and formatters needed for restore progress and,
 * on each create call, assembles a new panel, content UI, dialog and controller. The panel is
 * given the transfer-speed label text and an expand panel before it is handed to the content UI,
 * and the dialog wraps that UI under the given owner frame. Controller and dialog refer to each
 * other, so the controller is built from the dialog first and only then set back on it.
 */
package com.jalvelio.ui.restore.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.common.format.ElapsedTimeFormatters;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.ProgressUiPanel;
import com.jalvelio.ui.progress.RestTaskProgressEventsController;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides method to create dependencies for the {@link RestoreProgressController}.
 */
@Component
public class RestoreProgressControllerFactory {

  private final StringResource strRes;
  private final UiPreconditions uiPreconditions;
  private final UiStyles styles;
  private final UIEventService uiEventService;
  private final UiImages uiImages;
  private final ByteSizeFormatter byteSizeFormatter;
  private final ByteSpeedFormatter byteSpeedFormatter;
  private final RestTaskProgressEventsController taskProgressController;
  private final ElapsedTimeFormatters elapsedTimeFormatters;

  /**
   * Instantiates new instance given function parameters.
   * @param strRes StringResource
   * @param uiPreconditions UiPreconditions
   * @param styles UiStyles
   * @param uiEventService UIEventService
   * @param uiImages UiImages
   * @param byteSizeFormatter ByteSizeFormatter
   * @param byteSpeedFormatter ByteSpeedFormatter
   * @param taskProgressController RestTaskProgressEventsController
   * @param elapsedTimeFormatters ElapsedTimeFormatters
   */
  @Autowired
  public RestoreProgressControllerFactory(
      StringResource strRes,
      UiPreconditions uiPreconditions,
      UiStyles styles,
      UIEventService uiEventService,
      UiImages uiImages,
      ByteSizeFormatter byteSizeFormatter,
      ByteSpeedFormatter byteSpeedFormatter,
      RestTaskProgressEventsController taskProgressController,
      ElapsedTimeFormatters elapsedTimeFormatters) {
    this.strRes = strRes;
    this.uiPreconditions = uiPreconditions;
    this.styles = styles;
    this.uiEventService = uiEventService;
    this.uiImages = uiImages;
    this.byteSizeFormatter = byteSizeFormatter;
    this.byteSpeedFormatter = byteSpeedFormatter;
    this.taskProgressController = taskProgressController;
    this.elapsedTimeFormatters = elapsedTimeFormatters;
  }

  /**
   * Builds a fresh set of restore progress components for one owner frame; remote selects the
   * remote wording for the hide confirmation, and allowHide is passed to the content UI. Nothing
   * is cached, so each call returns an independent controller.
   */
  public RestoreProgressController create(
      JFrame owner,
      boolean remote,
      boolean allowHide) {

    // The same speed formatter also goes to the content UI, which derives its own compact variant
    // from it.
    ProgressUiPanel progressUiPanel = new RestoreProgressUiPanel(strRes, styles,
        byteSpeedFormatter, uiImages)
        .speedLabelText(UiText.resource("ui.progressuipanel.transfer.speed"))
        .showExpandPanel();

    RestoreProgressUI ui = new RestoreProgressUI(remote, allowHide, strRes,
        uiPreconditions, byteSizeFormatter, byteSpeedFormatter, progressUiPanel,
        elapsedTimeFormatters);

    RestoreProgressDialog view = new RestoreProgressDialog(owner, strRes, uiImages, ui);

    RestoreProgressController
        progressController = new RestoreProgressController(view, uiEventService,
        taskProgressController);

    // Closes the circular link: the controller already holds the dialog, and until this call the
    // dialog holds no controller.
    view.setController(progressController);

    return progressController;
  }
}
