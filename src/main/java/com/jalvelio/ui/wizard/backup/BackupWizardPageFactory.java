/*
 * Supplies the backup wizard's pages in a fixed order and records the outcome in the model. The
 * page list is built once in the constructor: the schedule page, then the summary page, each added
 * only if its sub-model reports itself visible. The length of the path walked so far picks the
 * next page. The cancel and finish callbacks mark the model completed only if every listed page
 * was visited.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.folders.WorkingFoldersEditor;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.schedule.UiScheduleEditorFactory;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.wizard.PageFactory;
import com.jalvelio.ui.wizard.WizardPage;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupWizardPageFactory implements PageFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(BackupWizardPageFactory.class);

  /**
   * Filled once in the constructor; its size, from 0 to 2, is the page count.
   */
  private final ArrayList<WizardPage> pages = new ArrayList<>();
  private final StringResource strRes;
  private final BackupWizardModel model;
  
  BackupWizardPageFactory(StringResource strRes, BackupWizardModel model, UiSettings settings, UiStyles.WizardStyle style, 
                          WorkingFoldersEditor workingFoldersEditor,  UiScheduleEditorFactory scheduleEditorFactory) {

    this.strRes = strRes;
    this.model = model;
    
    // Set up the steps
    if (model.getScheduleModel().isVisible()) {
      pages.add(new BackupSchedulePage(strRes, style, model.getScheduleModel(), settings, scheduleEditorFactory));
    }

    if (model.getSummaryModel().isVisible()) {
      pages.add(new BackupSummaryPage(strRes, model.getSummaryModel(), settings, style, workingFoldersEditor));
    }
  }

  @Override
  public boolean isLastPage(final List<WizardPage> path) {
    // True once the path holds as many pages as the list, e.g. two pages when both are visible.
    return (path.size() == pages.size());
  }

  @Override
  public int getPageCount() {
    return pages.size();
  }
  
  @Override
  public WizardPage createNextPage(final List<WizardPage> path) {
    LOGGER.debug("creating page " + path.size());
    // The path length is the index of the next page: an empty path yields the first page. A path
    // as long as the list makes ArrayList.get throw IndexOutOfBoundsException.
    WizardPage page = pages.get(path.size());
    LOGGER.debug("Returning page: " + page);
    return page;
  }

  @Override
  public Action getCancelAction(JComponent parent, Action defaultAction, List<WizardPage> path) {
    return new CancelBackupWizardAction(strRes, parent, defaultAction);
  }

  @Override
  public void canceled(List<WizardPage> path) {
    // The last path entry is the page where Cancel was pressed, so it is left out. With pages
    // [schedule, summary], cancelling on the summary page checks only [schedule] and sets false.
    // An empty path makes subList(0, -1) throw.
    model.setCompleted(path.subList(0, path.size() - 1).containsAll(pages));
  }

  @Override
  public void finished(List<WizardPage> path) {
    // Only requires every backup page to appear somewhere in the path, so extra account or result
    // pages in a combined path do not matter; an empty page list gives true.
    model.setCompleted(path.containsAll(pages));
  }
}
