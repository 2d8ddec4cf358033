/*
 * Binds the generic progress dialog to the restore progress and success types and the restore view
 * interface, adding no behaviour beyond passing the owner frame, strings, images and content UI to
 * the superclass.
 */
package com.jalvelio.ui.restore.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.RestoreProgress;
import com.jalvelio.dto.tasks.RestoreSuccess;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.progress.ProgressDialog;

import javax.swing.JFrame;

class RestoreProgressDialog
    extends ProgressDialog<RestoreProgress, RestoreSuccess>
    implements RestoreProgressView {

  RestoreProgressDialog(
      JFrame owner,
      StringResource strRes,
      UiImages uiImages,
      RestoreProgressUI contentView) {
    super(owner, strRes, uiImages, contentView);
  }
}
