/*
 * Builds a backup wizard model from a schedule and settings. The schedule is wrapped in a schedule
 * model, and a working-folders model is created from the settings. Both go into a summary model,
 * so the summary holds the same schedule model instance that the schedule page edits.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.ui.folders.WorkingFoldersModel;
import com.jalvelio.ui.folders.WorkingFoldersModelFactory;
import com.jalvelio.ui.schedule.UiSchedule;
import com.jalvelio.ui.settings.UiSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupWizardModelFactory{

  private final WorkingFoldersModelFactory workingFoldersModelFactory;
  
  @Autowired 
  public BackupWizardModelFactory(WorkingFoldersModelFactory workingFoldersModelFactory) {
    this.workingFoldersModelFactory = workingFoldersModelFactory;
  }
  
  public BackupWizardModel create(UiSchedule schedule, UiSettings settings) {
    BackupScheduleModel scheduleModel = new BackupScheduleModel(schedule);
    // The folders factory supplies the acceptor, and the lambda hands it these settings to load
    // from.
    WorkingFoldersModel workingFoldersModel = workingFoldersModelFactory.create(acceptor -> acceptor.acceptModel(settings));
    final BackupSummaryModel summaryModel = new BackupSummaryModel(scheduleModel, workingFoldersModel);
    // The schedule model is passed both directly and inside the summary, so the two pages share
    // one instance.
    return new BackupWizardModel(scheduleModel, summaryModel);
  }
  
}
