/*
 * Marker view type that binds the generic task progress view to rollup progress and success data.
 */
package com.jalvelio.ui.rollup.progress;

import com.jalvelio.dto.tasks.RollupProgress;
import com.jalvelio.dto.tasks.RollupSuccess;
import com.jalvelio.ui.progress.TaskProgressView;

interface RollupProgressView extends TaskProgressView<RollupProgress, RollupSuccess>
{
}
