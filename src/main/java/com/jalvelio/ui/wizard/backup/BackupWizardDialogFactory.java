/*
 * Builds a standalone backup wizard view. The wizard style comes from the shared styles. The steps
 * factory supplies a page factory bound to the given model and settings transaction. Both are
 * handed to the generic wizard dialog factory under the backup title resource.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.ui.UiText;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.wizard.WizardContentView;
import com.jalvelio.ui.wizard.WizardDialogFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Builds a backup specific wizard dialog.
 * 
 */
@Component
public class BackupWizardDialogFactory {
  private final WizardDialogFactory wizardDialogFactory;
  private final UiStyles uiStyles;
  private final BackupWizardStepsFactory backupWizardStepsFactory;

  @Autowired
  public BackupWizardDialogFactory(
      WizardDialogFactory wizardDialogFactory,
      UiStyles uiStyles,
      BackupWizardStepsFactory backupWizardStepsFactory) {
    this.wizardDialogFactory = wizardDialogFactory;
    this.uiStyles = uiStyles;
    this.backupWizardStepsFactory = backupWizardStepsFactory;
  }

  /**
   * Each call builds new pages. Their cancel and finish callbacks set the completed flag on the
   * model passed in, so the caller can check that same model after the dialog closes.
   */
  public WizardContentView create(BackupWizardModel model, UiSettingsTransaction transaction) {
    final UiStyles.WizardStyle style = uiStyles.getWizard();
    final BackupWizardPageFactory pageFactory = backupWizardStepsFactory.create(model, transaction);
    return wizardDialogFactory.createWizard(UiText.resource("ui.wizard.backup"), style, pageFactory); 
  }
}
