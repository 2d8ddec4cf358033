/*
 * Shows a log too large to hold in memory by listing only a window of lines fetched from a
 * BigFileService. The list's own vertical scrollbar is hidden; a separate GlobalScroll bar with a
 * fixed 0 to 100000 range stands for the whole file, and keys, wheel and that bar all move the
 * service position before calling updateView. updateView cancels any running UpdateViewWorker and
 * starts a new one that refills the list model in the background. Key handlers move the bar to
 * match service.getProgress through setValueQuietly, which detaches the listener so this sync does
 * not move the service again.
 */
package com.jalvelio.ui.log;

import com.google.common.util.concurrent.Runnables;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingWorker;

class BigLogViewer implements LogViewer {
    private static final int LINE_DOWN = 1;
    private static final int LINE_UP = -1;
    /**
     * Page keys move a fixed 40 lines whatever the visible height.
     */
    private static final int PAGE = 40;

    private final BigFileService service;
    private final LogListModel<String> logModel = new LogListModel<String>();
    private final JList<String> logList = new JList<String>(logModel);
    private JComponent pane;

    private JScrollPane view;
    private GlobalScroll scroll;

    /**
     * Defaults to a no-op so workers can always run the failure handler without a null check.
     */
    private Runnable loadFailedHandler = Runnables.doNothing();

    /**
     * Latest worker, kept so the next updateView can cancel it before starting another.
     */
    private UpdateViewWorker viewWorker;

    BigLogViewer(BigFileService service, LogCellRenderer logCellRenderer) {
        this.service = service;

        logList.setCellRenderer(logCellRenderer);
        logList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        DragSelectListMouseListener scrollActions = new DragSelectListMouseListener();
        logList.addMouseMotionListener(scrollActions);
        logList.addMouseListener(scrollActions);

        logList.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent key) {
            }

            @Override
            public void keyReleased(KeyEvent key) {
            }

