/*
 * Swing view that shows the progress and outcome of a location move task. The constructor builds
 * every component and lays them out once. After that, the task handlers only toggle visibility and
 * text. handleTaskStarted resets the progress bar and hides any earlier result. setProgress
 * updates the bar and message while the task runs. Each of the three outcome handlers hides the
 * progress area and shows a coloured result label, plus a show/hide-details link when there is
 * something to inspect. That link drives the log viewer through an inner adapter, which reads the
 * logViewerPanel field only when clicked. This is why the adapter can be created before that field
 * is assigned.
 */
package com.jalvelio.ui.folders;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskProgress;
import com.jalvelio.ui.components.ComponentFactory;
import com.jalvelio.ui.components.ExpandableCollapsibleByComponentHeight;
import com.jalvelio.ui.components.ViewDetailsHyperLink;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.tasks.LogViewerPanel;
import com.jalvelio.ui.tasks.TaskLogModel;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoveLocationProgressStatusPanel implements MoveLocationProgressStatusView
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MoveLocationProgressStatusPanel.class);

    private final int copyProgressPercentageLimit = 80;

    private final StringResource strRes;
    private final UiStyles.WizardStyle style;
    private final JPanel mainPanel;
    private final JLabel resultLabel;
    private final JLabel locationChangedLabel;
    private final JPanel progressStatusPanel;
    private final JLabel progressStatusLabel;
    private final LogViewerPanel logViewerPanel;
    private final ViewDetailsHyperLink viewHideDetailsHyperLink;
    private final JProgressBar progressBar;


    MoveLocationProgressStatusPanel(StringResource strRes, UiStyles uiStyles, TaskLogModel taskLogModel, ExpandableCollapsibleByComponentHeight expandableCollapsibleByComponentHeight)
    {
        this.strRes = strRes;
        style = uiStyles.getWizard();
        // Main panel has two rows: the first holds the result label and details link, and the
        // second grows to take spare height.
        mainPanel = new JPanel(new MigLayout("fill, ins 0", "", "[][grow]"));
        resultLabel = new JLabel();
        locationChangedLabel = new JLabel();
        // A zero gap between the status message row and the bar keeps the text directly above the
        // bar.
        progressStatusPanel = new JPanel(new MigLayout("fillx, ins 0", "", "[]0[]"));
        progressStatusLabel = new JLabel();
        ViewDetailsPanelAdapter viewDetailsPanelAdapter = new ViewDetailsPanelAdapter();
        // The link is built with the panel's adapter so clicking it toggles the log viewer
        // declared below.
        viewHideDetailsHyperLink = withWarningForeground(new ViewDetailsHyperLink(strRes, viewDetailsPanelAdapter));
        this.logViewerPanel = createLogViewerPanel(taskLogModel, expandableCollapsibleByComponentHeight);
        ComponentFactory componentFactory = new ComponentFactory(strRes);
        progressBar = componentFactory.progressBar(new UiStyles.ProgressBarStyle());
        initialiseLayout();
    }

    private LogViewerPanel createLogViewerPanel(TaskLogModel taskLogModel, ExpandableCollapsibleByComponentHeight expandableCollapsibleContentPane)
    {
        return new LogViewerPanel.Builder(strRes, expandableCollapsibleContentPane, taskLogModel).create();
    }

    private void initialiseLayout()
    {
        resultLabel.setText("copyResultLabel");
        resultLabel.setVisible(false);
        // With hidemode 3, hidden components take no space, so the result row collapses while the
        // task runs.
        mainPanel.add(resultLabel, "hidemode 3, shrinkx, gap n n n 0");
        viewHideDetailsHyperLink.setVisible(false);
        mainPanel.add(viewHideDetailsHyperLink, "hidemode 3, al left, pushx, wrap");
        locationChangedLabel.setVisible(false);
        mainPanel.add(locationChangedLabel, "hidemode 3, wrap");
        progressStatusLabel.setText("progressStatusLabel");
        progressStatusPanel.add(progressStatusLabel, "ax center, wrap");
        progressStatusPanel.add(progressBar, "growx, wrap");
        // Pinning the minimum to the preferred size stops the layout from squeezing the message
        // and bar when the log viewer grows.
        progressStatusPanel.setMinimumSize(progressStatusPanel.getPreferredSize());
        // The log starts hidden and is shown only through the details link after a failure or
        // partial success.
        logViewerPanel.hide();
        logViewerPanel.addTo(mainPanel, "spanx 2, grow, hidemode 3");
        mainPanel.add(progressStatusPanel, "spanx 2, growx, hidemode 3");
    }

    @Override
    public JComponent getUI() { return mainPanel; }

    private <Component extends JComponent> Component withWarningForeground(Component component)
    {
        component.setForeground(style.getWarningForeground());
        return component;
    }

    private <Component extends JComponent> Component withSuccessForeground(Component component)
    {
        component.setForeground(style.getSuccessForeground());
        return component;
    }

    private <Component extends JComponent> Component withErrorForeground(Component component)
    {
        component.setForeground(style.getWarningForeground());
        return component;
    }

    /**
     * Each result helper pairs a label text and colour with the link's visibility. Error and
     * success-with-errors show the details link. Plain success hides it.
     */
    private void showResultLabelError()
    {
        withErrorForeground(resultLabel).setText(strRes.format("ui.change.location.dialog.location.changed.failed"));
        resultLabel.setVisible(true);
        viewHideDetailsHyperLink.setVisible(true);
    }

    private void showResultLabelSuccess()
    {
        withSuccessForeground(resultLabel).setText(strRes.format("ui.change.location.dialog.location.changed.successfully"));
        resultLabel.setVisible(true);
        viewHideDetailsHyperLink.setVisible(false);
    }

    private void showResultLabelSuccessWithErrors()
    {
        withWarningForeground(resultLabel).setText(strRes.getString("ui.change.location.dialog.location.changed.successfully.with.errors"));
        resultLabel.setVisible(true);
        viewHideDetailsHyperLink.setVisible(true);
    }

    private void hideResultLabel()
    {
        resultLabel.setVisible(false);
        viewHideDetailsHyperLink.setVisible(false);
    }

    @Override
    public void setProgress(TaskProgress progress)
    {
        // The task position is used directly as a percentage, with no scaling against a total.
        long progressPercentage = progress.getPosition();
        updateUiProgress(progressPercentage, progress.getMessage());
    }

    private void updateUiProgress(long progressPercentage, String message)
    {
        LOGGER.debug("Message: {}, Progress: {}%", message, progressPercentage);
        // The long value is narrowed to int for the progress bar.
        progressBar.setValue((int) progressPercentage);
        progressStatusLabel.setText(message);
    }

    @Override
    public void handleTaskSuccess(boolean moveData)
    {
        // Hiding the progress area and showing the result label swaps the progress row for the
        // outcome within the same layout.
        progressStatusPanel.setVisible(false);
        showResultLabelSuccess();
        mainPanel.setVisible(true);
    }

    @Override
    public void handleTaskSuccessWithDeletionFailures()
    {
        progressStatusPanel.setVisible(false);
        showResultLabelSuccessWithErrors();
        mainPanel.setVisible(true);
    }

    @Override
    public void handleTaskError()
    {
        progressStatusPanel.setVisible(false);
        showResultLabelError();
        mainPanel.setVisible(true);

    }

    @Override
    public void handleTaskStarted()
    {
        // The bar is reset to 0 with a waiting message before anything else is shown. The outcome
        // and log of a previous run are hidden, so a restarted task does not display stale
        // results.
        updateUiProgress(0, strRes.getString("ui.change.location.dialog.progress.waiting"));
        progressStatusPanel.setVisible(true);
        hideResultLabel();
        logViewerPanel.hide();
        mainPanel.setVisible(true);
    }

    /**
     * Forwards the link's show/hide clicks to the log viewer and supplies the resource keys for
     * the link's two captions.
     */
    class ViewDetailsPanelAdapter implements ViewDetailsHyperLink.ViewDetailsPanel
    {
        @Override
        public void showTaskLogDetails()
        {
            logViewerPanel.showTaskLogDetails();
        }

        @Override
        public void hideTaskLogDetails()
        {
            logViewerPanel.hideTaskLogDetails();
        }

        @Override
        public String getShowDetailsResource()
        {
            return "ui.change.location.dialog.hypertext.show.more";
        }

        @Override
        public String getHideDetailsResource()
        {
            return "ui.change.location.dialog.hypertext.show.less";
        }
    }
}
