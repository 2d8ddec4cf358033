package com.jalvelio.ui.backup.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.common.format.ElapsedTimeFormatters;
import com.jalvelio.common.format.FileCountFormatter;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.ProgressUiPanel;
import com.jalvelio.ui.progress.RestTaskProgressEventsController;
import com.jalvelio.ui.progress.throttle.ThrottleUi;
import com.jalvelio.ui.progress.throttle.ThrottleUiController;
import com.jalvelio.ui.progress.throttle.ThrottleUiService;
import com.google.common.eventbus.EventBus;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Factory to create Backup Progress Window Controller
 *
 */
@Component
public class BackupProgressControllerFactory {

  /**
   * Dependencies
   */
  private final UiPreconditions uiPreconditions;
  private final UiStyles styles;
  private final UiImages uiImages;
  private final StringResource strRes;
  private final UIEventService uiEventService;
  private final ByteSizeFormatter byteSizeFormatter;
  private final ByteSpeedFormatter byteSpeedFormatter;
  private final RestTaskProgressEventsController taskProgressController;
  private final AsyncRequestService asyncRequestService;
  private final RestService restService;
  private final EventBus eventBus;
  private final ElapsedTimeFormatters elapsedTimeFormatters;
  private final FileCountFormatter fileCountFormatter;

  /**
   * Constructor
   *
   * @param strRes              resource to get strings
   * @param uiPreconditions     Preconditions to validate UI requirements
   * @param styles              Main Styles to get fonts for components
   * @param uiEventService      UI Event service
   * @param uiImages            image resource to get icons
   * @param byteSizeFormatter   formatter to get human readable bytes size
   * @param byteSpeedFormatter  formatter to get human readable speed in bytes
   * @param taskProgressController   controller delivering task progress events
   * @param asyncRequestService async server request service
   * @param restService         service to make REST calls
   * @param eventBus            EventBus
   * @param elapsedTimeFormatters formatter for Elapsed Time display
   * @param fileCountFormatter  formatter for file count display
   */
  @Autowired
  public BackupProgressControllerFactory(StringResource strRes, UiPreconditions uiPreconditions, UiStyles styles,
                                         UIEventService uiEventService, UiImages uiImages,
                                         ByteSizeFormatter byteSizeFormatter, ByteSpeedFormatter byteSpeedFormatter,
                                         RestTaskProgressEventsController taskProgressController,
                                         AsyncRequestService asyncRequestService, RestService restService,
                                         EventBus eventBus, ElapsedTimeFormatters elapsedTimeFormatters,
                                         FileCountFormatter fileCountFormatter) {
    this.strRes = strRes;
    this.uiPreconditions = uiPreconditions;
    this.styles = styles;
    this.uiEventService = uiEventService;
    this.uiImages = uiImages;
    this.byteSizeFormatter = byteSizeFormatter;
    this.byteSpeedFormatter = byteSpeedFormatter;
    this.taskProgressController = taskProgressController;
    this.asyncRequestService = asyncRequestService;
    this.restService = restService;
    this.eventBus = eventBus;
    this.elapsedTimeFormatters = elapsedTimeFormatters;
    this.fileCountFormatter = fileCountFormatter;
  }

  /**
   * Create a Backup Progress Window Controller with attached view.
   *
   * @param owner frame
   * @param remote indicate whether it is a task running remotely
   * @param allowHide indicate whether the progress window may be hidden
   * @return {@link BackupProgressController} the Controller attached to the View
   */
  public BackupProgressController create(JFrame owner, boolean remote, boolean allowHide) {
    // The throttle UI, its service and its controller are built fresh for each window, so throttle
    // state is never shared between dialogs.
    ThrottleUi throttleUi = new ThrottleUi(this.byteSpeedFormatter.derive(0), this.strRes);
    ThrottleUiService throttleUiService = new ThrottleUiService(this.restService);
    ThrottleUiController throttleUiController = new ThrottleUiController(throttleUi, this.asyncRequestService, throttleUiService);
    // setting the controller for the UI
    throttleUi.setController(throttleUiController);
    // Sent-size label, throttle link and expand panel are enabled here only for backup progress.
    final ProgressUiPanel progressUiPanel = new ProgressUiPanel(this.strRes, styles, this.byteSpeedFormatter, this.uiImages, throttleUi)
        .sizeText(UiText.resource("ui.progressuipanel.sent")).showThrottleLink().showExpandPanel();

    // set the remote state for the progress panel
    progressUiPanel.setRemote(remote);
    BackupProgressUI ui = new BackupProgressUI(remote, allowHide, this.strRes, this.uiPreconditions,
        this.byteSizeFormatter, this.byteSpeedFormatter,
        progressUiPanel, elapsedTimeFormatters, fileCountFormatter);

    BackupProgressDialog view = new BackupProgressDialog(owner, strRes, uiImages, ui);
    // Registered with the event bus so the dialog receives posted events; it stays registered
    // after the controller is returned, as nothing here unregisters it.
    eventBus.register(view);

    final BackupProgressController controller = new BackupProgressController(view, uiEventService, taskProgressController);
    // The view gets its controller only after both exist, so the view must not call the controller
    // from its constructor.
    view.setController(controller);

    return controller;
  }
}
