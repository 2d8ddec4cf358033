/*
 * Report generation progress dialog built on the generic ProgressDialog with a
 * ReportGenerationProgressUI. It adds only failure handling, which forwards the failure's message
 * to the UI's status text.
 */
package com.jalvelio.ui.selection.report.generator.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.SelectionReportProgress;
import com.jalvelio.dto.tasks.SelectionReportTaskSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.progress.ProgressDialog;

import java.awt.Window;

class ReportGenerationProgressDialog extends
        ProgressDialog<SelectionReportProgress, SelectionReportTaskSuccess> implements
                                                                            ReportGenerationProgressView {

    private final ReportGenerationProgressUI ui;

    ReportGenerationProgressDialog(final Window owner,
                                   final StringResource strRes,
                                   final UiImages uiImages,
                                   final ReportGenerationProgressUI ui) {
        super(owner, strRes, uiImages, ui);
        this.ui = ui;
    }

    /**
     * Runs the inherited failure handling first, then shows the message through the String
     * overload of ui.failed. That overload substitutes a generic localized message when the
     * message is null or empty.
     */
    @Override
    public void failed(final String taskId,
                       final TaskErrorResult failure) {
        super.failed(taskId, failure);

        ui.failed(failure.getMessage());
    }
}
