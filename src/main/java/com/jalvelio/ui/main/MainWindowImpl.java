/*
 * Builds and runs the main Swing window of the backup client: a toolbar, Backup, Restore and Logs
 * tabs, and a status bar, all held in a split pane. The window subscribes to the shared Guava
 * EventBus. Task-started events are handed to TasksController, log and completion events steer the
 * Logs tab, and hide or exit events record telemetry, save window placement and end the process. A
 * daemon timer polls the service's "status" endpoint every second and drives the status label and
 * the offline dialog, or exits on a version mismatch. Startup finishes through a shared pending
 * counter: only the last of the constructor and the backup-mode initialisation event installs the
 * layout and starts the task controllers.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.shared.web.WebServerAddress;
import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.account.AccountDtoChangedEvent;
import com.jalvelio.ui.account.GuiPasswordCancelEvent;
import com.jalvelio.ui.account.GuiPasswordEvent;
import com.jalvelio.ui.account.GuiPasswordStopEvent;
import com.jalvelio.ui.analysis.progress.AnalysisProgressController;
import com.jalvelio.ui.analysis.progress.AnalysisViewLogEvent;
import com.jalvelio.ui.app.UiAppArguments;
import com.jalvelio.ui.app.UiAppSettings;
import com.jalvelio.ui.app.UiPersistenceNodeResolver;
import com.jalvelio.ui.archiving.ArchivingCompletedEvent;
import com.jalvelio.ui.archiving.ArchivingProgressHideEvent;
import com.jalvelio.ui.archiving.ArchivingStartedEvent;
import com.jalvelio.ui.archiving.ArchivingViewLogEvent;
import com.jalvelio.ui.backup.BackupModeInitialisationFailedEvent;
import com.jalvelio.ui.backup.BackupModeInitialisationSucceededEvent;
import com.jalvelio.ui.backup.progress.BackupCompletedEvent;
import com.jalvelio.ui.backup.progress.BackupProgressController;
import com.jalvelio.ui.backup.progress.BackupProgressHideEvent;
import com.jalvelio.ui.backup.progress.BackupViewLogEvent;
import com.jalvelio.ui.download.CheckAndDownloadEvent;
import com.jalvelio.ui.download.CheckAndDownloadProgressController;
import com.jalvelio.ui.folders.LocationChangedEvent;
import com.jalvelio.ui.folders.WorkingFolderOption;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.insight.InsightScanStartedEvent;
import com.jalvelio.ui.instantdata.InstantDataLaunchEvent;
import com.jalvelio.ui.log.LogView;
import com.jalvelio.ui.log.ViewLogEvent;
import com.jalvelio.ui.restore.RestorePanel;
import com.jalvelio.ui.restore.RestoreStartedEvent;
import com.jalvelio.ui.restore.progress.RestoreCompletedEvent;
import com.jalvelio.ui.restore.progress.RestoreProgressController;
import com.jalvelio.ui.restore.progress.RestoreProgressHideEvent;
import com.jalvelio.ui.restore.progress.RestoreViewLogEvent;
import com.jalvelio.ui.rollup.progress.RollupCompletedEvent;
import com.jalvelio.ui.rollup.progress.RollupProgressController;
import com.jalvelio.ui.rollup.progress.RollupProgressHideEvent;
import com.jalvelio.ui.rollup.progress.RollupViewLogEvent;
import com.jalvelio.ui.selection.report.generator.progress.ReportGenerationEvent;
import com.jalvelio.ui.selection.report.generator.progress.ReportGenerationProgressController;
import com.jalvelio.ui.selection.report.generator.progress.ReportGenerationProgressHideEvent;
import com.jalvelio.ui.settings.AccountSetting;
import com.jalvelio.ui.snapshot.SnapshotImportChangeEvent;
import com.jalvelio.ui.tasks.TasksController;
import com.jalvelio.ui.telemetry.EventName;
import com.jalvelio.ui.telemetry.PropertyName;
import com.jalvelio.ui.update.UpdateCheckStarted;
import com.jalvelio.ui.update.UpdateInstallController;
import com.jalvelio.ui.update.UpdateModel;
import com.jalvelio.ui.update.UpdateView;
import com.jalvelio.ui.wizard.account.AccountWizardCompletedEvent;
import com.jalvelio.ui.wizard.setup.SetupWizardCompletedEvent;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Most state sits in final fields set once by the constructor. The atomics exist because they are
 * touched both from the status timer thread and from bus handlers.
 */
class MainWindowImpl implements MainWindow
{

  private static final Logger LOGGER = LoggerFactory.getLogger(MainWindowImpl.class);

  private final JFrame frame;

  private final RestorePanel restorePanel;

  private final JTabbedPane tabbedPane;

  private final ToolBar toolBar;

  private final UiAppArguments arguments;

  private final LogView logView;

  private final UiAppSettings settings;

