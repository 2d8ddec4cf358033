/*
 * Shows a status label that appears whenever any monitor service reports running. Clicking the
 * label opens a dialog with one live row per running task. A repeating check every 10 s, also run
 * on demand when a task completes or a row's task ends, fills newRunningServices off the event
 * thread and clears runningTasksUpdated; the label text is then set on the event thread. While the
 * dialog is open, a 1 s refresh queries task info for newRunningServices off the event thread and
 * passes the results to updateProgress on the event thread. updateProgress rebuilds the rows in
 * runningServices whenever the flag is clear. createStatusLabel must run before any check, because
 * repaint writes to the label.
 */
package com.jalvelio.ui.tasks.background;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ElapsedTimeFormatters;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.components.ComponentFactory;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.MountProgressUI;
import com.jalvelio.ui.tasks.TaskCompleteEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.annotation.PreDestroy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

@Service
public class BackgroundTaskController {

  /**
   * Period in milliseconds of the running check that sets the label's text and visibility; 10000
   * gives one check every 10 s.
   */
  private static final int RUNNING_CHECK_INTERVAL = 10000;
  /**
   * Period in milliseconds of the row refresh, which runs only while the dialog is open.
   */
  private static final int STATUS_CHECK_INTERVAL = 1000;

  private final StringResource strRes;
  /**
   * Every injected monitor; each is asked isRunning on every running check.
   */
  private final List<BackgroundTaskMonitorService> monitorServices;
  private final ComponentFactory componentFactory;
  private final UiStyles uiStyles;
  private final UiImages uiImages;
  private final TaskScheduler scheduler;
  private final AsyncRequestService asyncRequestService;
  private final ElapsedTimeFormatters elapsedTimeFormatters;

  /**
   * Rows shown in the dialog, keyed by service and changed only on the event thread. It is
   * replaced by a fresh map when the dialog closes and again on each rebuild.
   */
  private Map<BackgroundTaskMonitorService, ProgressPanel> runningServices;
  /**
   * Latest running set from checkTasksRunning. It is replaced whole, never changed in place, so a
   * refresh that reads it sees one consistent list.
   */
  private List<BackgroundTaskMonitorService> newRunningServices;
  /**
   * False means newRunningServices has changed since the rows were last rebuilt, so the next
   * updateProgress rebuilds the rows and repacks the dialog.
   */
  private boolean runningTasksUpdated;

  //UI components
  private JLabel processLabel;
  /**
   * Non-null only while a dialog is open, so a second click does not open a second dialog.
   */
  private JDialog progressDialog;
  private ScheduledFuture<?> runningCheck;

  @Autowired
  public BackgroundTaskController(StringResource strRes, EventBus eventBus,
      List<BackgroundTaskMonitorService> monitorServices, ComponentFactory componentFactory,
      UiStyles uiStyles, UiImages uiImages, TaskScheduler scheduler,
      AsyncRequestService asyncRequestService, ElapsedTimeFormatters elapsedTimeFormatters) {

    this.strRes = strRes;
    this.monitorServices = monitorServices;
    this.componentFactory = componentFactory;
    this.uiStyles = uiStyles;
    this.uiImages = uiImages;
    this.scheduler = scheduler;
    this.asyncRequestService = asyncRequestService;
    this.elapsedTimeFormatters = elapsedTimeFormatters;

    runningServices = new HashMap<>();
    newRunningServices = new ArrayList<>();

    // Registering lets handleEvent receive TaskCompleteEvent.
    eventBus.register(this);
  }

  @PreDestroy
  private void destroy() {
    // Still null if createStatusLabel never ran, because the check is only scheduled there.
    if (runningCheck != null) {
      runningCheck.cancel(true);
    }
  }

