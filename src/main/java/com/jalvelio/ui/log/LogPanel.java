/*
 * Shows a list of logs in a fixed 180 pixel column on the left and the selected log's content on
 * the right, either its full text or a summary. List reloads run through AsyncRequestService.
 * Every selection change, summary-mode event or showing of the panel ends in refreshContent, which
 * picks a log viewer, a summary worker or an info panel. Summary workers and view loaders work off
 * the UI thread and report back through callbacks that first check they are still the tracked
 * worker or the active viewer, so late results from a replaced one are dropped. activeView,
 * activeLogViewer, activeWorker and currentLog are shared state changed on the UI thread.
 */
package com.jalvelio.ui.log;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.log.Log;
import com.jalvelio.dto.log.LogContent;
import com.jalvelio.dto.log.LogContentType;
import com.jalvelio.dto.log.LogType;
import com.jalvelio.dto.tasks.SummaryProgress;
import com.jalvelio.dto.tasks.SummarySuccess;
import com.jalvelio.shared.flags.BetaFeatureFlag;
import com.jalvelio.shared.logs.Logs;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiInfoPanel;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.filechooser.local.UiLocalFileChooserFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class LogPanel extends JPanel implements ListSelectionListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogPanel.class);
    static final Color DARK_GREEN = new Color(0, 128, 0);
    private final LogFileService service;
    private final SummaryPanel summaryPanel;
    private final UiInfoPanel infoPanel;
    private final LogCellRenderer cellRenderer;
    private final UiPreconditions uiPreconditions;
    private final AsyncRequestService asyncRequestService;
    private final JPanel contentPanel;
    private final JScrollPane logListScrollPane;
    private final JList<Log> logList;
    private final LogModel model;
    private final StringResource strRes;
    private final UiDeveloperMode uiDeveloperMode;
    private final UiLocalFileChooserFactory uiLocalFileChooserFactory;
    /**
     * The component installed in contentPanel. setActiveView skips reinstalling it while
     * unchanged, and releaseWorker resets it to null so the next setActiveView always installs.
     */
    private JComponent activeView = null;
    /**
     * The viewer whose load outcome may still change the content; failure callbacks and finished
     * loads from any other viewer are ignored.
     */
    private LogViewer activeLogViewer = null;
    /**
     * The summary worker whose callbacks are honoured, or null when none is tracked.
     */
    private SummaryWorker activeWorker = null;
    /**
     * Together with summaryMode, the log and mode last shown; refreshContent does nothing while
     * both still match.
     */
    private Log currentLog = null;
    private boolean summaryMode;
    /**
     * The latest view loader; starting another load cancels it.
     */
    private ViewLoader viewLoader;

    @Autowired
    LogPanel(
            final StringResource strRes,
            final LogModel model,
            final EventBus eventBus,
            final LogCellRenderer cellRenderer,
            final UiPreconditions uiPreconditions,
            final UiImages uiImages,
            final AsyncRequestService asyncRequestService,
            final LogFileListCellRenderer logFileListCellRenderer,
            final LogFileService logFileService,
            final UiStyles styles,
            final UiDeveloperMode uiDeveloperMode,
            final UiLocalFileChooserFactory uiLocalFileChooserFactory
    ) {
        // The first column is fixed at 180 pixels, there is no gap, and the second column takes
        // the remaining width.
        super(new MigLayout("ins 0, fill", "[180!]0[fill]"));
        this.cellRenderer = cellRenderer;
        this.uiPreconditions = uiPreconditions;
        this.asyncRequestService = asyncRequestService;
        this.model = model;
        this.strRes = strRes;
        this.uiDeveloperMode = uiDeveloperMode;
        this.uiLocalFileChooserFactory = uiLocalFileChooserFactory;

        // Registration lets the EventBus deliver SummaryChangedEvent to handleSummaryChangedEvent.
        eventBus.register(this);

        // The JList sizes every cell from this prototype instead of measuring each entry; it
        // carries the backup date format string and an empty summary.
        Log prototype = new Log(
                "",
                LogType.BACKUP,
                new LogContent(
                        LogContentType.FULL,
                        strRes.getString("backup.date.string.format"),
                        0
                ),
                Optional.empty()
        );

        logList = new JList<>();
        logList.setPrototypeCellValue(prototype);
        logList.setCellRenderer(logFileListCellRenderer);
        logList.addListSelectionListener(this);

        logListScrollPane = new JScrollPane(logList);

        // F5 on the focused list reloads the list from the service, which then refreshes the
        // content.
        logList.getInputMap(WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");

        logList.getActionMap().put("refresh", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateLogFileList();
            }
        });

        // The popup menu is offered only while at least one of the save or remove beta flags is
        // on.
        logList.addMouseListener(new MouseAdapter() {
            private boolean isEnabled() {
                return uiDeveloperMode.isFeatureEnabled(BetaFeatureFlag.UI_SAVE_LOGS)
                        || uiDeveloperMode.isFeatureEnabled(BetaFeatureFlag.UI_REMOVE_LOGS);
            }

            // Both press and release are passed on because platforms differ in which one is the
            // popup trigger; showPopupMenu ignores the one that is not.
            @Override
            public void mousePressed(MouseEvent e) {
                if (isEnabled()) {
                    showPopupMenu(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (isEnabled()) {
                    showPopupMenu(e);
                }
            }
        });

        contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBackground(Color.WHITE);
        contentPanel.setOpaque(true);
        contentPanel
                .getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
        contentPanel.getActionMap().put("refresh", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // While a log viewer is active F5 here does nothing. Otherwise refreshContent
                // runs, which still returns early if the same log is shown in the same mode.
                if (activeLogViewer != null) {
                    return;
                }
                refreshContent();
            }
        });

        summaryPanel = new SummaryPanel(strRes, styles);
        // Both panels take the list's scroll pane border so the two sides match.
        summaryPanel.setBorder(logListScrollPane.getBorder());

        infoPanel = new UiInfoPanel(strRes, uiImages);
        infoPanel.getUI().setBorder(logListScrollPane.getBorder());

        add(logListScrollPane, "grow");
        add(contentPanel, "grow");

        this.service = logFileService;

        // Showing the panel reloads the list and its content, and hiding it cancels any summary
        // worker still running, which the next show starts again.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                updateLogFileList();
                refreshContent();
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                // A summary still in progress is forgotten, so refreshContent computes it again.
                if (activeView == summaryPanel) {
                    currentLog = null;
                }
                cancelWorker();
            }
        });
    }

    /**
     * Acts only on a popup trigger over an actual row while the list has a selection. A
     * right-click on an unselected row selects that row alone. A right-click on a row inside a
     * multi-row selection keeps the whole selection, and the menu then acts on all of it.
     */
    private void showPopupMenu(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }

        if (logList.isSelectionEmpty()) {
            return;
        }

        // locationToIndex returns the nearest row even for a point below the last one, so the cell
        // bounds check confirms the click really hit that row.
        int index = logList.locationToIndex(e.getPoint());
        if (index > -1 && logList.getCellBounds(index, index).contains(e.getPoint())) {
            if (!logList.isSelectedIndex(index)) {
                logList.setSelectedIndex(index);
            }
            // The selection is read after a right-click on an unselected row has selected it, so
            // the menu acts on the rows shown selected.
            final List<Log> logs = logList.getSelectedValuesList();

            JPopupMenu menu = new JPopupMenu();

            if (uiDeveloperMode.isFeatureEnabled(BetaFeatureFlag.UI_SAVE_LOGS)) {
                // One selected log gives the singular label; two or more give the plural.
                String name = logs.size() == 1
                        ? strRes.format("ui.log.export.log")
                        : strRes.format("ui.log.export.logs");

                menu.add(new JMenuItem(new AbstractAction(name) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        exportLogs(logs);
                    }
                }));
            }

            if (uiDeveloperMode.isFeatureEnabled(BetaFeatureFlag.UI_REMOVE_LOGS)) {
                String name = logs.size() == 1
                        ? strRes.format("ui.log.remove.log")
                        : strRes.format("ui.log.remove.logs");

                menu.add(new JMenuItem(new AbstractAction(name) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        removeLogs(logs);
                    }
                }));
            }

            menu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * Asks for a directory, starting from the cached path. If the chooser returns nothing, nothing
     * is saved; otherwise the save runs asynchronously.
     */
    private void exportLogs(List<Log> logs) {
        uiLocalFileChooserFactory.showDirectoryChooserUsingCachedPath(this).ifPresent(directory -> {
            asyncRequestService.doCommand(
                    () -> service.saveLogs(logs, directory, target -> {
                    }),
                    success -> {
                    }
            );
        });
    }

    /**
     * Offers Remove and Cancel, with Cancel as the default. showOptionDialog returns the index of
     * the chosen option: Remove is 0, which equals YES_OPTION, so the result is true. Cancel gives
     * 1 and closing the dialog gives CLOSED_OPTION, and both give false.
     */
    private boolean confirmAction(UiText messageKey) {
        int answer = JOptionPane.showOptionDialog(
                this,
                messageKey.toText(strRes),
                strRes.getString("ui.confirmation.required"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                new Object[] {
                        strRes.getString("ui.remove"),
                        strRes.getString("ui.cancel")},
                strRes.getString("ui.cancel")
        );

        return answer == JOptionPane.YES_OPTION;
    }

    /**
     * Once confirmed, removal runs asynchronously, and on success the list is reloaded so the
     * removed logs disappear.
     */
    private void removeLogs(List<Log> logs) {
        if (!confirmAction(
                UiText.resource(logs.size() == 1 ? "ui.confirmation.remove.item" : "ui.confirmation.remove.items")
        )) {
            return;
        }

        asyncRequestService.doCommand(
                () -> service.removeLogs(logs),
                success -> updateLogFileList()
        );
    }

    @Subscribe
    private void handleSummaryChangedEvent(final LogModel.SummaryChangedEvent event) {
        refreshContent();
    }

    void updateLogFileList() {
        updateLogFileList(() -> {
        });
    }

    /**
     * The wait cursor stays until the request returns and is restored on both success and failure.
     * On success the new list replaces the model, and selectFunction runs after the default
     * selection has been made.
     */
    private void updateLogFileList(final Runnable selectFunction) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        asyncRequestService.doRequestForObject(
                service::logs,
                logs -> {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    updateSelection(selectFunction, logs);
                },
                t -> {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    LOGGER.error(strRes.getString(""), t);
                }
        );
    }

    /**
     * Rebuilds the list model and keeps the previous selection when that log is still present,
     * else selects the first entry, else none. Example: B selected and the new list is [A, C, B],
     * so index 2 is selected; if B is gone from a non-empty list, index 0 is selected.
     */
    private void updateSelection(final Runnable selectFunction, List<Log> logs) {
        Log prevItem = null;
        int prevIndex = logList.getSelectedIndex();
        if (prevIndex != -1) {
            prevItem = logList.getModel().getElementAt(prevIndex);
        }

        // The listener is detached so setModel and setSelectedIndex do not each call
        // refreshContent; it runs once at the end instead.
        logList.removeListSelectionListener(this);
        final LogFileListModel model = new LogFileListModel(logs);
        logList.setModel(model);

        int idx = model.indexOf(prevItem);
        if (idx != -1) {
            logList.setSelectedIndex(idx);
        } else {
            if (model.getSize() > 0) {
                logList.setSelectedIndex(0);
            } else {
                logList.setSelectedIndex(-1);
            }
        }

        logList.addListSelectionListener(this);
        this.repaint();
        // selectFunction runs after the listener is attached again, so a selection it makes also
        // reaches valueChanged.
        selectFunction.run();
        refreshContent();
    }

    @Override
    public void valueChanged(ListSelectionEvent le) {
        // Only the final event of a selection gesture refreshes, not each intermediate step of a
        // drag.
        if (!le.getValueIsAdjusting()) {
            refreshContent();
        }
    }

    private boolean isWorkerTracked(SummaryWorker worker) {
        return activeWorker == worker;
    }

    private void trackWorker(SummaryWorker worker) {
        activeWorker = worker;
    }

    /**
     * Returns the tracked worker and clears it along with activeView. Later callbacks from that
     * worker are then ignored, and the next setActiveView installs its view even if it is the same
     * component.
     */
    private SummaryWorker releaseWorker() {
        SummaryWorker worker = activeWorker;
        activeView = null;
        activeWorker = null;
        return worker;
    }

    private void cancelWorker() {
        uiPreconditions.checkUiThread();
        SummaryWorker worker = releaseWorker();
        if (worker != null) {
            // cancel(false) does not interrupt a running summary. The released worker's later
            // callbacks are dropped because it is no longer tracked.
            worker.cancel(false);
        }
    }

    /**
     * Decides what the right side shows. No selection empties the content panel. The same log in
     * the same mode returns early. Otherwise any summary worker is cancelled. In summary mode a
     * cached summary is shown directly, or one is computed if none is cached. In full mode the
     * full content is shown.
     */
    private synchronized void refreshContent() {
        Log log = logList.getSelectedValue();

        if (log == null) {
            contentPanel.removeAll();
            contentPanel.validate();
            return;
        }

        // Relies on Log.equals, so a reloaded list whose entries are equal to the shown log does
        // not redraw it.
        if (log.equals(currentLog) && summaryMode == model.isSummary()) {
            return;
        }

        summaryMode = model.isSummary();
        currentLog = log;
        cancelWorker();

        if (summaryMode) {
            Optional<LogContent> summary = log.getSummary();
            if (summary.isPresent()) {
                showLog(new UiLog(log, summary.get()));
            } else {
                showSummary(log);
            }
        } else {
            showLog(new UiLog(log, log.getFull()));
        }
    }

    /**
     * A log type that cannot be summarised gets the unavailable notice and no worker. Otherwise
     * the panel is reset to show fresh progress. The worker is tracked before execute so its first
     * callbacks are accepted.
     */
    private void showSummary(Log log) {
        if (!log.getType().isSummarisable()) {
            summaryPanel.unavailable();
            switchInNonLog(summaryPanel);
            return;
        }

        summaryPanel.reset();
        switchInNonLog(summaryPanel);

        SummaryWorker worker = new SummaryWorker(log, service);
        worker.setObserver(new SummaryWorkerObserver(worker, log));
        trackWorker(worker);
        worker.execute();
    }

    /**
     * Forwards each worker callback to the panel together with its own worker, so the panel can
     * drop callbacks from untracked workers. It keeps the log so a finished summary can be stored
     * on it.
     */
    private class SummaryWorkerObserver implements SummaryWorker.Observer {

        private final SummaryWorker worker;
        private final Log log;

        SummaryWorkerObserver(SummaryWorker worker, Log log) {
            this.worker = worker;
            this.log = log;
        }

        @Override
        public void onProgress(SummaryProgress progress) {
            LogPanel.this.onSummaryProgress(worker, progress);
        }

        @Override
        public void onSuccess(SummarySuccess success) {
            LogPanel.this.onSummarySuccess(worker, log, success);
        }

        @Override
        public void onCancelled() {
            LogPanel.this.onSummaryCancelled(worker);
        }

        @Override
        public void onFailed(SummaryWorker.SummaryTaskException exception) {
            LogPanel.this.onSummaryFailed(worker, exception);
        }
    }

    private void onSummaryProgress(SummaryWorker worker, SummaryProgress progress) {
        uiPreconditions.checkUiThread();
        if (!isWorkerTracked(worker)) {
            return;
        }
        summaryPanel.setProgressValue(progress.getProgress());
    }

    private void onSummarySuccess(SummaryWorker worker, Log log, SummarySuccess success) {
        uiPreconditions.checkUiThread();
        if (!isWorkerTracked(worker)) {
            return;
        }

        // Storing the summary on the Log lets later summary-mode visits show it directly without a
        // new worker.
        log.setSummary(Optional.of(success.getSummary()));
        showLog(new UiLog(log, success.getSummary()));
    }

    private void onSummaryCancelled(SummaryWorker worker) {
        uiPreconditions.checkUiThread();
        if (!isWorkerTracked(worker)) {
            return;
        }
        // Reached only while the worker is still tracked. A cancel issued through cancelWorker
        // untracks the worker first, so its cancellation lands in the early return.
        infoPanel.setProblem(UiText.resource("ui.log.summary.cancelled"));
        switchInNonLog(infoPanel.getUI());
    }

    private void onSummaryFailed(SummaryWorker worker, SummaryWorker.SummaryTaskException exception) {
        uiPreconditions.checkUiThread();
        if (!isWorkerTracked(worker)) {
            return;
        }

        // The exception message is shown as literal text, not looked up as a resource key.
        infoPanel.setProblem(UiText.literal(exception.getMessage()));
        switchInNonLog(infoPanel.getUI());
    }

    /**
     * Returns null for empty content, so the caller shows the log's empty text. Big logs are read
     * through HttpBigFileService, and all others are loaded whole by SmallLogViewer.
     */
    private LogViewer createViewer(final UiLog log) {
        if (log.isEmpty()) {
            return null;
        }

        if (log.isBig()) {
            return new BigLogViewer(new HttpBigFileService(log, service), cellRenderer);
        }

        return new SmallLogViewer(log, service, cellRenderer, uiPreconditions);
    }

    private void showLog(UiLog log) {
        uiPreconditions.checkUiThread();

        LogViewer logViewer = createViewer(log);
        if (logViewer == null) {
            infoPanel.setInfo(log.getEmptyText());
            switchInNonLog(infoPanel.getUI());
        } else {
            switchInLog(logViewer);
        }
    }

    private void switchInNonLog(JComponent component) {
        disconnectLogViewer();
        setActiveView(component);
    }

    /**
     * Makes the viewer active, wires its failure handler, shows a wait cursor that setActiveView
     * later resets, and starts loading. The old content stays visible until ViewLoader installs
     * the new view.
     */
    private void switchInLog(LogViewer logViewer) {
        disconnectLogViewer();
        activeLogViewer = logViewer;
        // The handler removes itself first, so it acts at most once. It does nothing once another
        // view has replaced this viewer.
        logViewer.whenLoadingFailed(() -> {
            logViewer.whenLoadingFailed(null);
            if (activeLogViewer == logViewer) {
                infoPanel.setProblem(UiText.resource("ui.log.loading.failed"));
                switchInNonLog(infoPanel.getUI());
            }
        });

        contentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        loadView(logViewer);
    }

    private void loadView(LogViewer logViewer) {
        // Starting a new load cancels the previous loader; its done() still runs, but installs
        // nothing once its viewer is no longer the active one.
        if (viewLoader != null) {
            viewLoader.cancel(true);
        }

        viewLoader = new ViewLoader(logViewer);
        viewLoader.execute();
    }

    /**
     * Calls the viewer's load off the UI thread, then installs its UI. done() runs as soon as
     * load() returns; for SmallLogViewer that is right after its own worker starts, so the rows
     * fill in after the view appears.
     */
    private class ViewLoader extends SwingWorker<Void, Void> {

        private final LogViewer logViewer;

        private ViewLoader(LogViewer logViewer) {
            this.logViewer = logViewer;
        }

        @Override
        protected Void doInBackground() throws Exception {
            logViewer.load(() -> {
                // nothing to do
            });
            return null;
        }

        @Override
        protected void done() {
            // done() runs on the UI thread, which setActiveView requires. It runs after a cancel
            // too, so only the viewer still active installs its view.
            if (activeLogViewer == logViewer) {
                setActiveView(logViewer.getUI());
            }
        }
    }

    /**
     * Detaching the failure handler keeps a replaced viewer's later failure from changing the
     * panel.
     */
    private void disconnectLogViewer() {
        if (activeLogViewer != null) {
            activeLogViewer.whenLoadingFailed(null);
            activeLogViewer = null;
        }
    }

    /**
     * The cursor reset ends the wait cursor set by switchInLog. invalidate before removeAll and
     * validate after add re-lay out the panel for the new view.
     */
    private void setActiveView(JComponent view) {
        uiPreconditions.checkUiThread();
        if (activeView == view) {
            return;
        }

        activeView = view;
        contentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        contentPanel.invalidate();
        contentPanel.removeAll();
        contentPanel.add(view, BorderLayout.CENTER);
        contentPanel.validate();
        contentPanel.repaint();
    }

    /**
     * Reloads the list, then selects the log whose full name starts with prefix followed by the
     * date derived from logTime in epoch milliseconds. With logTime 0 it selects the first entry.
     * If no name matches, the selection made by updateSelection stays.
     */
    void setItemFromEvent(final String prefix, final long logTime) {
        updateLogFileList(() -> {
            final int size = logList.getModel().getSize();

            if (logTime != 0) {
                final String datePart = Logs.getLogDate(Instant.ofEpochMilli(logTime));
                final String logPrefix = prefix + datePart;

                for (int i = 0; i < size; i++) {
                    final Log item = logList.getModel().getElementAt(i);
                    final String logname = item.getFull().getName();
                    // The first match in list order wins, and the list scrolls to show it.
                    if (logname.startsWith(logPrefix)) {
                        logList.setSelectedValue(item, true);
                        return;
                    }
                }

                return;
            }

            if (size > 0) {
                logList.setSelectedIndex(0);
            }
        });
    }
}
