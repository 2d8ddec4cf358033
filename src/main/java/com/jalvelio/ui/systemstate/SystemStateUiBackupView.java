/*
 * Binds the shared system state view to the backup controller, so this tree's actions go through
 * SystemStateUiBackupController; the class adds no behaviour beyond its constructor.
 */
package com.jalvelio.ui.systemstate;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;

import org.springframework.stereotype.Component;

@Component
class SystemStateUiBackupView extends SystemStateUiView {

  SystemStateUiBackupView(
      StringResource strRes,
      UiImages uiImages,
      UiStyles styles,
      UiPreconditions uiPreconditions,
      SystemStateUiBackupController controller) {
    super(strRes, uiImages, styles, uiPreconditions, controller);
  }
}
