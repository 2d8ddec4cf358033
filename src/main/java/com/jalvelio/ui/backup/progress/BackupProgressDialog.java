package com.jalvelio.ui.backup.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.BackupProgress;
import com.jalvelio.dto.tasks.BackupSuccess;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.progress.ProgressDialog;

import java.awt.Window;

/**
 * Backup - Progress Dialog/Modal Frame View.
 *
 */
class BackupProgressDialog extends ProgressDialog<BackupProgress, BackupSuccess> implements BackupProgressView {

  /**
   * Constructor
   *
   * @param owner     invoking window
   * @param strRes    localized string resources
   * @param uiImages  images manager
   * @param ui UI presentation model
   */
  BackupProgressDialog(Window owner, StringResource strRes, UiImages uiImages, BackupProgressUI ui) {
    super(owner, strRes, uiImages, ui);
  }
}
