/*
 * Spring component that assembles a new rollup progress dialog stack on each create call from
 * shared, injected services. create builds the progress panel, wraps it in a RollupProgressUI,
 * places that inside a RollupProgressDialog owned by the given frame, and builds the controller
 * over the dialog. The view and controller reference each other, so the controller is built with
 * the view and then set back on it. The remote flag only chooses which hide-confirmation texts the
 * UI uses. The allowHide flag is passed through to the UI unchanged.
 */
package com.jalvelio.ui.rollup.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.common.format.ElapsedTimeFormatters;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.events.TaskProgressEventsController;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.ProgressUiPanel;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RollupProgressControllerFactory
{
    private final StringResource strRes;
    private final UiPreconditions uiPreconditions;
    private final UiStyles styles;
    private final UIEventService uiEventService;
    private final UiImages uiImages;
    private final ByteSizeFormatter byteSizeFormatter;
    private final ByteSpeedFormatter byteSpeedFormatter;
    /**
     * Single task event source shared by every controller this factory creates.
     */
    private final TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressController;
    private final ElapsedTimeFormatters elapsedTimeFormatters;

    @Autowired
    public RollupProgressControllerFactory(final StringResource strRes, final UiPreconditions uiPreconditions, final UiStyles styles,
            final UIEventService uiEventService, final UiImages uiImages, final ByteSizeFormatter byteSizeFormatter,
            final ByteSpeedFormatter byteSpeedFormatter, final TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressController,
            final ElapsedTimeFormatters elapsedTimeFormatters)
    {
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

    public RollupProgressController create(JFrame owner, boolean remote, boolean allowHide)
    {
        // The panel and the UI are created per call, so no dialog shares widgets or state with
        // another.
        final ProgressUiPanel progressUiPanel = new ProgressUiPanel(strRes, styles, byteSpeedFormatter, uiImages);

        final RollupProgressUI ui = new RollupProgressUI(remote, allowHide, strRes, uiPreconditions, progressUiPanel,
                byteSizeFormatter, byteSpeedFormatter, elapsedTimeFormatters);

        final RollupProgressDialog view = new RollupProgressDialog(owner, strRes, uiImages, ui);

        final RollupProgressController progressController = new RollupProgressController(view, uiEventService, taskProgressController);

        // Closes the view/controller cycle; it has to follow controller construction because the
        // controller needs the view first, and without it the dialog would have no controller to
        // call.
        view.setController(progressController);

        return progressController;
    }
}
