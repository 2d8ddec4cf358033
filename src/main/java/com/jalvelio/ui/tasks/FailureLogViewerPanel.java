/*
 * Builds a vertical panel holding a top row (view-details link plus a top ok/cancel panel), a task
 * log viewer and a bottom ok/cancel panel, and switches between a compact state and a details
 * state. The Builder gets both ok/cancel panels from suppliers and builds the viewer from a
 * TaskLogModel, then the private constructor assembles the layout. The link calls
 * showTaskLogDetails and hideTaskLogDetails, which swap which ok/cancel panel is visible and ask
 * the expand/collapse helper to resize by the viewer panel's height. setDefaultState closes the
 * details and hides the whole panel.
 */
package com.jalvelio.ui.tasks;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.components.ExpandableCollapsibleByComponentHeight;
import com.jalvelio.ui.components.ViewDetailsHyperLink;

import java.awt.Container;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

/**
 * A component consisting of a view details hyperlink component as well as an ok/cancel component and a task log
 * viewer panel. Allows to hide the ok/cancel component and show the task log viewer panel. The viewer panel can be
 * hidden, too, returning the view to its default state.
 *
 */
public class FailureLogViewerPanel implements ViewDetailsHyperLink.ViewDetailsPanel {
    private final ExpandableCollapsibleByComponentHeight expandableCollapsibleByHeight;
    private final JPanel mainPanel;
    private final ViewDetailsHyperLink viewDetailsLink;
    private final OkCancelPanel topOkCancelPanel;
    private final OkCancelPanel bottomOkCancelPanel;
    private final JPanel taskLogViewerPanel;
    private final JComponent taskLogViewer;
    private final JPanel topPanel;

    private FailureLogViewerPanel(StringResource stringResource,
                                  ExpandableCollapsibleByComponentHeight expandableCollapsibleByHeight,
                                  JComponent taskLogViewer,
                                  OkCancelPanel topOkCancelPanel,
                                  OkCancelPanel bottomOkCancelPanel) {
        this.expandableCollapsibleByHeight = expandableCollapsibleByHeight;
        // "flowy" stacks the children vertically in three rows, for the top panel, viewer panel
        // and bottom ok/cancel panel, with zero insets and gaps.
        this.mainPanel = new JPanel(new MigLayout("fillx, flowy", "[]0", "0[]0[]0[]0"));
        this.topOkCancelPanel = topOkCancelPanel;
        this.bottomOkCancelPanel = bottomOkCancelPanel;
        this.taskLogViewer = taskLogViewer;
        // The assignment order matters: createLogViewerPanel reads taskLogViewer, and
        // createTopPanel reads viewDetailsLink and topOkCancelPanel, so these fields must be set
        // first.
        this.taskLogViewerPanel = createLogViewerPanel();
        // The link receives this panel before construction finishes and later calls back into
        // showTaskLogDetails and hideTaskLogDetails.
        this.viewDetailsLink = new ViewDetailsHyperLink(stringResource, this);
        this.topPanel = createTopPanel();
        // Runs last because it adds the top panel and viewer panel built just above.
        doInitialLayout();
    }

    /**
     * Lets this panel place and toggle the ok/cancel parts without knowing their concrete
     * component type.
     */
    public interface OkCancelPanel {
        void addTo(Container container, String constraints);

        void setVisible(boolean value);
    }

    /**
     * Simple builder for creating instances of FailureLogViewerPanel.
     */
    public static class Builder {
        private final StringResource stringResource;
        private final ExpandableCollapsibleByComponentHeight expandableCollapsibleByHeight;
        private final TaskLogModel taskLogModel;
        private final Supplier<OkCancelPanel> topOkCancelPanelSupplier;
        private final Supplier<OkCancelPanel> bottomOkCancelPanelSupplier;

        /**
         * Read only when create runs, so preferHeightForUpToNItems must be called before create; 0
         * is passed on unchanged to TaskLogViewerBuilder.
         */
        private int preferHeightForUpToNItems = 0;

        public Builder preferHeightForUpToNItems(int nItems) {
            this.preferHeightForUpToNItems = nItems;
            return this;
        }

