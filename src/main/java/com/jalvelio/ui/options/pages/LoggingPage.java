/*
 * Builds the logging options page: one section holds the log folder, a log level choice and a
 * switch for deleting old logs after a day count, and a second section holds one debug checkbox.
 * load copies settings into the controls, validateUiModel rejects a day count the spinner cannot
 * commit, and saveContentsToUiModel writes the controls back. The delete-now button asks for
 * confirmation and then hands the day count to a progress adapter. That adapter reports back
 * through this page's onTask callbacks, which lock the deletion controls and later restore them.
 */
package com.jalvelio.ui.options.pages;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.ValueTextPane;
import com.jalvelio.ui.components.CustomJSpinner;
import com.jalvelio.ui.folders.WorkingFolderOption;
import com.jalvelio.ui.folders.WorkingFoldersEditor;
import com.jalvelio.ui.folders.WorkingFoldersModel;
import com.jalvelio.ui.options.AbstractOptionPageFactory;
import com.jalvelio.ui.options.AbstractOptionsPage;
import com.jalvelio.ui.options.OptionPageId;
import com.jalvelio.ui.options.OptionPanelFactory;
import com.jalvelio.ui.options.models.LoggingUIModel;
import com.jalvelio.ui.progress.GenericTaskProgressView;
import com.jalvelio.ui.progress.TaskProgressPageToDisplayabilityAdapter;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.validation.ValidationException;
import com.google.common.base.Strings;

import java.awt.Cursor;
import java.text.MessageFormat;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.Level;

/**
 * Implements GenericTaskProgressView so the deletion adapter can report task start, errors and
 * completion back to this page.
 */
public class LoggingPage extends AbstractOptionsPage implements GenericTaskProgressView {

  // controls
  private final JButton deleteLogsButton;       // requires enable/disable
  /**
   * Supplies the logs folder path shown in the label and saved as log.dir; it is passed to the
   * folders dialog and re-read afterwards.
   */
  private final WorkingFoldersModel model;
  private final UiSettings settings;
  private final WorkingFoldersEditor workingFoldersEditor;
  /**
   * Order matters: load falls back to index 1, the info entry, for a configured level that matches
   * neither value.
   */
  private LevelItem[] levels;
  /**
   * Runs the deletion task with the day count as its Integer input.
   */
  private final TaskProgressPageToDisplayabilityAdapter<Integer> deleteLogTaskProgressPageAdapter;

  private ValueTextPane logLocationLabel = new ValueTextPane().stretch();  // requires refresh
  private JComboBox logLevelComboBox;
  private JCheckBox delLogFilesCheckBox;
  private JCheckBox logDebugMessagesCheckBox;
  /**
   * Both range bounds are read back from this model to fill the invalid-days message, so the
   * message always follows the range.
   */
  private SpinnerNumberModel daysModel = GuiUtils.createSpinnerNumberModel(1, 3640);
  private CustomJSpinner<Number> daysSpinner = new CustomJSpinner<>(daysModel);

  /**
   * Cursor in place before the wait cursor is set; onTaskControlCompleted puts it back.
   */
  private Cursor cursorAtProgresStart;

  private final StringResource strRes;
  private final LoggingUIModel loggingUIModel;