            @Override
            public void keyPressed(KeyEvent key) {
                // Each handled key is consumed so the list's own key bindings do not also move the
                // selection or viewport.
                if(key.getKeyCode() == KeyEvent.VK_PAGE_UP) {
                    pageUp();
                    key.consume();
                }

                if(key.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
                    pageDown();
                    key.consume();
                }
                if(key.getKeyCode() == KeyEvent.VK_HOME) {
                    home();
                    key.consume();
                }
                if(key.getKeyCode() == KeyEvent.VK_END) {
                    end();
                    key.consume();
                }
                if(key.getKeyCode() == KeyEvent.VK_UP) {
                    up();
                    key.consume();
                }
                if(key.getKeyCode() == KeyEvent.VK_DOWN) {
                    down();
                    key.consume();
                }
            }
        });

        view = new JScrollPane(logList);
        scroll = new GlobalScroll(view.getVerticalScrollBar());

        view.setPreferredSize(logList.getPreferredSize());
        // The inner scrollbar is never shown; GlobalScroll in the east slot takes its place, and
        // wheel scrolling is disabled so wheel events reach only the listener below.
        view.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        view.setWheelScrollingEnabled(false);

        view.addMouseWheelListener(e -> {
            // Type 0 is unit scrolling; block scroll events are ignored. The rotation count is
            // passed on as lines, so one notch down moves one line.
            if(e.getScrollType() == 0) {
                wheel(e.getWheelRotation());
            }
        });

        pane = new JPanel(new BorderLayout());
        pane.add(view, BorderLayout.CENTER);
        pane.add(scroll, BorderLayout.EAST);
    }

    /**
     * Scrollbar for the position in the whole file, not in the loaded window. The maximum is max
     * plus blockInc with a visible amount of blockInc, so the highest reachable value is exactly
     * max: 100010 minus 10 gives 100000.
     */
    private class GlobalScroll extends JScrollBar {

        private int min = 0;
        private int max = 100000;
        private int blockInc = 10;
        private int unitInc = 1; //arrow click
        private final AdjustmentListener adjustmentListener = new AdjustmentListener();
        private final JScrollBar invisibleScroll;

        GlobalScroll(JScrollBar invisibleScroll) {
            super(JScrollBar.VERTICAL);
            setMinimum(min);
            setMaximum(max + blockInc);
            setBlockIncrement(blockInc);
            setUnitIncrement(unitInc);
            setEnabled(true);
            setVisibleAmount(getBlockIncrement());

            addAdjustmentListener(adjustmentListener);

            this.invisibleScroll = invisibleScroll;
        }

        /**
         * Used for programmatic sync from service progress, so the change reaches neither the
         * service nor updateView.
         */
        void setValueQuietly(int value) {
            removeAdjustmentListener(adjustmentListener);
            setValue(value);
            addAdjustmentListener(adjustmentListener);
        }

        private class AdjustmentListener implements java.awt.event.AdjustmentListener {
            /**
             * Last settled value, used to tell a jump from a small step.
             */
            int oldVal = 0;

            @Override
            public void adjustmentValueChanged(final AdjustmentEvent e) {

                // The listener detaches itself while it works so the view updates and value
                // changes below cannot re-enter it.
                e.getAdjustable().removeAdjustmentListener(this);
                // Intermediate values during a thumb drag are ignored; only the settled value
                // moves the service.
                if(!e.getValueIsAdjusting()) {
                    final int newVal = e.getValue();
                    final int change = newVal - oldVal;
                    // A change larger than blockInc is a jump to a fraction of the file: value
                    // 50000 gives 50000 / 100000 = 0.5 for adjustPosition. A smaller non-zero
                    // change, such as an arrow click of 1, moves that many lines.
                    if (change > blockInc || change < -blockInc) {
                        float percent = (1.0f * newVal) / max;
                        service.adjustPosition(percent);
                    } else {
                        if (change != 0) {
                            service.adjustLine(change);
                        }
                    }
                    oldVal = newVal;
                    updateView();
                }
                // While the end of the file is showing with room to spare, step back by one screen
                // of lines and request another refill.
                while(isLastCellVisible()) {
                    service.adjustLine( - getVisibleLines());
                    updateView();
                }
                e.getAdjustable().addAdjustmentListener(this);
            }
        }

        /**
         * At the extremes the hidden inner scrollbar is moved to its top or bottom as well, so the
         * list viewport shows the first or last rows; values in between leave it where it is.
         */
        @Override
        public void setValue(int newVal) {
            super.setValue(newVal);

            if(newVal >= max) {
                invisibleScroll.setValue(invisibleScroll.getMaximum());
            } else {
                if(newVal == min) {
                    invisibleScroll.setValue(invisibleScroll.getMinimum());
                }
            }
        }

    }

    @Override
    public void whenLoadingFailed(Runnable loadFailedHandler) {
        // A null handler becomes a no-op. Each worker captures the handler when it is created, so
        // a new handler applies from the next updateView on.
        this.loadFailedHandler = loadFailedHandler != null ? loadFailedHandler : Runnables.doNothing();
    }

    private void pageUp() {
        service.adjustLine(-PAGE);
        // The bar follows the service after the move: progress 0.25 with maximum 100010 puts it at
        // 25002.
        scroll.setValueQuietly((int)(service.getProgress()*scroll.getMaximum()));
        updateView();
    }

    private void pageDown() {
        service.adjustLine(PAGE);
        scroll.setValueQuietly((int)(service.getProgress()*scroll.getMaximum()));
        updateView();
    }

    private void home() {
        service.adjustPosition(0.0f);
        scroll.setValueQuietly(scroll.getMinimum());
        updateView();
    }

    private void end() {
        // Jump to the end, then back one screen of lines so the last screen is filled rather than
        // holding only the final line.
        service.adjustPosition(1.0f);
        service.adjustLine( - getVisibleLines());
        scroll.setValueQuietly(scroll.getMaximum());
        updateView();
    }

    private void up() {
        service.adjustLine(LINE_UP);
        updateView();
        scroll.setValueQuietly((int)(service.getProgress()*scroll.getMaximum()));
    }

    private void down() {
        // Does nothing once the last line is showing, so the view cannot scroll past the end of
        // the file.
        if(!isLastCellVisible()) {
            service.adjustLine(LINE_DOWN);
            updateView();
            scroll.setValueQuietly((int) (service.getProgress() * scroll.getMaximum()));
        }
    }

    private void wheel(int total) {
        service.adjustLine(total);
        // A wheel move that reaches the end is replaced by the same end position the End key uses;
        // the bar is not moved here.
        if(isLastCellVisible()) {
            service.adjustPosition(1.0f);
            service.adjustLine( - getVisibleLines());
        }
        updateView();
    }

    public JComponent getUI() {
        return pane;
    }

    /**
     * Initial load; the success handler runs only if this worker completes its load without an
     * exception.
     */
    public void load(Runnable loadSucceededHandler) {
        updateView(loadSucceededHandler);
    }

    private void updateView() {
        updateView(() -> { });
    }

    /**
     * One refill of the list model. Its constructor runs on the caller's thread and sets the wait
     * cursor, which done restores.
     */
    private class UpdateViewWorker extends SwingWorker<Void, Void> {

        private final Runnable loadSucceededHandler;
        private final Runnable loadFailedHandler;
        private final AtomicBoolean success;

        private UpdateViewWorker(Runnable loadSucceededHandler, Runnable loadFailedHandler) {
            this.loadSucceededHandler = loadSucceededHandler;
            this.loadFailedHandler = loadFailedHandler;
            this.success = new AtomicBoolean(false);
            view.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }

        @Override
        protected Void doInBackground() {
            // The window size is taken before loading so the service knows how many lines the view
            // needs.
            int visibleLines = getVisibleLines();
            try {
                // The model is cleared and refilled under its own lock; the list is refreshed
                // afterwards by updateAll in done.
                synchronized (logModel) {
                    logModel.clear();
                    service.load(logModel::addFast, visibleLines);
                }
                success.set(true);
            } catch (LogFileContentRequestFailedException e) {
                // A failed request runs the failure handler on the worker's background thread and
                // leaves success false, so done skips the success handler.
                loadFailedHandler.run();
            }
            return null;
        }

        @Override
        protected void done() {
            // SwingWorker calls done on the event thread after success, failure or cancellation,
            // so the cursor is always restored.
            view.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            logModel.updateAll();

            if (success.get()) {
                loadSucceededHandler.run();
            }
        }
    }

    private void updateView(final Runnable loadSucceededHandler) {
        if(viewWorker != null) {
            // The older worker is interrupted; its done still runs and restores the cursor.
            viewWorker.cancel(true);
        }
        viewWorker = new UpdateViewWorker(loadSucceededHandler, loadFailedHandler);
        viewWorker.execute();
    }

    private boolean isLastCellVisible() {
        // Only checked near the end of the file, above 0.9 progress. Three 16 px rows are 48 px,
        // which is below a 400 px view minus 50, so this returns true. When no cell can be
        // measured, for example getCellBounds returning null on an empty list, the exception is
        // treated as visible.
        if(service.getProgress() > 0.9) {
            try {
                int length = logModel.getSize() * logList.getCellBounds(0, 0).height;
                int size = view.getHeight() - 50;
                return length < size;
            } catch (Exception e) {
                return true;
            }
        }
        return false;
    }

    /**
     * Visible lines are view height divided by row height, for example 480 / 16 = 30; a view with
     * zero height gives 0.
     */
    private int getVisibleLines() {
        final Rectangle cellBounds = logList.getCellBounds(0, 0);
        if(cellBounds==null)
            return 100; //rough default until a cell has been laid out

        final int lineHeight = cellBounds.height;
        final int height = view.getHeight();
        return (height/lineHeight);
    }

}
