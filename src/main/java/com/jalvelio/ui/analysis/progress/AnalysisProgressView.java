/*
 * Interface that fixes the generic task progress view to the scan-analysis progress and success
 * types.
 */
package com.jalvelio.ui.analysis.progress;

import com.jalvelio.dto.tasks.ScanAnalysisProgress;
import com.jalvelio.dto.tasks.ScanAnalysisSuccess;
import com.jalvelio.ui.progress.TaskProgressView;

interface AnalysisProgressView
	extends TaskProgressView<ScanAnalysisProgress, ScanAnalysisSuccess>
{
}
