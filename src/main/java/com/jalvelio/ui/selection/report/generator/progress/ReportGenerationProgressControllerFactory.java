/*
 * Builds a fully wired report progress controller for an owner window. Each create call assembles
 * a fresh chain: the UI panel goes into a ReportGenerationProgressUI, that UI goes into a
 * ReportGenerationProgressDialog owned by the given frame, and the dialog, as the view, goes into
 * a ReportGenerationProgressController. The controller is then registered on the Guava event bus,
 * which is how its SaveReportEvent handler is reached, and set as the dialog's controller. The
 * constructor only stores the injected collaborators that feed this chain.
 */
package com.jalvelio.ui.selection.report.generator.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.ElapsedTimeFormatters;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.filechooser.local.UiLocalFileChooserFactory;
import com.jalvelio.ui.files.FilesUiDesktopUtilities;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiBrand;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.RestTaskProgressEventsController;
import com.google.common.eventbus.EventBus;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReportGenerationProgressControllerFactory {

    private final UiPreconditions uiPreconditions;
    private final UiStyles styles;
    private final UiImages uiImages;
    private final StringResource strRes;
    private final UIEventService uiEventService;
    /**
     * Typed as the REST-based events controller and passed to the progress controller, whose
     * constructor accepts the broader TaskProgressEventsController type.
     */
    private final RestTaskProgressEventsController taskProgressController;
    /**
     * Used only to register each created controller as a subscriber.
     */
    private final EventBus eventBus;
    private final ElapsedTimeFormatters elapsedTimeFormatters;
    private final UiLocalFileChooserFactory uiLocalFileChooserFactory;
    private final FilesUiDesktopUtilities filesUiDesktopUtilities;
    /**
     * Only the brand name is read, when building the UI, which uses it to name the default report
     * folder.
     */
    private final UiBrand brand;
    private final FileService fileService;

    @Autowired
    public ReportGenerationProgressControllerFactory(final StringResource strRes,
                                                     final UiPreconditions uiPreconditions,
                                                     final UiStyles styles,
                                                     final UIEventService uiEventService,
                                                     final UiImages uiImages,
                                                     final RestTaskProgressEventsController taskProgressController,
                                                     final EventBus eventBus,
                                                     final ElapsedTimeFormatters elapsedTimeFormatters,
                                                     final UiLocalFileChooserFactory uiLocalFileChooserFactory,
                                                     final FilesUiDesktopUtilities filesUiDesktopUtilities,
                                                     final UiBrand brand,
                                                     final FileService fileService) {
        this.strRes = strRes;
        this.uiPreconditions = uiPreconditions;
        this.styles = styles;
        this.uiEventService = uiEventService;
        this.uiImages = uiImages;
        this.taskProgressController = taskProgressController;
        this.eventBus = eventBus;
        this.elapsedTimeFormatters = elapsedTimeFormatters;
        this.uiLocalFileChooserFactory = uiLocalFileChooserFactory;
        this.filesUiDesktopUtilities = filesUiDesktopUtilities;
        this.brand = brand;
        this.fileService = fileService;
    }

    /**
     * Each call returns a new controller with its own dialog, UI and panel; owner becomes the
     * dialog's parent window and allowHide is passed to the UI constructor.
     */
    public ReportGenerationProgressController create(final JFrame owner,
                                                     final boolean remote,
                                                     final boolean allowHide) {

        final ReportGenerationProgressUiPanel progressUiPanel = new ReportGenerationProgressUiPanel(strRes,
                                                                                                    styles,
                                                                                                    uiImages);
        // The literal true is the cancelUpdatesMasterStatus argument of the UI constructor.
        final ReportGenerationProgressUI ui = new ReportGenerationProgressUI(allowHide,
                                                                             strRes,
                                                                             uiPreconditions,
                                                                             progressUiPanel,
                                                                             elapsedTimeFormatters,
                                                                             true,
                                                                             uiLocalFileChooserFactory,
                                                                             uiEventService,
                                                                             fileService,
                                                                             brand.getBrandName());
        // The dialog is given the same UI instance, which it keeps for failure messages.
        final ReportGenerationProgressDialog view = new ReportGenerationProgressDialog(owner,
                                                                                       strRes,
                                                                                       uiImages,
                                                                                       ui);
        // The dialog becomes the controller's view and is passed to the controller's base class
        // together with the task events controller.
        final ReportGenerationProgressController controller = new ReportGenerationProgressController(view,
                                                                                                     uiEventService,
                                                                                                     taskProgressController,
                                                                                                     strRes,
                                                                                                     filesUiDesktopUtilities,
                                                                                                     fileService);

        // Registration makes the controller's @Subscribe handler receive SaveReportEvent from this
        // bus. Nothing here unregisters it, so each created controller stays subscribed.
        eventBus.register(controller);
        // Done after construction because the dialog and controller each need the other: the
        // controller takes the view in its constructor, and the view gets the controller here.
        view.setController(controller);

        return controller;
    }
}
