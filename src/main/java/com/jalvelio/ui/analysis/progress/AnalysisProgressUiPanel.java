/*
 * Analysis progress panel that adds nothing to the shared panel; the factory shows its expand
 * panel before use.
 */
package com.jalvelio.ui.analysis.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.ProgressUiPanel;

class AnalysisProgressUiPanel extends ProgressUiPanel
{
	AnalysisProgressUiPanel(StringResource strRes, UiStyles uiStyles, UiImages uiImages)
	{
		super(strRes, uiStyles, uiImages);
	}
}
