/*
 * Swing dialog for analysis progress, typed to scan-analysis progress and success results; the
 * generic progress dialog base class does the work, using the analysis UI that the factory
 * supplies.
 */
package com.jalvelio.ui.analysis.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.ScanAnalysisProgress;
import com.jalvelio.dto.tasks.ScanAnalysisSuccess;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.progress.ProgressDialog;

import java.awt.Window;

class AnalysisProgressDialog
	extends ProgressDialog<ScanAnalysisProgress, ScanAnalysisSuccess>
	implements AnalysisProgressView
{
	AnalysisProgressDialog(
		Window owner,
		StringResource strRes,
		UiImages uiImages,
		AnalysisProgressUi ui)
	{
		super(owner, strRes, uiImages, ui);
	}
}