        /**
         * Each call gets fresh ok/cancel panels from the suppliers and a new viewer, but every
         * panel built by one Builder shares the same TaskLogModel.
         */
        public FailureLogViewerPanel create() {
            OkCancelPanel topOkCancelPanel = topOkCancelPanelSupplier.get();
            OkCancelPanel bottomOkCancelPanel = bottomOkCancelPanelSupplier.get();
            JComponent taskLogViewer = createTaskLogViewer(stringResource, taskLogModel);
            return new FailureLogViewerPanel(stringResource, expandableCollapsibleByHeight, taskLogViewer,
                    topOkCancelPanel, bottomOkCancelPanel);
        }

        public Builder(StringResource stringResource,
                       ExpandableCollapsibleByComponentHeight expandableCollapsibleByHeight,
                       TaskLogModel taskLogModel,
                       Supplier<OkCancelPanel> topOkCancelPanelSupplier,
                       Supplier<OkCancelPanel> bottomOkCancelPanelSupplier) {
            this.stringResource = stringResource;
            this.expandableCollapsibleByHeight = expandableCollapsibleByHeight;
            this.taskLogModel = taskLogModel;
            this.topOkCancelPanelSupplier = topOkCancelPanelSupplier;
            this.bottomOkCancelPanelSupplier = bottomOkCancelPanelSupplier;
        }

        private JComponent createTaskLogViewer(StringResource stringResource, TaskLogModel taskLogModel) {
            // One lowered etched border instance serves as both the outer and the inner border of
            // the viewer.
            Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
            return new TaskLogViewerBuilder(taskLogModel, stringResource)
                    .withOuterBorder(etched)
                    .withInnerBorder(etched)
                    .withPreferredHeightForNItems(preferHeightForUpToNItems)
                    .create();
        }
    }

    @Override
    public void showTaskLogDetails() {
        // Entering details: the top ok/cancel panel is hidden and the bottom one shown, so only
        // one set of buttons is visible at a time; the viewer is made visible before the helper
        // expands by its height.
        topOkCancelPanel.setVisible(false);
        taskLogViewerPanel.setVisible(true);
        bottomOkCancelPanel.setVisible(true);
        expandableCollapsibleByHeight.expandByHeight(taskLogViewerPanel);
    }

    @Override
    public void hideTaskLogDetails() {
        // Reverses showTaskLogDetails: the viewer and bottom buttons are hidden and the top
        // buttons return before collapsing by the viewer panel's height.
        taskLogViewerPanel.setVisible(false);
        bottomOkCancelPanel.setVisible(false);
        topOkCancelPanel.setVisible(true);
        expandableCollapsibleByHeight.collapseByHeight(taskLogViewerPanel);
    }

    /**
     * Only makes the outer panel visible; the details state is left as is, and after
     * setDefaultState that means collapsed.
     */
    public void showCollapsed() {
        mainPanel.setVisible(true);
    }

    public void addTo(Container container, String constraints) {
        container.add(mainPanel, constraints);
    }

    /**
     * Restores the default state of the panel, i.e. collapsed and hidden task log viewer
     */
    public void setDefaultState() {
        // Does nothing if the panel is already hidden; the link is reset only when details are
        // open, so its state matches the viewer being hidden again.
        if (mainPanel.isVisible()) {
            if (taskLogViewerPanel.isVisible()) {
                viewDetailsLink.setDefaultState();
                hideTaskLogDetails();
            }
            mainPanel.setVisible(false);
        }
    }

    private JPanel createLogViewerPanel() {
        JPanel logViewerPanel = new JPanel(new MigLayout("fillx", "0[]"));
        logViewerPanel.add(taskLogViewer, "grow");
        return logViewerPanel;
    }

    private JPanel createTopPanel(){
        // "push" between the two columns keeps the link at the left edge and the ok/cancel panel
        // at the right edge.
        JPanel topPanel = new JPanel(new MigLayout("fillx", "0[]push[]0", "0[]0"));
        topPanel.add(viewDetailsLink);
        topOkCancelPanel.addTo(topPanel, "");
        return topPanel;
    }

    private void doInitialLayout() {
        mainPanel.add(topPanel, "grow");
        // "hidemode 3" makes a hidden component take no space or gaps, so the collapsed panel
        // shrinks to the top row.
        mainPanel.add(this.taskLogViewerPanel, "grow, hidemode 3");
        bottomOkCancelPanel.addTo(mainPanel, "grow, hidemode 3");
        // Starts in the compact state: only the top row is shown.
        taskLogViewerPanel.setVisible(false);
        bottomOkCancelPanel.setVisible(false);
    }
}
