/*
 * Progress view contract for restore source preparation. It adds access to the Swing component
 * that displays the progress.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.dto.tasks.RestoreSourcePreparationProgress;
import com.jalvelio.dto.tasks.RestoreSourcePreparationSuccess;
import com.jalvelio.ui.progress.TaskProgressView;

import javax.swing.JComponent;

public interface RestoreSourcePreparationUiView extends TaskProgressView<RestoreSourcePreparationProgress, RestoreSourcePreparationSuccess> {
	JComponent getUI();
}
