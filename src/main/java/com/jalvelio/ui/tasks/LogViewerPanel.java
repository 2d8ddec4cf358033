/*
 * Wraps a single task log viewer built by the Builder from a TaskLogModel, starting hidden, and
 * toggles it while asking the expand/collapse helper to grow or shrink by the viewer's height.
 * addTo places the viewer itself, with no wrapper panel, into a caller's container under the
 * caller's layout constraints.
 */
package com.jalvelio.ui.tasks;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.components.ExpandableCollapsibleByComponentHeight;

import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 * A component which shows a task log viewer panel. Unlike FailureLogViewerPanel, this panel
 * can be added to any other component, showing only the task log viewer.
 *
 */
public class LogViewerPanel {

    private final ExpandableCollapsibleByComponentHeight expandableCollapsibleByComponentHeight;

    private final JComponent taskLogViewer;

    private LogViewerPanel(ExpandableCollapsibleByComponentHeight expandableCollapsibleByComponentHeight,
                           JComponent taskLogViewer) {
        this.expandableCollapsibleByComponentHeight = expandableCollapsibleByComponentHeight;
        this.taskLogViewer = taskLogViewer;
        doInitialLayout();
    }

    /**
      Simple builder for creating instances of LogViewerPanel.
     */
    public static class Builder {

        private final StringResource stringResource;
        private final ExpandableCollapsibleByComponentHeight expandableCollapsibleByComponentHeight;
        private final TaskLogModel taskLogModel;

        /**
         * Read only when create runs, so set it before calling create; 0 is passed on unchanged to
         * TaskLogViewerBuilder.
         */
        private int preferHeightForUpToNItems = 0;

        public Builder preferHeightForUpToNItems(int nItems) {
            this.preferHeightForUpToNItems = nItems;
            return this;
        }

        public LogViewerPanel create() {
            JComponent taskLogViewer = createTaskLogViewer(stringResource, taskLogModel);
            return new LogViewerPanel(expandableCollapsibleByComponentHeight, taskLogViewer);
        }

        public Builder(StringResource stringResource,
                       ExpandableCollapsibleByComponentHeight expandableCollapsibleByComponentHeight,
                       TaskLogModel taskLogModel) {
            this.stringResource = stringResource;
            this.expandableCollapsibleByComponentHeight = expandableCollapsibleByComponentHeight;
            this.taskLogModel = taskLogModel;
        }

        /**
         * Only an outer etched border is set here, unlike the outer and inner borders in
         * FailureLogViewerPanel.
         */
        private JComponent createTaskLogViewer(StringResource stringResource, TaskLogModel taskLogModel) {
            Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
            return new TaskLogViewerBuilder(taskLogModel, stringResource)
                    .withOuterBorder(etched)
                    .withPreferredHeightForNItems(preferHeightForUpToNItems)
                    .create();
        }
    }

    private void doInitialLayout() {
        this.taskLogViewer.setVisible(false);
    }

    public void showTaskLogDetails() {
        // Made visible before expanding; hideTaskLogDetails runs the reverse order, collapsing
        // before hiding.
        this.taskLogViewer.setVisible(true);
        expandableCollapsibleByComponentHeight.expandByHeight(taskLogViewer);
    }

    public void hideTaskLogDetails() {
        expandableCollapsibleByComponentHeight.collapseByHeight(taskLogViewer);
        this.taskLogViewer.setVisible(false);
    }

    public void addTo(Container container, String constraints) {
        container.add(taskLogViewer, constraints);
    }

    /**
     * Changes visibility only and does not call the collapse helper, so height added by an earlier
     * expand is not taken back here.
     */
    public void hide() {
        this.taskLogViewer.setVisible(false);
    }
}
