/*
 * Archiving-specific progress dialog that passes its owner window, strings, images and archiving
 * content view unchanged to the generic progress dialog.
 */
package com.jalvelio.ui.archiving;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.ArchivingProgress;
import com.jalvelio.dto.tasks.ArchivingSuccess;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.progress.ProgressDialog;

import java.awt.Window;

class ArchivingProgressDialog extends ProgressDialog<ArchivingProgress, ArchivingSuccess> {

	ArchivingProgressDialog(Window owner, StringResource strRes, UiImages uiImages, ArchivingProgressUI contentView) {
		super(owner, strRes, uiImages, contentView);
	}
}
