/*
 * Binds the generic ProgressDialog to compound progress and success-result types and marks it as a
 * CheckAndDownloadProgressView; all of its behaviour comes from ProgressDialog.
 */
package com.jalvelio.ui.download;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskStatusCompoundProgress;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.progress.ProgressDialog;

import java.awt.Window;

class CheckAndDownloadProgressDialog extends ProgressDialog<TaskStatusCompoundProgress, TaskSuccessResult> implements CheckAndDownloadProgressView {

	CheckAndDownloadProgressDialog(Window owner, StringResource strRes, UiImages uiImages, CheckAndDownloadProgressUI ui) {
		super(owner, strRes, uiImages, ui);
	}

}
