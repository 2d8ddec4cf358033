/*
 * Log-view request for the analysis task, tagged "Analysis" and carrying the given time and
 * activation flag.
 */
package com.jalvelio.ui.analysis.progress;

import com.jalvelio.ui.log.ViewLogEvent;

public class AnalysisViewLogEvent extends ViewLogEvent
{
	AnalysisViewLogEvent(long time, boolean activationRequested)
	{
		super("Analysis", time, activationRequested);
	}
}
