/*
 * Progress view type for report generation that fixes the generic progress and success types to
 * the selection-report classes.
 */
package com.jalvelio.ui.selection.report.generator.progress;

import com.jalvelio.dto.tasks.SelectionReportProgress;
import com.jalvelio.dto.tasks.SelectionReportTaskSuccess;
import com.jalvelio.ui.progress.TaskProgressView;

interface ReportGenerationProgressView extends
        TaskProgressView<SelectionReportProgress, SelectionReportTaskSuccess> {
}