  private final TasksController tasksController;

  /**
   * Counts startup steps still outstanding. Each step ends by decrementing it, and only the step
   * that brings it to 0 completes or aborts startup.
   */
  private final AtomicInteger initializationTasksPending = new AtomicInteger(1);

  /**
   * Set only by the failure handler and read when the counter reaches 0. A failure reported before
   * the constructor's own step finishes therefore still ends in the error dialog.
   */
  private final AtomicBoolean initialisationFailed = new AtomicBoolean();

  private final MainWindowModel config;

  private final JSplitPane hsplit;

  private final EventBus eventBus;

  /**
   * Index of the tab last left through switchToLogPanel or switchToBackupPanel, starting at
   * BACKUP_TAB. A cancelled restore password prompt returns to this tab.
   */
  private int tabSelectionIndex;

  private final StringResource strRes;

  /**
   * Null until an account is read from settings or arrives in an AccountDtoChangedEvent. It is
   * read inside runnables that the status timer queues on the EDT.
   */
  private final AtomicReference<AccountDto> currentAccount = new AtomicReference<>();

  /**
   * Host of the persisted web server address, left empty when none was stored. It is only used in
   * the remote connection status texts.
   */
  private String remoteServerEndpoint = "";

  private AccountSetting accountSetting;

  private final UiPersistenceNodeResolver persistenceNodeResolver;

