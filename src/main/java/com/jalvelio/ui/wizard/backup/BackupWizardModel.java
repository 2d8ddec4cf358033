/*
 * Holds the backup wizard's schedule and summary sub-models and a completed flag that starts
 * false.
 */
package com.jalvelio.ui.wizard.backup;

/** The top level model for the backup wizard. 
* 
*/
public class BackupWizardModel { //NOSONAR
  private final BackupScheduleModel scheduleModel;
  
  private final BackupSummaryModel summaryModel;
  
  /**
   * Set by BackupWizardPageFactory when the wizard is canceled or finished; SetupWizardAction
   * saves the backup settings only when it is true.
   */
  private boolean completed; //NOSONAR
  
  /**
   * Package-private; instances come from BackupWizardModelFactory.
   */
  BackupWizardModel(BackupScheduleModel scheduleModel, BackupSummaryModel summaryModel) {
    this.summaryModel = summaryModel;
    
    this.scheduleModel = scheduleModel;
    
    completed = false;
  }

  public boolean isCompleted() {
    return completed;
  }
  
  public void setCompleted(boolean value) {
    this.completed = value;
  }
  
  BackupScheduleModel getScheduleModel() {
    return scheduleModel;
  }

  BackupSummaryModel getSummaryModel() {
    return summaryModel;
  }
}
