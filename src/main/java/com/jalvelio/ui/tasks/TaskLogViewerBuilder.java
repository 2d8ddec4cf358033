/*
 * Builds a scroll pane around a JList of task log entries, set up through chained with-methods
 * before create is called. The list gets the entry cell renderer, single-interval selection and a
 * drag-select mouse listener, and is handed to the model through addView. The pane's preferred
 * height comes from the renderer's cell sizes, either for a requested number of rows or, when none
 * is set, roughly one row plus a scrollbar.
 */
package com.jalvelio.ui.tasks;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.log.DragSelectListMouseListener;
import com.google.common.base.Preconditions;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;

/**
 * An object to construct a task log viewer associated with a given model.
 */
public class TaskLogViewerBuilder {
    private final StringResource stringResource;
    final Model taskLogModel;
    private Border outerBorder = BorderFactory.createEmptyBorder();
    private Border innerBorder = BorderFactory.createEmptyBorder();
    /**
     * Zero means no row count was requested, which selects the fallback height in
     * getPreferredSize.
     */
    private int preferredHeightForNItems = 0;

    public TaskLogViewerBuilder(final Model taskLogModel, final StringResource stringResource) {
        this.taskLogModel = taskLogModel;
        this.stringResource = stringResource;
    }

    public TaskLogViewerBuilder withOuterBorder(final Border border) {
        outerBorder = border;
        return this;
    }

    public TaskLogViewerBuilder withInnerBorder(final Border border) {
        innerBorder = border;
        return this;
    }

    /**
     * Each call builds a new list and pane and hands that list to the model again, using the
     * borders and row count set at that moment.
     */
    public JComponent create() {
        return createScrollPane();
    }

    public TaskLogViewerBuilder withPreferredHeightForNItems(final int n) {
        Preconditions.checkArgument(n >= 0, "Parameter 'n' must be greater or equal to zero");
        preferredHeightForNItems = n;
        return this;
    }

    private JScrollPane createScrollPane() {
        final JList<TaskLogModelEntry> logList = createLogList();
        final JScrollPane pane = new JScrollPane(logList) {
            @Override
            public Dimension getMinimumSize() {
                // A minimum width of zero lets the pane shrink horizontally in layouts while
                // keeping the default minimum height.
                return new Dimension(0, super.getMinimumSize().height);
            }

            @Override
            public Dimension getPreferredSize() {
                final Dimension minSize = getMinimumSize();
                if (preferredHeightForNItems > 0) {
                    // The cast holds because createLogList installs a
                    // TaskLogModelEntry.CellRenderer. For example, 5 rows with a 16-pixel cell
                    // give a preferred height of 80.
                    final int preferredCellHeight = ((TaskLogModelEntry.CellRenderer) logList.getCellRenderer())
                            .getPreferredCellHeight();
                    minSize.height = preferredHeightForNItems * preferredCellHeight;
                } else {
                    final int minimumCellHeight = ((TaskLogModelEntry.CellRenderer) logList.getCellRenderer())
                            .getMinimumCellHeight();
                    final int fontHeight = ((TaskLogModelEntry.CellRenderer) logList.getCellRenderer())
                            .getFontHeight();
                    // The scrollbar's height can be 0 before layout, so 17 is used as a floor. For
                    // example, a minimum cell height of 16, a font size of 12 and the floor give
                    // 16 + 12 + 17 = 45.
                    final int horizontalScrollbarHeight = Math.max(getHorizontalScrollBar().getHeight(), 17);
                    minSize.height = minimumCellHeight + fontHeight + horizontalScrollbarHeight;
                }
                return minSize;
            }
        };
        pane.setBorder(outerBorder);
        return pane;
    }

    private JList<TaskLogModelEntry> createLogList() {
        final JList<TaskLogModelEntry> logList = new JList<>();
        logList.setBorder(innerBorder);
        logList.setCellRenderer(new TaskLogModelEntry.CellRenderer());
        logList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        final DragSelectListMouseListener listener = new DragSelectListMouseListener();
        logList.addMouseMotionListener(listener);
        logList.addMouseListener(listener);
        taskLogModel.addView(logList);
        return logList;
    }

    /**
     * Defines the operations of models for {@link TaskLogViewerBuilder}.
     */
    public static interface Model {
        /**
         * Receives each JList built by create, before the list is placed in its scroll pane.
         */
        void addView(JList<TaskLogModelEntry> taskLogView);
    }
}
