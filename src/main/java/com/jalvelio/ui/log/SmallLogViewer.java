/*
 * Loads a whole log in the background, splits it into lines, and shows them in a JList where a
 * drag selects one contiguous range. Each load replaces the previous worker. The worker's done()
 * runs on the UI thread and either fills the list model and calls the success handler, or runs the
 * failure handler when loading threw.
 */
package com.jalvelio.ui.log;

import com.jalvelio.ui.UiPreconditions;
import com.google.common.util.concurrent.Runnables;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SmallLogViewer implements LogViewer {

    private static final Logger LOGGER = LoggerFactory.getLogger(SmallLogViewer.class);
    private final JComponent pane;
    private final UiLog log;
    private final LogFileService service;
    private final UiPreconditions uiPreconditions;
    private final LogListModel<String> logModel = new LogListModel<>();
    /**
     * Defaults to a no-op so done() can run it unconditionally; whenLoadingFailed(null) restores
     * the no-op.
     */
    private Runnable loadFailedHandler = Runnables.doNothing();
    /**
     * Worker of the latest load; a new load cancels it with interruption.
     */
    private SmallLogViewer.UpdateViewWorker viewWorker;

    SmallLogViewer(UiLog log, LogFileService service, LogCellRenderer logCellRenderer, UiPreconditions uiPreconditions) {
        this.log = log;
        this.service = service;
        this.uiPreconditions = uiPreconditions;
        JList<String> logList = new JList<>(logModel);
        logList.setCellRenderer(logCellRenderer);
        // Single-interval selection with the drag-select listener lets a contiguous range of lines
        // be selected.
        logList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        DragSelectListMouseListener listener = new DragSelectListMouseListener();
        logList.addMouseMotionListener(listener);
        logList.addMouseListener(listener);
        this.pane = new JScrollPane(logList);
    }

    public JComponent getUI() {
        return this.pane;
    }

    public void whenLoadingFailed(Runnable loadFailedHandler) {
        this.loadFailedHandler = loadFailedHandler == null ? Runnables.doNothing() : loadFailedHandler;
    }

    public void load(Runnable loadSucceededHandler) {
        if (this.viewWorker != null) {
            this.viewWorker.cancel(true);
        }

        this.viewWorker = new SmallLogViewer.UpdateViewWorker(loadSucceededHandler);
        this.viewWorker.execute();
    }

    private class UpdateViewWorker extends SwingWorker<Void, Void> {

        /**
         * Written on the background thread and read in done() on the UI thread.
         */
        private final AtomicBoolean loaded = new AtomicBoolean(false);
        private final Runnable loadSucceededHandler;
        private byte[] content;

        private UpdateViewWorker(Runnable loadSucceededHandler) {
            this.loadSucceededHandler = loadSucceededHandler;
        }

        /**
         * Any exception from loadContent is logged and leaves loaded false, which done() turns
         * into a call to the failure handler.
         */
        protected Void doInBackground() throws Exception {
            try {
                this.content = SmallLogViewer.this.loadContent();
                this.loaded.set(true);
            } catch (Exception e) {
                SmallLogViewer.LOGGER.warn("Exception", e);
            }

            return null;
        }

        /**
         * SwingWorker runs done() on the UI thread, which LogContentLoaded checks for.
         */
        protected void done() {
            if (this.loaded.get()) {
                (new SmallLogViewer.LogContentLoaded(SmallLogViewer.this.uiPreconditions, SmallLogViewer.this.logModel, this.loadSucceededHandler)).accept(this.content);
            } else {
                SmallLogViewer.this.loadFailedHandler.run();
            }

        }
    }

    /**
     * Must run off the UI thread. Requests the whole log from offset 0 with its size cast to int.
     * The request failure is unwrapped to its cause, which doInBackground catches.
     */
    private byte[] loadContent() {
        this.uiPreconditions.checkBackgroundThread();

        try {
            return this.service.content(this.log, 0L, (int) this.log.getSize());
        } catch (LogFileContentRequestFailedException ex) {
            throw ex.getCause();
        }
    }

    /**
     * Replaces the model's rows with the loaded text on the UI thread, then calls the success
     * handler.
     */
    private static class LogContentLoaded implements Consumer<byte[]> {

        private final UiPreconditions uiPreconditions;
        private final LogListModel<String> logModel;
        private final Runnable loadSucceededHandler;

        LogContentLoaded(UiPreconditions uiPreconditions, LogListModel<String> logModel, Runnable loadSucceededHandler) {
            this.uiPreconditions = uiPreconditions;
            this.logModel = logModel;
            this.loadSucceededHandler = loadSucceededHandler;
        }

        public void accept(byte[] content) {
            this.uiPreconditions.checkUiThread();
            // The model is always cleared. Lines of non-empty content then replace the earlier rows.
            if (content.length == 0) {
                this.logModel.removeAllElements();
            } else {
                this.logModel.removeAllElements();
                // The bytes are decoded as UTF-8.
                String text = new String(content, StandardCharsets.UTF_8);
                // Splits on LF only, and trailing empty strings are dropped: "a\nb\n" gives two
                // rows, and the CR of a CRLF line ending stays in the row.
                String[] lines = text.split("\\n");

                for (String line : lines) {
                    this.logModel.addFast(line);
                }
            }

            // updateAll is called once, after every row has been added with addFast.
            this.logModel.updateAll();
            this.loadSucceededHandler.run();
        }
    }
}
