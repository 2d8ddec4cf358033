/*
 * Keeps the shared services the backup pages need. On each call it combines them with a caller's
 * model and settings into a new BackupWizardPageFactory. The page objects are created in that
 * factory's constructor, so every call yields its own pages.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.folders.WorkingFoldersEditor;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.schedule.UiScheduleEditorFactory;
import com.jalvelio.ui.settings.UiSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** 
 * 
 * Builds a set of wizard pages that become the content of a wizard view. 
 * 
 */
@Component
public class BackupWizardStepsFactory {
  private final StringResource strRes;
  private final UiStyles uiStyles;
  private final WorkingFoldersEditor workingFoldersEditor;
  private final UiScheduleEditorFactory scheduleEditorFactory;
  
  @Autowired
  public BackupWizardStepsFactory(StringResource strRes, UiStyles uiStyles, WorkingFoldersEditor workingFoldersEditor, 
                                 UiScheduleEditorFactory scheduleEditorFactory) {
    this.strRes = strRes;
    this.uiStyles = uiStyles;
    this.workingFoldersEditor = workingFoldersEditor;
    this.scheduleEditorFactory = scheduleEditorFactory;
  }
  
  /**
   * Called by both the standalone backup dialog and the setup dialog. The wizard style is read
   * from the styles on each call, and visibility of each page is decided from the model at this
   * moment.
   */
  public BackupWizardPageFactory create(BackupWizardModel model, UiSettings settings) { 
    return new BackupWizardPageFactory(strRes, model, settings, uiStyles.getWizard(), workingFoldersEditor, scheduleEditorFactory);
  }
  
}