  /**
   * Returns the same label on repeat calls and ignores their frame. The first call builds the
   * label hidden, uses frame as the owner of any dialog opened by a click, and starts the
   * repeating running check.
   */
  public JLabel createStatusLabel(JFrame frame) {

    if (processLabel != null) {
      return processLabel;
    }

    this.processLabel = new JLabel(strRes.getString("ui.process.running"));
    processLabel.setForeground(uiStyles.getHyperLinkColour());
    processLabel.setBorder(new EmptyBorder(0, 5, 0, 10));
    processLabel.setVisible(false);

    processLabel.addMouseListener(
        new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent e) {
            if (progressDialog != null) {
              return;
            }
            progressDialog = new JDialog(frame,
                strRes.getString("ui.background.task.title"));
            JPanel panel = new JPanel(new MigLayout());

            progressDialog.add(panel);
            progressDialog.setBackground(Color.WHITE);

            // The first refresh runs through the async service; the dialog is shown and the
            // repeating refresh scheduled only once that completes.
            asyncRequestService.doCommand(
                () -> refreshProgress(panel),
                bool -> {
                  progressDialog.setVisible(true);
                  scheduleProgressUpdates(panel);
                });

            // On close, the rows are cleared and the flag is reset, so the next dialog rebuilds
            // its rows from newRunningServices; the null value allows a new dialog to open.
            progressDialog.addWindowListener(new WindowAdapter() {
              @Override
              public void windowClosed(WindowEvent e) {
                runningServices = new HashMap<>();
                runningTasksUpdated = false;
                progressDialog = null;
              }
            });
            // windowClosed fires only after a dispose, so this setting is what makes both close
            // listeners run.
            progressDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
          }
        });

    scheduleTaskRunningCheck();

    return processLabel;
  }

  /**
   * Refreshes every second on the scheduler. The listener added to the current dialog cancels the
   * future on close, so the refresh never outlives its dialog.
   */
  private void scheduleProgressUpdates(JPanel panel) {
    ScheduledFuture<?> statusChecker = scheduler.scheduleAtFixedRate(
        () -> refreshProgress(panel),
        Duration.ofMillis(STATUS_CHECK_INTERVAL));

    progressDialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        statusChecker.cancel(true);
      }
    });
  }

  /**
   * Puts the dialog just above the label, right-aligned 20 px short of its right edge. For
   * example, a label at x=800 that is 100 wide and a dialog 300 wide give x=580; a label at y=700
   * and a dialog 200 high give y=500. getLocationOnScreen needs the label to be showing.
   */
  private void setLocation(JDialog dialog) {
    Point labelP = processLabel.getLocationOnScreen();
    Dimension labelSize = processLabel.getSize();

    Point location = new Point(labelP.x + labelSize.width - dialog.getSize().width - 20,
        labelP.y - dialog.getSize().height);
    dialog.setLocation(location);
  }

  /**
   * Queries the task info off the event thread; the rows are then changed on the event thread.
   */
  private void refreshProgress(JPanel panel) {
    // The map's keys are fixed at this moment, so a service added to newRunningServices later has
    // no entry until the next refresh.
    Map<BackgroundTaskMonitorService, Optional<BackgroundTaskInfo>> taskInfos = newRunningServices.stream()
        .collect(Collectors.toMap(service -> service, BackgroundTaskMonitorService::getTaskInfo));
    // progressDialog is read here; if it has become null by the time this runs, updateProgress
    // returns without touching the rows.
    SwingUtilities.invokeLater(() -> updateProgress(panel, progressDialog, taskInfos));
  }

  /**
   * Runs on the event thread. It first rebuilds the rows if the flag is clear, then fills each row
   * from taskInfos. Rows whose info is empty are dropped and trigger an early running check. The
   * dialog is repacked only after a rebuild.
   */
  private void updateProgress(JPanel panel, JDialog dialog,
      Map<BackgroundTaskMonitorService, Optional<BackgroundTaskInfo>> taskInfos) {
    if (dialog == null) {
      return;
    }

    boolean repaintProgress = false;

    if (!runningTasksUpdated) {
      updateRunningTasksPanel(panel);
      repaintProgress = true;
    }

    List<BackgroundTaskMonitorService> stoppedServices = new ArrayList<>();

    runningServices.forEach(
        (service, progress) -> {
          Optional<BackgroundTaskInfo> taskInfo = taskInfos.get(service);
          if (taskInfo == null) {
            // Started after the query; its row is filled on the next refresh.
            return;
          }
          if (taskInfo.isPresent()) {
            BackgroundTaskInfo info = taskInfo.get();
            progress.updateHeading(info.getHeading());
            long timeElapsed = info.getElapsedTime();
            // Integer division by 1000, so 125400 becomes 125 before formatting.
            String timeFormatted =
                elapsedTimeFormatters.getElapsedTimeFormatter().format((int) timeElapsed / 1000);
            // A stage of "Scanning" becomes "Scanning", a space, and the formatted time in
            // parentheses.
            String stageMessage = MessageFormat.format("{0} ({1})", info.getStage(), timeFormatted);
            progress.updateStage(stageMessage);
            progress.updateProgress(info.getProgressText(), info.getProgressValue(),
                info.getProgressTotal());
          } else {
            // An empty info means the task has ended, so its widgets leave the panel.
            progress.remove(panel);
            stoppedServices.add(service);
          }
        });

    if (!stoppedServices.isEmpty()) {
      // Entries are removed after the loop because changing a HashMap inside its own forEach
      // throws ConcurrentModificationException.
      stoppedServices.forEach(s -> runningServices.remove(s));
      // Lets the label and newRunningServices catch up without waiting up to 10 s for the next
      // scheduled check.
      queRunningCheck();
    }

    if (repaintProgress) {
      repaintProgressDialog(dialog);
    }
  }

  private void queRunningCheck() {
    // Runs the check through the async service; the empty callback discards the result.
    asyncRequestService.doCommand(this::checkTasksRunning, result -> {
    });
  }

  private void repaintProgressDialog(JDialog dialog) {
    // Packing comes first because setLocation depends on the new size.
    dialog.pack();
    setLocation(dialog);
  }

  /**
   * computeIfAbsent keeps existing rows and adds rows only for newly running services. The filter
   * then drops rows whose service is no longer running and removes their widgets. Setting the flag
   * stops further rebuilds until the next check.
   */
  private void updateRunningTasksPanel(JPanel panel) {
    newRunningServices
        .forEach(service -> runningServices.computeIfAbsent(
            service, key -> addProgressPanel(panel, service)));

    runningServices =
        runningServices.entrySet().stream()
            .filter(entry -> {
              if (newRunningServices.contains(entry.getKey())) {
                return true;
              }
              entry.getValue().remove(panel);
              return false;
            })
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    runningTasksUpdated = true;
  }

  /**
   * Adds heading and stage lines, then the progress bar and stop button on one line. The button
   * stops the service through the async service; its row disappears when a later refresh gets
   * empty info.
   */
  private ProgressPanel addProgressPanel(JPanel panel, BackgroundTaskMonitorService service) {
    JLabel heading = new JLabel();
    heading.setFont(uiStyles.getFilesHeadingFont());
    panel.add(heading, "center, wrap");

    JLabel stage = new JLabel();
    panel.add(stage, "center, wrap");

    MountProgressUI progress =
        new MountProgressUI(componentFactory, uiStyles.getCenterTextProgress());
    // Blank text and zero values until the first refresh fills them in.
    progress.setProgress(" ", 0L, 0L);
    progress.setVisible(true);
    panel.add(progress.getUI());

    JButton closeButton = new JButton(uiImages.getIcon(UiImage.CLOSE));
    closeButton.addActionListener(e -> asyncRequestService.doCommand(service::stop, bool -> {
    }));
    uiStyles.styleIconPanelButtons(closeButton);
    panel.add(closeButton, "wrap");

    return new ProgressPanel(heading, stage, progress, closeButton);
  }

  private void scheduleTaskRunningCheck() {
    runningCheck = scheduler.scheduleAtFixedRate(
        this::checkTasksRunning, Duration.ofMillis(RUNNING_CHECK_INTERVAL));
  }

  private void checkTasksRunning() {
    // toList gives a new list that is never mutated; the swap here is what refreshProgress reads.
    newRunningServices =
        monitorServices.stream()
            .filter(BackgroundTaskMonitorService::isRunning)
            .toList();
    runningTasksUpdated = false;
    SwingUtilities.invokeLater(this::repaint);
  }

  private void repaint() {
    // The larger of the two counts is used because the rows can lag the running list; for example,
    // two rows still shown with one service now running gives 2.
    int runningCount = Math.max(runningServices.size(), newRunningServices.size());

    if (runningCount > 0) {
      if (runningCount == 1) {
        processLabel.setText(strRes.getString("ui.process.running"));
      } else {
        processLabel.setText(strRes.format("ui.0.process.running", runningCount));
      }
      processLabel.setVisible(true);

    } else {
      // Once nothing is running, an open dialog is disposed; this fires its close listeners, which
      // clear the rows and cancel the refresh.
      if (progressDialog != null) {
        progressDialog.dispose();
        progressDialog = null;
      }
      processLabel.setVisible(false);
    }
  }

  @Subscribe
  private void handleEvent(TaskCompleteEvent event) {
    queRunningCheck();
  }

  /**
   * Holds one row's four widgets so they can be updated and removed together.
   */
  private static class ProgressPanel {

    private final JLabel heading;
    private final JLabel stage;
    private final MountProgressUI progress;
    private final JButton stop;

    private ProgressPanel(JLabel heading, JLabel stage, MountProgressUI progress, JButton stop) {
      this.heading = heading;
      this.stage = stage;
      this.progress = progress;
      this.stop = stop;
    }

    void updateHeading(String text) {
      heading.setText(text);
    }

    void updateStage(String text) {
      stage.setText(text);
    }

    void updateProgress(String text, long value, long total) {
      progress.setProgress(text, value, total);
    }

    /**
     * Only removes the widgets; callers repack or repaint as needed.
     */
    public void remove(JPanel panel) {
      panel.remove(heading);
      panel.remove(stage);
      panel.remove(progress.getUI());
      panel.remove(stop);
    }
  }
}