  /**
   * Builds every component eagerly but leaves the frame's content pane untouched. The assembled
   * layout is installed by initialisationSucceeded once both startup steps are done, and the
   * constructor's own final call to it is one of those steps.
   */
  MainWindowImpl(final JFrame frame, final MainWindowModel model) throws Exception
  {
    super();
    this.frame = frame;
    config = model;
    arguments = model.uiAppArguments();
    settings = model.uiAppSettings();
    strRes = model.strRes();
    accountSetting = model.getAccountSetting();
    persistenceNodeResolver = model.getPersistenceNodeResolver();
    eventBus = model.eventBus();
    // Registered before addModes runs, so a backup-mode success or failure event posted from then
    // on reaches the handlers below.
    eventBus.register(this);

    tabSelectionIndex = TabChangeListener.BACKUP_TAB;

    // Raises the pending count from 1 to 2. One count belongs to the constructor's closing call,
    // the other to the backup-mode success or failure event.
    initializationTasksPending.incrementAndGet();
    model.backupModeUI().addModes();

    logView = model.logView();
    tabbedPane = new JTabbedPane();
    tabbedPane.setFont(model.uiStyles().getTabsFont());

    // Add Source panel
    JPanel tabpanel = new JPanel(new BorderLayout());
    tabpanel.add(model.backupModeUI().getUI(), BorderLayout.CENTER);
    tabbedPane.addTab(strRes.getString("ui.mainwindow.backup.selection"),
                      model.uiImages().getIcon(UiImage.BACKUP), tabpanel);
    // Tabs are added in the order of the TabChangeListener indices: backup, restore, logs. Code
    // below selects tabs by those indices, so reordering tabs here breaks restore and log
    // handling.
    tabbedPane.setMnemonicAt(TabChangeListener.BACKUP_TAB, KeyEvent.VK_B);

    // Add Restore panel
    tabpanel = new JPanel(new BorderLayout());
    // At this point tabpanel refers to the Restore tab's still-empty panel. The restore UI is put
    // into it further down, once the restore panel has been created.
    tabbedPane.addTab(strRes.getString("ui.mainwindow.restore"),
                      model.uiImages().getIcon(UiImage.SERVER), tabpanel);
    tabbedPane.setMnemonicAt(TabChangeListener.RESTORE_TAB, KeyEvent.VK_R);


    tabbedPane.addTab(strRes.getString("ui.mainwindow.logs"),
                      model.uiImages().getIcon(UiImage.LOGS), logView.getUI());
    tabbedPane.setMnemonicAt(TabChangeListener.LOG_TAB, KeyEvent.VK_L);

    // Add status bar
    JLabel status = new JLabel(strRes.getString("ui.service.ready"));
    status.setBorder(new EmptyBorder(0, 5, 0, 0));
    final StatusBar statusPanel = new StatusBar();
    statusPanel.add(status);
    statusPanel.addFiller();


    JLabel backgroundProcess = model.getBackgroundTaskController().createStatusLabel(frame);
    statusPanel.add(backgroundProcess);

    toolBar = model.toolBar();

    // Add the main user interface
    JPanel main = new JPanel(new BorderLayout(2, 3));

    // Paints a vertical gradient behind the toolbar instead of a flat background.
    JPanel toolBarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0))
    {
      @Override
      public void paintComponent(final Graphics g)
      {
        Graphics2D g2d = (Graphics2D) g;
        Paint gradient;
        // Cyclic gradient: with a height of 40 it runs from the background colour at y=0 to the
        // brighter colour at y=20, then back to the background at y=40.
        gradient = new GradientPaint(0, 0, getBackground(), 0, getHeight() / 2.0F, getBackground().brighter()
          , true);
        g2d.setPaint(gradient);
        g.fillRect(0, 0, getWidth(), getHeight());
      }
    };
    toolBarPanel.add(toolBar);

    JPanel topPanel = new JPanel(new BorderLayout(0, 0));
    topPanel.setBorder(BorderFactory.createRaisedBevelBorder());
    topPanel.add(toolBarPanel, BorderLayout.WEST);

    final JLabel logo = new JLabel(model.uiImages().getIcon(UiImage.POWERED_TB));
    logo.setHorizontalTextPosition(SwingConstants.CENTER);
    logo.setVerticalTextPosition(SwingConstants.BOTTOM);
    topPanel.add(logo, BorderLayout.EAST);

    restorePanel = model.restorePanelFactory().create(this.frame, model.settings());

    // tabpanel still holds the Restore tab's panel created above, so the restore UI is placed into
    // that tab here.
    tabpanel.add(restorePanel.getUI(), BorderLayout.CENTER);

    // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT means F5 refreshes the restore panel only while keyboard
    // focus is inside it.
    restorePanel.getUI().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
      put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh_panel");

    restorePanel.getUI().getActionMap().put("refresh_panel", new AbstractAction()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        restorePanel.refresh();
      }
    });

    JPanel mainPanel = new JPanel(new BorderLayout(0, 0));
    mainPanel.add(tabbedPane, BorderLayout.CENTER);

    main.add(topPanel, BorderLayout.NORTH);
    main.add(mainPanel, BorderLayout.CENTER);
    main.add(statusPanel, BorderLayout.SOUTH);

    hsplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    hsplit.setLeftComponent(main);

    // The listener gets this window, so tab changes can reach the switchTo methods that keep
    // tabSelectionIndex and the toolbar in step.
    tabbedPane.addChangeListener(new TabChangeListener(this, tabbedPane, model.backupAction(), model
      .sizeAction()));

    // A zero divider size hides the split pane's divider.
    hsplit.setDividerSize(0);

    // Developer-only shortcut that throws on the event dispatch thread
    main.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
      put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK),
          "edt_throw_ex");

    main.getActionMap().put("edt_throw_ex", new AbstractAction()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        // Outside developer mode the keystroke does nothing.
        if (model.getDeveloperMode().isDeveloperMode())
        {
          throw new RuntimeException("Catch me if you can");
        }
      }
    });

    tasksController = model.tasksController();

    BackupProgressController backupProgressController = model.backupProgressControllerFactory().create(
      this.frame, model.isRemoteUI(), model.isAllowHideProgressDialog());
    // Unlike the other task types, backups wrap their controller so extra work runs after a backup
    // finishes.
    tasksController.register("BackupTask", (taskId, taskCompletionCallback) ->
        backupProgressController.activate(taskId, () -> {
          // The task's own completion callback runs first. Then the restore panel, options
          // listeners and backup mode list are brought up to date with the new backup.
          taskCompletionCallback.completed();
          restorePanel.backupCompleted();
          eventBus.post(OptionsChangedEvent.INSTANCE);
          model.backupModeUI().refreshModes();
        }));

    RestoreProgressController restoreProgressController = model.restoreProgressControllerFactory().create(
      this.frame, model.isRemoteUI(), model.isAllowHideProgressDialog());
    tasksController.register("RestoreTask", restoreProgressController);

    RollupProgressController rollupProgressController = model.rollupProgressControllerFactory().create(
      this.frame, model.isRemoteUI(), model.isAllowHideProgressDialog());
    tasksController.register("LocalCopyRollupTask", rollupProgressController);

    // Receives false where the other progress controller factories receive
    // isAllowHideProgressDialog().
    final ReportGenerationProgressController reportGenerationProgressController =
      model.reportGenerationProgressControllerFactory().create(
      this.frame, model.isRemoteUI(), false);
    tasksController.register("SelectionReportTask", reportGenerationProgressController);

    final CheckAndDownloadProgressController checkAndDownloadProgressController =
      model.checkAndDownloadProgressControllerFactory().create(this.frame, model.isAllowHideProgressDialog());
    tasksController.register("CheckAndDownloadUpdateTask", checkAndDownloadProgressController);


    AnalysisProgressController analysisProgressController = model.analysisProgressControllerFactory().create(this.frame
      , model.isRemoteUI(), model.isAllowHideProgressDialog());
    tasksController.register("ScanAnalysisTask", analysisProgressController);


    // One UpdateModel is shared by the update check controller and the update install controller.
    final UpdateModel updateModel = new UpdateModel(model.restService());
    tasksController.register("CheckUpdateTask", model.updateCheckControllerFactory().create(
      this.frame, updateModel), false);

    tasksController.register("UpdateInstallTask", createUpdateInstallController(updateModel), false);

    tasksController.register("RestoreSourcePreparationTask", model.restoreSourcePreparationUiController(),
                             false);

    tasksController.register("ArchivingTask",
                             model.archivingProgressControllerFactory().create(this.frame, model.isRemoteUI(),
                                                                               model.isAllowHideProgressDialog()));

    this.frame.addWindowListener(new MainWindowWindowListener(model.eventBus()));

    // A missing persisted address leaves remoteServerEndpoint empty. A missing account leaves
    // currentAccount null.
    Optional<WebServerAddress> webServerAddress = model.getWebServerAddressPersistence().read();
    webServerAddress.ifPresent(address -> remoteServerEndpoint = address.getHost());
    accountSetting.getAccount().ifPresent(currentAccount::set);

    // Sets an initial connected icon so the label has one before the first status check, about a
    // second later.
    status.setIcon(model.uiImages().getIcon(model.isRemoteUI() ? UiImage.REMOTE_CONNECTED
                                                               : UiImage.SERVICE_CONNECTED));
    final OfflineDialog offlineDialog = new OfflineDialog(this.frame, model.uiStyles(), model.uiImages(),
                                                          model.isRemoteUI(), strRes);
    // Runs on the Timer's background thread. Every Swing change it makes is therefore queued onto
    // the EDT with invokeLater.
    TimerTask checkServiceStatusTask = new TimerTask()
    {
      // Kept per task instance, so the mismatch dialog and exit are queued at most once even
      // though checks continue every second.
      private final AtomicBoolean versionMismatchDetected = new AtomicBoolean();

      @Override
      public void run()
      {
        try
        {
          // getForObject() throws an exception if status code is NOT 2xx (successful)
          model.restService().getForObject("status", HttpStatus.class);
          // If we get here, the service is online
          SwingUtilities.invokeLater(() -> {
            // Remote windows show the current account name in the title. The format receives null
            // when no account is known.
            if (config.isRemoteUI())
            {
              final String shortTitle = config.brand().getShortTitle();
              frame.setTitle(strRes.format("ui.remote.title.0.to.1", getCurrentAccountName(), shortTitle));
            }
            status.setText(model.isRemoteUI() ?
                             model.strRes().format("ui.remote.connected.0.to.1", remoteServerEndpoint,
                                                   getCurrentGroupAndAccountName())
                                              : model.strRes().getString("ui.service.ready"));
            status.setIcon(model.uiImages().getIcon(
              model.isRemoteUI() ? UiImage.REMOTE_CONNECTED : UiImage.SERVICE_CONNECTED));
            offlineDialog.setVisible(false);
          });
        }
        catch (HttpClientErrorException ex)
        {
          // A 412 Precondition Failed answer is treated as a client/service version mismatch, not
          // as the service being offline.
          if (ex.getStatusCode() == HttpStatus.PRECONDITION_FAILED)
          {
            if (!versionMismatchDetected.get())
            {
              versionMismatchDetected.set(true);
              SwingUtilities.invokeLater(() -> {
                offlineDialog.setVisible(false);
                JOptionPane.showMessageDialog(null, strRes.format("ui.version.mismatch.please.restart"),
                                              strRes.format("ui.error"), JOptionPane.ERROR_MESSAGE);
                // Runs on the EDT after the modal dialog is dismissed and ends the process with
                // status -1.
                Runtime.getRuntime().exit(-1);
              });
            }
          }
          else
          {
            // Any other 4xx answer is shown the same way as an unreachable service.
            SwingUtilities.invokeLater(() -> {

              status.setText(model.isRemoteUI() ?
                               model.strRes()
                                    .format("ui.remote.connection.interrupted.0.to.1.retrying",
                                            remoteServerEndpoint, getCurrentGroupAndAccountName())
                                                : model.strRes().getString("ui.service.not.responding"));
              status.setIcon(model.uiImages().getIcon(model.isRemoteUI() ? UiImage.REMOTE_ERROR
                                                                         : UiImage.SERVICE_ERROR));
              offlineDialog.setVisible(true);
            });
          }
        }
        catch (RuntimeException ex)
        {
          SwingUtilities.invokeLater(() -> {
            status.setText(model.isRemoteUI() ?
                             model.strRes().format("ui.remote.connection.interrupted.0.to.1.retrying",
                                                   remoteServerEndpoint, getCurrentGroupAndAccountName()) :
                             model.strRes().getString("ui.service.not.responding"));
            status.setIcon(model.uiImages().getIcon(
              model.isRemoteUI() ? UiImage.REMOTE_ERROR : UiImage.SERVICE_ERROR));
            offlineDialog.setVisible(true);
          });
        }
      }
    };

    // A daemon timer, so it does not keep the JVM alive. The first check runs after 1000 ms and
    // later checks follow at 1000 ms fixed-delay intervals.
    Timer timer = new Timer(true);
    timer.schedule(checkServiceStatusTask, 1000, 1000);

    // The constructor's own startup step. With the counter at 2 this only lowers it to 1, and the
    // backup-mode event finishes startup.
    initialisationSucceeded();
  }

  /**
   * Returns null, not an empty string, when no account is set. This differs from
   * getCurrentGroupAndAccountName.
   */
  private String getCurrentAccountName()
  {
    final AccountDto account = currentAccount.get();
    if (account == null)
    {
      return null;
    }
    return account.getName();
  }

  /**
   * Joins group and name with a backslash, for example group "Office" and name "Laptop" give
   * "Office\Laptop". With no account it returns "".
   */
  private String getCurrentGroupAndAccountName()
  {
    final AccountDto account = currentAccount.get();
    if (account == null)
    {
      return "";
    }
    return account.getGroup() + "\\" + account.getName();
  }

  /**
   * The only place the process is ended with System.exit. The FindBugs DM_EXIT warning is
   * suppressed here.
   */
  @SuppressFBWarnings({"DM_EXIT"})
  private void exit(final int exitCode)
  {
    System.exit(exitCode);
  }

  @Subscribe
  public void handleInitialisationSucceeded(final BackupModeInitialisationSucceededEvent event)
  {
    initialisationSucceeded();
  }

  /**
   * Requires the UI thread. Each call consumes one pending count, and only the call that reaches 0
   * goes on to finish or abort startup.
   */
  private void initialisationSucceeded()
  {
    config.uiPreconditions().checkUiThread();
    if (initializationTasksPending.decrementAndGet() != 0)
    {
      return;
    }
    // A failure recorded earlier wins even when this success step is the last one, so startup
    // never completes after a failed backup-mode initialisation.
    if (initialisationFailed.get())
    {
      showInitialisationFailureAndExit();
      return;
    }
    final long jvmUpTimeMs = ManagementFactory.getRuntimeMXBean().getUptime();
    // Rounds up for the log line, for example an uptime of 2300 ms is logged as 3.0. The telemetry
    // metric below keeps the raw 2300.0 ms.
    final double jvmUpTimeSeconds = Math.ceil(((double) jvmUpTimeMs) / 1000.0);
    LOGGER.info("Backup client initialisation completed in " + jvmUpTimeSeconds);
    final Map<String, String> properties = Maps.newHashMap();
    properties.put(PropertyName.REMOTE.getKey(), Boolean.toString(config.isRemoteUI()));
    final Map<String, Double> metrics = Maps.newHashMap();
    metrics.put(PropertyName.INITIALISATION.getKey(), (double) jvmUpTimeMs);
    config.getTelemetry().trackEvent(EventName.UI_STARTUP.getName(), properties, metrics);

    // The divider is placed at 70% of the width only when a right component has been attached.
    if (hsplit.getRightComponent() != null)
    {
      hsplit.setDividerLocation(0.7);
    }
    final Container contentPane = frame.getContentPane();
    // Replaces whatever the frame showed before startup finished with the assembled split pane,
    // menu bar and default cursor.
    contentPane.removeAll();
    final String shortTitle = config.brand().getShortTitle();
    frame.setTitle(config.isRemoteUI() ? strRes.format("ui.remote.title", shortTitle) : shortTitle);
    frame.setJMenuBar(config.menuBar());
    contentPane.setLayout(new BorderLayout(1, 1));
    contentPane.add(hsplit, BorderLayout.CENTER);
    frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    frame.revalidate();

    // The task controllers start only here, after every task type was registered in the
    // constructor and the layout is in place.
    tasksController.start();
    config.taskProgressEventsController().start();

    // Focus is requested on a later EDT turn, after the revalidate above has laid out the new
    // content.
    SwingUtilities.invokeLater(() -> config.backupModeUI().getUI().requestFocus());

    // An unconnected account always gets the setup wizard, and in that case a requested immediate
    // backup is not started.
    if (!config.getAccountSetting().isConnected())
    {
      final ActionEvent actionEvent = new ActionEvent(frame.getContentPane(), 0, "");
      EventQueue.invokeLater(() -> config.setupWizardAction().actionPerformed(actionEvent));
    }
    else if (arguments.isBackupNow())
    {
      // The flag is cleared before the backup action is queued, so the immediate backup runs only
      // once.
      arguments.setBackupNow(false);
      final ActionEvent actionEvent = new ActionEvent(this, 0, "");
      EventQueue.invokeLater(() -> config.backupAction().actionPerformed(actionEvent));
    }
  }

  /**
   * The exit follows only if this is the last pending startup step. Otherwise the success step
   * that runs last shows the error.
   */
  @Subscribe
  public void handleInitialisationFailed(final BackupModeInitialisationFailedEvent event)
  {
    final Throwable throwable = event.getThrowable();
    LOGGER.error("Error getting and setting backup views", throwable);
    config.uiPreconditions().checkUiThread();
    // Set before the decrement, so a success step that runs afterwards and reaches 0 sees the
    // failure.
    initialisationFailed.set(true);
    // Shares the counter with the success path; the error dialog and exit(1) appear when the last
    // pending step completes, whichever path that is.
    if (initializationTasksPending.decrementAndGet() != 0)
    {
      return;
    }
    showInitialisationFailureAndExit();
  }

  /**
   * The dialog is modal, so the process exits with status 1 only after the user dismisses it.
   */
  private void showInitialisationFailureAndExit()
  {
    JOptionPane.showMessageDialog(frame, "Service could not complete the request, " +
                                         "please restart the service", "Error",
                                  JOptionPane.ERROR_MESSAGE);
    exit(1);
  }

  /**
   * Brings the Restore tab to the front if needed, then starts a restore that is told whether the
   * account is connected.
   */
  @Subscribe
  private void handleRestoreEvent(final RestoreEvent event)
  {
    if (tabbedPane.getSelectedIndex() != TabChangeListener.RESTORE_TAB)
    {
      tabbedPane.setSelectedIndex(TabChangeListener.RESTORE_TAB);
    }
    if (tabbedPane.getSelectedIndex() == TabChangeListener.RESTORE_TAB)
    {
      restorePanel.restore(accountSetting.isConnected());
    }
  }

  /**
   * Instant data is also shown from the Restore tab, and the event shows its own UI over the
   * frame.
   */
  @Subscribe
  private void handleInstantDataEvent(final InstantDataLaunchEvent event)
  {
    if (tabbedPane.getSelectedIndex() != TabChangeListener.RESTORE_TAB)
    {
      tabbedPane.setSelectedIndex(TabChangeListener.RESTORE_TAB);
    }
    event.show(frame);
  }

  /**
   * Each started event only hands its task id to tasksController, which holds the progress
   * controllers registered in the constructor.
   */
  @Subscribe
  private void handleReportGenerationStarted(ReportGenerationEvent event)
  {
    tasksController.activate(event.getTaskId());
  }

  @Subscribe
  private void handleArchiveStarted(ArchivingStartedEvent event)
  {
    tasksController.activate(event.getTaskId());
  }

  @Subscribe
  private void handleInsightScanStarted(InsightScanStartedEvent event)
  {
    tasksController.activate(event.getTaskId());
  }

  @Subscribe
  public void handleRestoreStarted(final RestoreStartedEvent event)
  {
    tasksController.activate(event.getTaskId());
  }

  @Subscribe
  public void handleUpdateCheckStarted(final UpdateCheckStarted event)
  {
    tasksController.activate(event.getTaskId());
  }

  @Subscribe
  public void handleCheckAndDownloadStarted(final CheckAndDownloadEvent event)
  {
    tasksController.activate(event.getTaskId());
  }

  /**
   * Hiding any of these progress dialogs ends the UI through doExit, which records telemetry and
   * saves window placement first.
   */
  @Subscribe
  public void handleBackupProgressHideEvent(final BackupProgressHideEvent event)
  {
    doExit();
  }

  @Subscribe
  public void handleRestoreProgressHideEvent(final RestoreProgressHideEvent event)
  {
    doExit();
  }

  @Subscribe
  public void handleArchivingProgressHideEvent(final ArchivingProgressHideEvent event)
  {
    doExit();
  }

  @Subscribe
  public void handleRollupProgressHideEvent(final RollupProgressHideEvent event)
  {
    doExit();
  }

  @Subscribe
  public void handleSelectionReportGenerationProgressHideEvent(final ReportGenerationProgressHideEvent event)
  {
    doExit();
  }

  @Subscribe
  private void handleExitEvent(final ExitEvent exitEvent)
  {
    doExit();
  }

  /**
   * The view-log events are all passed to selectLog unchanged, so their own activation flag
   * decides whether the Logs tab is brought forward.
   */
  @Subscribe
  public void handleBackupProgressViewLogsEvent(final BackupViewLogEvent event)
  {
    selectLog(event);
  }

  @Subscribe
  public void handleRollupProgressViewLogsEvent(final RollupViewLogEvent event)
  {
    selectLog(event);
  }

  @Subscribe
  public void handleRestoreProgressViewLogsEvent(final RestoreViewLogEvent event)
  {
    selectLog(event);
  }

  @Subscribe
  public void handleArchivingProgressViewLogsEvent(final ArchivingViewLogEvent event)
  {
    selectLog(event);
  }

  @Subscribe
  public void handleScanAnalysisProgressViewLogsEvent(final AnalysisViewLogEvent event)
  {
    selectLog(event);
  }

  /**
   * Completion events are turned into view-log events with activation off. The matching log entry
   * is selected or refreshed without switching away from the current tab.
   */
  @Subscribe
  public void handleBackupCompletedEvent(final BackupCompletedEvent event)
  {
    selectLog(new BackupViewLogEvent(event.getTaskTime(), false));
  }

  @Subscribe
  public void handleRollupCompletedEvent(final RollupCompletedEvent event)
  {
    // nothing to do
  }

  @Subscribe
  public void handleRestoreCompletedEvent(final RestoreCompletedEvent event)
  {
    selectLog(new RestoreViewLogEvent(event.getTaskTime(), false));
  }

  @Subscribe
  public void handleArchivingCompletedEvent(final ArchivingCompletedEvent event)
  {
    selectLog(new ArchivingViewLogEvent(event.getTaskTime(), false));
  }

  private boolean isLogTabSelected()
  {
    return tabbedPane.getSelectedIndex() == TabChangeListener.LOG_TAB;
  }

  /**
   * Queued on the EDT because events may arrive from other threads. With activation requested it
   * switches to Logs and selects the entry. If Logs is already showing it only refreshes the
   * content. Otherwise it selects the entry without showing the tab.
   */
  private void selectLog(final ViewLogEvent event)
  {
    SwingUtilities.invokeLater(() -> {
      if (event.isActivationRequested())
      {
        tabbedPane.setSelectedIndex(TabChangeListener.LOG_TAB);
        logView.setItemFromEvent(event.getPrefix(), event.getTime());
      }
      else if (isLogTabSelected())
      {
        logView.refreshLogContent();
      }
      else
      {
        logView.setItemFromEvent(event.getPrefix(), event.getTime());
      }
    });
  }

  /**
   * Gets the shared UpdateModel, so installs work from the same state the update check fills in.
   */
  private UpdateInstallController createUpdateInstallController(final UpdateModel model)
  {
    UpdateView view = new UpdateView(frame, config.strRes());

    return new UpdateInstallController(model, view);
  }

  /**
   * setSelectedComponent throws IllegalArgumentException for a component that is not itself a tab.
   * The loop retries with each parent until one is, for example the backup UI fails and its
   * enclosing tab panel succeeds.
   */
  private void showPage(Component component)
  {
    // Walk up the parent chain until a component that is a tab is found
    IllegalArgumentException error = null;
    while (component != null)
    {
      try
      {
        tabbedPane.setSelectedComponent(component);
        return;
      }
      catch (IllegalArgumentException e)
      {
        error = e;
        component = component.getParent();
      }
    }
    // If no ancestor is a tab, the last exception is rethrown. A null argument simply does
    // nothing.
    if (error != null)
    {
      throw error;
    }
  }

  /**
   * Errors never escape: unknown names and failures to select a tab are logged, and a null page is
   * ignored.
   */
  @Override
  public void showPage(String page)
  {
    if (page == null)
    {
      return;
    }
    try
    {
      // Trimmed and lower-cased with the default locale, so " Logs " matches "logs". Both "log"
      // and "logs" select the Logs tab.
      page = page.trim().toLowerCase();
      switch (page)
      {
        case "backup":
          showPage(config.backupModeUI().getUI());
          break;
        case "restore":
          showPage(restorePanel.getUI());
          break;
        case "log":
        case "logs":
          showPage(logView.getUI());
          break;
        default:
          LOGGER.error("Unknown page: \"" + page + "\"");
          break;
      }
    }
    catch (IllegalArgumentException e)
    {
      LOGGER.error("Could not set active page to \"" + page + "\"", e);
    }
    catch (IndexOutOfBoundsException e)
    {
      LOGGER.error("Could not set active page index for \"" + page + "\"", e);
    }
  }

  /**
   * Persists the frame placement, state and look and feel. A failed save is reported in a dialog
   * whose title is the exception message, and exit still goes ahead.
   */
  private void saveLbSettings()
  {
    int currentState = frame.getExtendedState();

    // revert from maximized to normal before obtaining the window size
    if (currentState == Frame.MAXIMIZED_BOTH)
    {
      frame.setExtendedState(Frame.NORMAL);
    }

    populateLbSettings(currentState);

    try
    {
      config.uiAppSettingsPersistence().save(settings, persistenceNodeResolver);
    }
    catch (Exception e)
    {
      JOptionPane.showMessageDialog(frame, strRes.getString("ui.settings.could.not.be.saved"), e.getMessage(),
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Expects currentState to be the state from before any un-maximizing, so a maximized window is
   * stored as maximized with its normal bounds.
   */
  private void populateLbSettings(final int currentState)
  {
    final Dimension size = frame.getSize();
    final Point location = frame.getLocation();

    settings.setPlacement(location.x, location.y, size.width, size.height);
    settings.setExtendedState(currentState);

    final Rectangle placement = settings.getPlacement();

    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug("saving main window position");
      LOGGER.debug("mainh: " + placement.height);
      LOGGER.debug("mainw: " + placement.width);
      LOGGER.debug("mainx: " + placement.x);
      LOGGER.debug("mainy: " + placement.y);
    }

    settings.setLookAndFeel(UIManager.getLookAndFeel().getClass().getName());
  }

  /**
   * Called by the hide and exit handlers. Telemetry is recorded and closed, then settings are
   * saved, then the process ends with status 0.
   */
  private void doExit()
  {
    final Map<String, Double> metrics = Maps.newHashMap();
    // Uptime is rounded up to whole seconds here, for example 61200 ms gives 62.0.
    final double jvmUpTimeSeconds = Math.ceil(((double) ManagementFactory.getRuntimeMXBean().getUptime()) / 1000.0);
    metrics.put(PropertyName.RUNTIME.getKey(), jvmUpTimeSeconds);
    config.getTelemetry().trackEvent(EventName.UI_SHUTDOWN.getName(), Collections.emptyMap(), metrics);
    config.getTelemetry().close();

    saveLbSettings();
    exit(0);
  }

  /**
   * Shows the summary in the toolbar and deactivates the restore panel. It also records the tab
   * index so a cancelled restore password can return here.
   */
  @Override
  public void switchToLogPanel()
  {
    config.uiPreconditions().checkUiThread();
    config.getTelemetry().trackPageView(EventName.LOG_VIEW.getName());
    restorePanel.deactivate();
    toolBar.setSummaryVisible(true);
    tabSelectionIndex = tabbedPane.getSelectedIndex();
  }

  @Override
  public void switchToBackupPanel()
  {
    config.uiPreconditions().checkUiThread();
    config.getTelemetry().trackPageView(EventName.BACKUP_VIEW.getName());
    restorePanel.deactivate();
    toolBar.setSummaryVisible(false);
    tabSelectionIndex = tabbedPane.getSelectedIndex();
  }

  /**
   * Unlike the other two switch methods it leaves tabSelectionIndex alone. The index therefore
   * keeps pointing at the tab shown before Restore.
   */
  @Override
  public void switchToRestorePanel()
  {
    config.uiPreconditions().checkUiThread();
    config.getTelemetry().trackPageView(EventName.RESTORE_VIEW.getName());
    if (tabbedPane.getSelectedIndex() != TabChangeListener.RESTORE_TAB)
    {
      tabbedPane.setSelectedIndex(TabChangeListener.RESTORE_TAB);
    }
    toolBar.setSummaryVisible(false);
    restorePanel.activate();
  }

  private boolean isRestoreTabSelected()
  {
    return tabbedPane.getSelectedIndex() == TabChangeListener.RESTORE_TAB;
  }

  private void snapshotsSetupChanged()
  {
    restorePanel.snapshotsSetupChanged();
  }

  /**
   * Notifies options listeners before the restore panel. The setup wizard handler below skips the
   * options event.
   */
  @Subscribe
  private void handleAccountWizardCompletedEvent(final AccountWizardCompletedEvent event)
  {
    config.eventBus().post(OptionsChangedEvent.INSTANCE);
    restorePanel.accountWizardCompleted();
  }

  @Subscribe
  private void handleSetupWizardCompletedEvent(final SetupWizardCompletedEvent event)
  {
    restorePanel.accountWizardCompleted();
  }

  /**
   * Snapshot changes reach the restore panel only while the Restore tab is showing.
   */
  @Subscribe
  private void handleSnapshotRecoveryDialogEvent(final SnapshotImportChangeEvent event)
  {
    if (isRestoreTabSelected())
    {
      snapshotsSetupChanged();
    }
  }

  /**
   * Only a cancelled restore password moves the selection back, to the tab recorded by the last
   * backup or log switch.
   */
  @Subscribe
  public void handleGuiPasswordCancelEvent(final GuiPasswordCancelEvent event)
  {
    if (event.getType().equals(GuiPasswordEvent.EventType.RESTORE))
    {
      tabbedPane.setSelectedIndex(tabSelectionIndex);
    }
  }

  @Subscribe
  public void handleGuiPasswordStopEvent(final GuiPasswordStopEvent event)
  {
    // nothing to do
  }

  /**
   * The new account is picked up by the next status check when it rebuilds the title and status
   * text.
   */
  @Subscribe
  private void handleEvent(final AccountDtoChangedEvent event)
  {
    currentAccount.set(event.getAccount());
  }

  /**
   * Only a change to the local backup copy location refreshes the restore panel's backup list.
   */
  @Subscribe
  private void handleLocationChangedEvent(final LocationChangedEvent event)
  {
    if (event.getType().equals(WorkingFolderOption.EDIT_LOCAL_BACKUP_COPY))
    {
      restorePanel.refreshBackupList();
    }
  }

}
