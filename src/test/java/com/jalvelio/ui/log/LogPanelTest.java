/*
 * Runs LogPanel in a shown frame against stubbed services to check three things. The list's popup
 * menu saves the right-clicked row even when another row is selected. A full-log loader that
 * finishes after summary mode is back does not replace the summary view. A summary computation
 * cancelled on hide starts again on show. Each test waits for the list's first selection event,
 * which marks that updateLogFileList has filled the list, and Swing work runs through
 * invokeAndWait.
 */
package com.jalvelio.ui.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.jalvelio.common.PropertiesStringResource;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.dto.log.Log;
import com.jalvelio.dto.log.LogContent;
import com.jalvelio.dto.log.LogContentType;
import com.jalvelio.dto.log.LogType;
import com.jalvelio.shared.flags.BetaFeatureFlag;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.filechooser.local.UiLocalFileChooserFactory;
import com.jalvelio.ui.model.UiStyles;
import com.google.common.eventbus.EventBus;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The log list's popup menu, shown in a frame: it needs a display (run with DISPLAY set, as
 * UiStartTest); without one the test is skipped.
 */
class LogPanelTest {

    @Test
    void popupMenuActsOnTheRowRightClicked() throws Exception {
        // Surefire may run headless; the frame needs the display that DISPLAY names.
        System.setProperty("java.awt.headless", "false");
        // The headless flag is set before anything asks GraphicsEnvironment; assumeFalse then
        // skips the test rather than failing it when DISPLAY is unset or the environment is still
        // headless.
        assumeFalse(System.getenv("DISPLAY") == null || GraphicsEnvironment.isHeadless(),
                "the popup menu needs a display");

        // The list model sorts this list in place.
        List<Log> logs = new ArrayList<>(List.of(log("a"), log("b")));
        // Completed with the logs passed to saveLogs, so the test thread can wait for a menu
        // action that runs on the event thread.
        CompletableFuture<List<Log>> saved = new CompletableFuture<>();
        StringResource strRes = new PropertiesStringResource();
        EventBus eventBus = new EventBus();
        UiPreconditions uiPreconditions = new UiPreconditions();
        // logs returns the shared list, so the test can compare against the element the model
        // sorted into the second row.
        LogFileService service = new LogFileService(null, null, null) {
            @Override
            public List<Log> logs() {
                return logs;
            }

            @Override
            public SaveLogsResult saveLogs(List<Log> chosen, File directory, LogSaveProgressBus bus) {
                saved.complete(chosen);
                return null;
            }
        };
        // The setter ignores what it is given, so summary mode stays off whatever the panel sets.
        LogSettings settings = new LogSettings() {
            @Override
            public boolean isSummaryShown() {
                return false;
            }

            @Override
            public void setSummaryShown(boolean shown) {
            }
        };
        // Every beta flag reports enabled, so any flag-gated part of the panel is active in this
        // test.
        UiDeveloperMode developerMode = new UiDeveloperMode(eventBus) {
            @Override
            public boolean isFeatureEnabled(BetaFeatureFlag flag) {
                return true;
            }
        };
        // The chooser returns the working directory without opening a dialog, so the save action
        // needs no user input.
        UiLocalFileChooserFactory chooserFactory = new UiLocalFileChooserFactory(uiPreconditions) {
            @Override
            public Optional<File> showDirectoryChooserUsingCachedPath(Component parent) {
                return Optional.of(new File("."));
            }
        };

        JFrame frame = new JFrame();
        try {
            CompletableFuture<JList<?>> listed = new CompletableFuture<>();
            SwingUtilities.invokeAndWait(() -> {
                LogPanel panel = new LogPanel(strRes, new LogModel(eventBus, settings), eventBus,
                        new LogCellRenderer(strRes), uiPreconditions, null, new AsyncRequestService(),
                        new LogFileListCellRenderer(strRes, new ByteSizeFormatter(false, 0)), service,
                        new UiStyles(), developerMode, chooserFactory);
                frame.add(panel);
                frame.setSize(600, 400);
                frame.setVisible(true);
                // The list is reached as the view of the scroll pane that is the panel's first
                // child; a change in that layout breaks these casts.
                JList<?> list = (JList<?>) ((JScrollPane) panel.getComponent(0)).getViewport().getView();
                // The listener is added before updateLogFileList, so the first selection event
                // cannot be missed.
                list.addListSelectionListener(e -> listed.complete(list));
                panel.updateLogFileList();
            });
            // The first row is selected once the list is loaded.
            JList<?> list = listed.get(10, TimeUnit.SECONDS);

            // A right-click on the second row, which is not selected.
            SwingUtilities.invokeAndWait(() -> {
                // getCellBounds(1, 1) gives the bounds of the second row; the press lands 5 pixels
                // in from its left edge and halfway down it.
                Rectangle row = list.getCellBounds(1, 1);
                // The popup-trigger flag and BUTTON3 make the list treat the press as a
                // right-click.
                list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        InputEvent.BUTTON3_DOWN_MASK, row.x + 5, row.y + row.height / 2, 1, true, MouseEvent.BUTTON3));
                // The open popup is the first element of the menu selection path; its first item
                // is clicked, and the assertion expects it to save the clicked row.
                JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
                ((JMenuItem) menu.getComponent(0)).doClick();
            });
            // logs.get(1) is read after the model sorted the list in place, so it is the row that
            // was right-clicked.
            assertEquals(List.of(logs.get(1)), saved.get(10, TimeUnit.SECONDS));
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                // The popup is closed before the frame is disposed, so no menu selection is left
                // behind for later tests.
                MenuSelectionManager.defaultManager().clearSelectedPath();
                frame.dispose();
            });
        }
    }

    @Test
    void loaderDoneKeepsOffTheSummaryShownAfterIt() throws Exception {
        // Counted down on the first content read, which marks that the full-log loader has
        // started.
        CountDownLatch read = new CountDownLatch(1);
        LogFileService service = new LogFileService(null, null, null) {
            @Override
            public List<Log> logs() {
                // A new mutable list on each call, since the model sorts the list it gets in
                // place.
                return new ArrayList<>(List.of(new Log("u", LogType.UPDATE, new LogContent(LogContentType.FULL, "u", 1),
                        Optional.empty())));
            }

            @Override
            public byte[] content(UiLog log, long offset, int size) {
                read.countDown();
                return new byte[] {'x'};
            }
        };
        EventBus eventBus = new EventBus();
        // summarySettings starts the panel in summary mode.
        LogModel model = new LogModel(eventBus, summarySettings());
        JFrame frame = new JFrame();
        try {
            LogPanel panel = showPanel(frame, service, model, eventBus);
            // The full log starts loading, and summary mode is back before its loader is done.
            SwingUtilities.invokeAndWait(() -> {
                // Both calls run in one event-thread task, so no other event can run between
                // leaving summary mode and returning to it.
                model.setSummary(false);
                model.setSummary(true);
            });
            read.await(10, TimeUnit.SECONDS);
            // The sleep gives the loader time to finish. The empty invokeAndWait then lets any
            // events it queued run first, so its completion has run before the assertion.
            Thread.sleep(500);
            SwingUtilities.invokeAndWait(() -> {
            });
            // The view in use is the first child of the panel's second child; summary mode must
            // still show SummaryPanel there.
            assertInstanceOf(SummaryPanel.class, ((JPanel) panel.getComponent(1)).getComponent(0));
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void summaryCancelledOnHideStartsAgainOnShow() throws Exception {
        // Receives each log that the service is asked to summarise.
        BlockingQueue<Log> queued = new LinkedBlockingQueue<>();
        LogFileService service = new LogFileService(null, null, null) {
            @Override
            public List<Log> logs() {
                return new ArrayList<>(List.of(log("a")));
            }

            @Override
            String queueSummaryTask(Log log) {
                // No task id: the worker asks again on each pass until it is cancelled.
                queued.add(log);
                return null;
            }
        };
        EventBus eventBus = new EventBus();
        JFrame frame = new JFrame();
        try {
            LogPanel panel = showPanel(frame, service, new LogModel(eventBus, summarySettings()), eventBus);
            // A first request shows that the summary worker started for the panel as first shown.
            assertNotNull(queued.poll(10, TimeUnit.SECONDS));
            // Hide and show run as separate event-thread tasks, so the hide is handled before the
            // show.
            SwingUtilities.invokeAndWait(() -> panel.setVisible(false));
            SwingUtilities.invokeAndWait(() -> panel.setVisible(true));
            // By now the worker cancelled on hide has stopped asking.
            Thread.sleep(1000);
            // Requests made before the cancel took effect are dropped, so a request that arrives
            // now can only come from a worker started on show.
            queued.clear();
            assertNotNull(queued.poll(5, TimeUnit.SECONDS), "no summary is computed after the panel is shown again");
            // Hiding again cancels the restarted worker, so it stops asking after the test.
            SwingUtilities.invokeAndWait(() -> panel.setVisible(false));
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /**
     * A panel in a shown frame, once its list is loaded; skipped without a display.
     */
    private static LogPanel showPanel(JFrame frame, LogFileService service, LogModel model, EventBus eventBus)
            throws Exception {
        // The headless flag is set before the display check, as in the first test.
        System.setProperty("java.awt.headless", "false");
        assumeFalse(System.getenv("DISPLAY") == null || GraphicsEnvironment.isHeadless(), "the panel needs a display");
        StringResource strRes = new PropertiesStringResource();
        UiPreconditions uiPreconditions = new UiPreconditions();
        // Completed with the panel at the first selection event, so the method returns only once
        // the list is loaded.
        CompletableFuture<LogPanel> listed = new CompletableFuture<>();
        SwingUtilities.invokeAndWait(() -> {
            // Unlike the first test, developer mode and the chooser factory are the plain ones.
            LogPanel panel = new LogPanel(strRes, model, eventBus, new LogCellRenderer(strRes), uiPreconditions, null,
                    new AsyncRequestService(), new LogFileListCellRenderer(strRes, new ByteSizeFormatter(false, 0)),
                    service, new UiStyles(), new UiDeveloperMode(eventBus), new UiLocalFileChooserFactory(uiPreconditions));
            frame.add(panel);
            frame.setSize(600, 400);
            frame.setVisible(true);
            JList<?> list = (JList<?>) ((JScrollPane) panel.getComponent(0)).getViewport().getView();
            list.addListSelectionListener(e -> listed.complete(panel));
            panel.updateLogFileList();
        });
        // Waits at most 10 seconds; on timeout the call throws and the test fails.
        return listed.get(10, TimeUnit.SECONDS);
    }

    /**
     * Settings that start in summary mode and keep what is set.
     */
    private static LogSettings summarySettings() {
        // Starts with the summary shown and stores each setting, so the model's changes are read
        // back.
        return new LogSettings() {
            private boolean shown = true;

            @Override
            public boolean isSummaryShown() {
                return shown;
            }

            @Override
            public void setSummaryShown(boolean shown) {
                this.shown = shown;
            }
        };
    }

    /**
     * A backup log with full content whose content name is its id.
     */
    private static Log log(String id) {
        return new Log(id, LogType.BACKUP, new LogContent(LogContentType.FULL, id, 0), Optional.empty());
    }
}