  private LoggingPage(StringResource strRes,
      AsyncRequestService asyncRequestService,
      WorkingFoldersModel workingFoldersModel,
      WorkingFoldersEditor workingFoldersEditor,
      ControllerAttacher<Integer> logDeletionProgressControllerAttacher,
      LoggingUIModel loggingUIModel
  ) {
    super(asyncRequestService);
    this.model = workingFoldersModel;
    this.strRes = strRes;
    this.settings = loggingUIModel.getSettings();
    this.workingFoldersEditor = workingFoldersEditor;

    // The page passes itself as both of the adapter's first two arguments, since it is both the
    // options page and the progress view.
    this.deleteLogTaskProgressPageAdapter = new TaskProgressPageToDisplayabilityAdapter<>(this, this,
        logDeletionProgressControllerAttacher);

    // Each entry pairs a display name, which the combo box shows through toString, with the value
    // stored under log.level.
    levels = new LevelItem[] {
        new LevelItem(strRes.getString("ui.lp.logging.fine"), strRes.getString("ui.lp.logging.fine.value")),
        new LevelItem(strRes.getString("ui.lp.logging.info"), strRes.getString("ui.lp.logging.info.value"))
    };

    delLogFilesCheckBox = new JCheckBox(strRes.getString("ui.lp.logging.delete.old"));
    logDebugMessagesCheckBox = new JCheckBox(strRes.getString("ui.lp.logging.application_debug"));

    this.loggingUIModel = loggingUIModel;
    logLevelComboBox = new JComboBox(new DefaultComboBoxModel(levels));

    // build controls
    JButton backupLogsLocationBrowseButton = new JButton(strRes.getString("ui.lp.logging.browse"));
    backupLogsLocationBrowseButton.addActionListener(e -> launchWorkingFoldersDialog());

    deleteLogsButton = new JButton(strRes.getString("ui.lp.logging.delete.now"));
    // An empty Optional from the spinner leads to the invalid-days dialog rather than a deletion.
    deleteLogsButton.addActionListener(e -> checkDeleteOldLogs(daysSpinner.commitAndGetOptionalValue()));

    // Toggling the checkbox enables or disables the spinner and the delete-now button together.
    delLogFilesCheckBox.addActionListener(e -> setLogDeletionEnabled(delLogFilesCheckBox.isSelected()));

    setLayout(new MigLayout("fillx, ins 0"));

    // write a log of backups section
    JPanel backupLogsPanel = new SectionPanel(strRes, "ui.lp.logging.backup.logs") {
      {
        // Four columns: the first three keep their preferred width and the last fills, which lets
        // the location text stretch.
        setContentPanelLayout(new MigLayout("fillx, ins 0", "[pref!][pref!][pref!][fill]"));
        add(new JLabel(strRes.getString("ui.lp.logging.location.label")), "split 3, span 4");
        add(logLocationLabel, "gapleft 10, growx");
        add(backupLogsLocationBrowseButton, "wrap");
        add(Box.createVerticalStrut(10), "wrap");

        add(new JLabel(strRes.getString("ui.lp.logging.level.label")), "split 2");
        add(logLevelComboBox, "wrap");
        // Checkbox, spinner and delete button share one row spanning three columns.
        add(delLogFilesCheckBox, "span 3, split 3");
        add(daysSpinner.getComponent(), "gapleft 10");
        add(deleteLogsButton, "");
      }
    };
    add(backupLogsPanel, "grow, wrap");

    // service logs section
    JPanel serviceLogPanel = new SectionPanel(strRes, "ui.lp.logging.service.log") {
      {
        setContentPanelLayout(new MigLayout("fillx, ins 0"));
        add(logDebugMessagesCheckBox);
      }
    };
    add(serviceLogPanel, "grow, wrap");

    // at last, we want to know when a task is starting/ending - handover this task to a
    // displayability adapter
    deleteLogTaskProgressPageAdapter.bindPageToDisplayability();
  }

  /**
   * Example: with the range 1 to 3640, an entry the spinner cannot commit shows the invalid-days
   * message formatted with the minimum 1 and then the maximum 3640.
   */
  private void checkDeleteOldLogs(Optional<Number> daysToKeep) {
    if (daysToKeep.isPresent()) {
      deleteOldLogs(daysToKeep.get().intValue());
    } else {
      String title = strRes.getString("ui.lp.logging.invalid.days.title");
      String msg = MessageFormat.format(strRes.getString("ui.lp.logging.invalid.days"),
          daysModel.getMinimum(),
          daysModel.getMaximum());
      JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Reloads displayed things from settings
   */
  @Override
  public void load() {
    logDebugMessagesCheckBox.setSelected(settings.getBoolean("jalvelio.log.debug"));
    daysModel.setValue(settings.getInteger("log.deleteold.days"));
    delLogFilesCheckBox.setSelected(settings.getBoolean("log.deleteold"));

    String logPath = model.getLogsFolder().getPath();
    logLocationLabel.setText(logPath);
    // log level
    String level = settings.getString("log.level");
    // a configured level falls back to the second option unless it matches one below
    if (!Strings.isNullOrEmpty(level)) {
      // Example: a stored level matching neither entry keeps index 1; one equal to levels[0].value
      // is moved to 0 by the loop; an empty or null level skips this step and matches nothing, so
      // the combo box keeps its current selection.
      logLevelComboBox.setSelectedIndex(1);
    }

    for (int i = 0; i < levels.length; i++) {

      if (levels[i].value.equals(level)) {
        logLevelComboBox.setSelectedIndex(i);
        break;
      }
    }

    // Runs last so the spinner and delete button follow the checkbox state just loaded.
    setLogDeletionEnabled(delLogFilesCheckBox.isSelected());
  }

  private void setLogDeletionEnabled(boolean state) {
    // The spinner also stays disabled when the day count is profiled, while the button follows the
    // checkbox alone.
    daysSpinner.getComponent().setEnabled(state && !settings.isProfiled("log.deleteold.days"));
    deleteLogsButton.setEnabled(state);
  }

  @Override
  public void enableControls() {
    // The checkbox and the spinner are each checked against their own setting key, with the same
    // profiling tooltip text.
    GuiUtils.profileDisable(strRes.getString("ui.profiling.tooltip"),
       settings, "log.deleteold", delLogFilesCheckBox);

    GuiUtils.profileDisable(strRes.getString("ui.profiling.tooltip"),
      settings, "log.deleteold.days", daysSpinner.getComponent());
    
    // This runs after profileDisable so that a profiled or unchecked checkbox, or a profiled day
    // count, leaves the spinner disabled.
    daysSpinner.getComponent().setEnabled(
        delLogFilesCheckBox.isEnabled() && delLogFilesCheckBox.isSelected()
            && !settings.isProfiled("log.deleteold.days"));
  }

  /**
   * Starts an external dialog
   */
  private void launchWorkingFoldersDialog() {
      workingFoldersEditor.edit(this, settings, model, WorkingFolderOption.EDIT_LOGS);
      // Re-read after the editor call so the label shows whatever logs folder the model holds
      // afterwards.
      logLocationLabel.setText(model.getLogsFolder().getPath());

  }

  /**
   * Saves user's settings
   */
  @Override
  protected void saveContentsToUiModel() {

    // The logger level comes only from the debug checkbox, DEBUG when checked and INFO otherwise;
    // the combo box only sets the stored log.level string.
    Level logLevel = logDebugMessagesCheckBox.isSelected() ? Level.DEBUG : Level.INFO;
    loggingUIModel.setLoggerLevel(logLevel);
    
    settings.setString("log.level", ((LevelItem)logLevelComboBox.getSelectedItem()).value);
    settings.setString("log.dir", model.getLogsFolder().getPath());
    settings.setBoolean("log.deleteold", delLogFilesCheckBox.isSelected());
    // When the spinner cannot commit, the stored day count is left as it was instead of being
    // overwritten.
    daysSpinner.commitAndGetOptionalValue().ifPresent(
        days -> settings.setInteger("log.deleteold.days", days.intValue()) );
    settings.setBoolean("jalvelio.log.debug", logDebugMessagesCheckBox.isSelected());
  }

  @Override
  protected void validateUiModel() throws Exception {
    // Focus moves to the spinner before the throw, so the user lands on the invalid field.
    if (!daysSpinner.commitAndGetOptionalValue().isPresent()) {
      daysSpinner.getComponent().requestFocus();
      throw new ValidationException(
          strRes.getString("ui.lp.logging.invalid.days.title"),
          MessageFormat.format(strRes.getString("ui.lp.logging.invalid.days"),
              daysModel.getMinimum(), daysModel.getMaximum()));
    }
  }

  /**
   * Starts the worker that deletes older log files based on the specification in the dialog
   */

  private void deleteOldLogs(int daysToKeep) {
    // first ask if we really can do this
    MessageFormat mformat = new MessageFormat("");
    // The day count is the only format argument of the confirmation text.
    Object[] margs = {daysToKeep};
    mformat.applyPattern(strRes.getString("ui.lp.logging.confirm.msg"));
    String confirmMsg = mformat.format(margs);

    Object[] options = {strRes.getString("ui.lp.logging.confirm.yes"),
                        strRes.getString("ui.lp.logging.confirm.cancel")};
    // showOptionDialog returns the index of the chosen button, so Yes at index 0 equals YES_OPTION
    // (0); Cancel returns 1 and closing the dialog returns CLOSED_OPTION, and both skip deletion.
    // options[1] makes Cancel the initial choice.
    if (JOptionPane.showOptionDialog(this,
            confirmMsg,
            strRes.getString("ui.lp.logging.confirm.title"),
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null, options, options[1]) == JOptionPane.YES_OPTION) {

      // show a busy cursor while the task runs
      cursorAtProgresStart = getCursor();
      // The cursor saved just above is what onTaskControlCompleted restores.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      deleteLogTaskProgressPageAdapter.executeTask(daysToKeep);
    }
  }

  @Override
  public OnTaskControlCompletedResult onTaskControlCompleted() {
    // restore the cursor and the controls for both failure and success
    if (getCursor() != cursorAtProgresStart)
      setCursor(cursorAtProgresStart);

    // The checkbox is re-enabled unconditionally and enableControls runs after it, so a profiled
    // setting is locked again and the spinner ends up following the checkbox.
    setLogDeletionEnabled(delLogFilesCheckBox.isSelected());
    delLogFilesCheckBox.setEnabled(true);
    enableControls();

    // Every completion, failed or successful, returns CONTINUE_OBSERVING.
    return OnTaskControlCompletedResult.CONTINUE_OBSERVING;
  }

  @Override
  public void onTaskError(String errorString) {
    // transfers a error info to the error dialog
    JOptionPane.showMessageDialog(this, errorString, strRes.getString("ui.lp.logging.error.io"),
                                JOptionPane.ERROR_MESSAGE);
  }

  @Override
  public void onTaskControlInitiated() {
    // Deferred to the Swing event thread; the spinner, delete button and checkbox stay disabled
    // until completion re-enables them.
    SwingUtilities.invokeLater(() -> {
      setLogDeletionEnabled(false);
      delLogFilesCheckBox.setEnabled(false);
    });
  }

  /**
   * Used to display log level options
   */
  private static class LevelItem {
    String name;
    String value;

    private LevelItem(String name, String value) {
      this.value = value;
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * Used by the OptionDialog to create an instance of the panel
   */
  public static synchronized OptionPanelFactory getFactory(
      AsyncRequestService asyncRequestService,
      ControllerAttacher<Integer> logDeletionProgressControllerAttacher,
      final StringResource strRes,
      final WorkingFoldersModel workingFoldersModel,
      WorkingFoldersEditor workingFoldersEditor,
      final LoggingUIModel loggingUIModel) {
    // Each createPanel call builds a new page from the captured dependencies, while the factory
    // carries the page id and title.
    return new AbstractOptionPageFactory(OptionPageId.LOGGING_PAGE, strRes.getString("ui.logging.page.title")) {
      @Override
      public LoggingPage createPanel() {
        return new LoggingPage(strRes, asyncRequestService, workingFoldersModel, workingFoldersEditor, logDeletionProgressControllerAttacher, loggingUIModel);
      }
    };
  }
}
