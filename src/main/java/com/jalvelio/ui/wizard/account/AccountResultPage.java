/*
 * Shows the outcome of the account step as a single wizard page. A factory reads an
 * AccountResultModel once, when the page is created, and picks one of three panels: error, success
 * with a log, or success without a log. Each panel carries its own button setup, and the page
 * applies it in onEnter by passing itself to the panel. Success panels add an account summary only
 * for new accounts, and each log section is shown in a titled task log viewer with an etched
 * border.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.tasks.TaskLogViewerBuilder;
import com.jalvelio.ui.wizard.WizardController;
import com.jalvelio.ui.wizard.WizardPage;

import java.util.List;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

public class AccountResultPage extends WizardPage {
    private final AccountResultPanel panel;

    AccountResultPage(StringResource stringResource, AccountResultPanel panel) {
        super(stringResource.getString("ui.wizard.backup.account.results"));
        this.panel = panel;
        setLayout(new MigLayout("fill, ins 0"));
        // "ins 0" removes the page's insets so the chosen panel fills it edge to edge.
        add(panel, "grow");
    }

    @Override
    public void onEnter(List<WizardPage> path) {
        // Button state is set each time the page is entered, not when it is built, because the
        // controller's buttons are shared with the other pages.
        panel.onPageEnter(this);
    }

    /**
     * Lets each variant supply its own button setup, which runs on every entry to the page.
     */
    abstract static class AccountResultPanel extends JPanel {
        abstract void onPageEnter(AccountResultPage parent);
    }

    static class AccountResultPanelFactory {
        private final AccountResultModel model;
        private final StringResource stringResource;
        private final UiStyles.WizardStyle wizardStyle;
        /**
         * When true, a successful result ends the wizard: next becomes finish, and cancel and back
         * are hidden.
         */
        private final boolean performAccountCreationOnly;

        AccountResultPanelFactory(
                AccountResultModel model,
                StringResource stringResource,
                UiStyles.WizardStyle wizardStyle,
                boolean performAccountCreationOnly)
        {
            this.model = model;
            this.stringResource = stringResource;
            this.wizardStyle = wizardStyle;
            this.performAccountCreationOnly = performAccountCreationOnly;
        }

        String getResultHeaderLayoutConstraints() {
            return "gaptop 20, alignx center";
        }

        JComponent withResultHeadingFont(JComponent component) {
            component.setFont(wizardStyle.getResultHeadingFont());
            return component;
        }

        JComponent withSuccessColor(JComponent component) {
            component.setForeground(wizardStyle.getSuccessForeground());
            return component;
        }

        JComponent withWarningColor(JComponent component) {
            component.setForeground(wizardStyle.getWarningForeground());
            return component;
        }

        void addSuccessResultHeaderTo(
                JPanel panel,
                String headerText)
        {
            panel.add(withResultHeadingFont(withSuccessColor(new JLabel(headerText))),
                    getResultHeaderLayoutConstraints());
        }

        void addErrorResultHeaderTo(JPanel panel, String headerText) {
            panel.add(withResultHeadingFont(withWarningColor(new JLabel(headerText))),
                    getResultHeaderLayoutConstraints());
        }

        /**
         * A present task error selects the error panel. Otherwise the choice falls to whether a
         * task log model is present.
         */
        AccountResultPanel create() {
            return model.getAccountTaskError()
                    .map(this::createErrorPage)
                    .orElse(createSuccessPage());
        }

        private JComponent createTitledTaskLogViewer(TaskLogViewerBuilder.Model model, String title) {
            JPanel panel = new JPanel();
            // flowy stacks the title over the viewer. The row spec "[][fill, grow]" gives the
            // title its natural height and hands all remaining height to the viewer.
            panel.setLayout(new MigLayout("ins 0, fillx, flowy", "", "[][fill, grow]"));
            panel.add(new JLabel(title), "gaptop 20");
            panel.add(createTaskLogViewer(model), "grow");
            return panel;
        }

        private JComponent createErrorTaskLogViewer(TaskLogViewerBuilder.Model model) {
            return createTitledTaskLogViewer(model,
                    stringResource.getString("ui.wizard.backup.account.issues.need.attention"));
        }

        private JComponent createSuccessTaskLogViewer(TaskLogViewerBuilder.Model model) {
            return createTitledTaskLogViewer(model,
                stringResource.getString("ui.wizard.backup.account.issues.might.need.attention"));
        }

        private JComponent createTaskLogViewer(TaskLogViewerBuilder.Model model) {
            final Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
            return new TaskLogViewerBuilder(model, stringResource)
                    .withOuterBorder(etched)
                    .create();
        }

        private AccountResultPanel createSuccessPage() {
            return model.getTaskLogModel()
                    .map(this::createSuccessWithLogPage)
                    .orElse(createSuccessWithoutLogPage());
        }

        /**
         * The error panel's header says not reconnected or not created, depending on
         * isReconnect(). A log viewer follows only when the model has a task log.
         */
        private AccountResultPanel createErrorPage(String error) {
            AccountResultPanel panel = new AccountResultPanel() {
                @Override
                void onPageEnter(AccountResultPage parent) {
                    parent.getController().getCancelBtn().setEnabled(true);
                    parent.getController().getNextBtn().setEnabled(false);
                    JButton backButton = parent.getController().getBackBtn();
                    backButton.setEnabled(true);
                    // The focus request is posted with invokeLater so it runs in a later
                    // event-dispatch pass instead of during the current entry handling.
                    SwingUtilities.invokeLater(backButton::requestFocusInWindow);
                }
            };
            panel.setLayout(new MigLayout("ins 0, fillx, flowy", "", "[][fill, grow]"));
            addErrorResultHeaderTo(panel, model.isReconnect()
                    ? stringResource.getString(
                            "ui.wizard.backup.account.results.header.not.reconnected")
                    : stringResource.getString(
                            "ui.wizard.backup.account.results.header.not.created")
            );
            model.getTaskLogModel()
                    .map(this::createErrorTaskLogViewer)
                    .ifPresent(component -> panel.add(component, "gaptop 20, grow"));
            return panel;
        }

        /**
         * Without the creation-only flag, the user can continue or cancel but cannot go back,
         * which keeps them from returning to the completed progress step.
         */
        void setupButtonsForSuccess(AccountResultPage parent) {
            WizardController controller = parent.getController();
            if (performAccountCreationOnly) {
                Action finishAction = controller.getFinishAction();
                controller.getNextBtn().setAction(finishAction);
                controller.getCancelBtn().setVisible(false);
                controller.getBackBtn().setVisible(false);
            } else {
                controller.getNextBtn().setEnabled(true);
                controller.getCancelBtn().setEnabled(true);
                controller.getBackBtn().setEnabled(false);
            }
        }

        private AccountResultPanel createSuccessWithLogPage(TaskLogViewerBuilder.Model taskLogModel) {
            AccountResultPanel panel = new AccountResultPanel() {
                @Override
                void onPageEnter(AccountResultPage parent) {
                    setupButtonsForSuccess(parent);
                }
            };
            String resultHeader;
            String rowLayoutConstraints;
            // The number of rows follows what addAccountSummaryTo adds. A reconnect has no
            // summary, so its rows are header then log ("[][fill, grow]"). A new account has
            // header, summary and log ("[][][fill, grow]"). In both cases the last row holds the
            // growing log viewer.
            if (model.isReconnect()) {
                resultHeader = stringResource.getString(
                    "ui.wizard.backup.account.results.header.reconnected.successfully");
                rowLayoutConstraints = "[][fill, grow]";
            } else {
                resultHeader = stringResource.getString(
                        "ui.wizard.backup.account.results.header.created");
                rowLayoutConstraints = "[][][fill, grow]";
            }
            panel.setLayout(new MigLayout("ins 0, fillx, flowy", "", rowLayoutConstraints));
            addSuccessResultHeaderTo(panel, resultHeader);
            addAccountSummaryTo(panel);
            panel.add(createSuccessTaskLogViewer(taskLogModel), "grow");
            return panel;
        }

        private AccountResultPanel createSuccessWithoutLogPage() {
            AccountResultPanel panel = new AccountResultPanel() {
                @Override
                void onPageEnter(AccountResultPage parent) {
                    setupButtonsForSuccess(parent);
                }
            };
            // With no log viewer there is nothing to grow, so the layout specifies no rows.
            panel.setLayout(new MigLayout("ins 0, fillx, flowy"));
            addSuccessResultHeaderTo(panel, model.isReconnect()
                    ? stringResource.getString(
                            "ui.wizard.backup.account.results.header.reconnected.successfully")
                    : stringResource.getString(
                            "ui.wizard.backup.account.results.header.created.successfully")
            );
            addAccountSummaryTo(panel);
            return panel;
        }

        /**
         * Only new accounts get the summary line, built by formatting group, user and limit into
         * the localized template. For a reconnect, no component is added.
         */
        private void addAccountSummaryTo(AccountResultPanel panel) {
            if (!model.isReconnect()) {
                final String content = stringResource.format(
                        "ui.wizard.backup.account.results.summary",
                        model.getGroup(),
                        model.getUser(),
                        model.getLimit());
                JLabel label = new JLabel(content);
                panel.add(label, "gaptop 20, growx");
            }
        }
    }

    /**
     * Calls modelSupplier.get() only when createWizardPage runs, so the panel reflects the model
     * as it stands at that moment.
     */
    static class Creator implements WizardPageCreator {
        private final StringResource stringResource;
        private final Supplier<AccountResultModel> modelSupplier;
        private final UiStyles.WizardStyle wizardStyle;
        private final boolean performAccountCreationOnly;

        Creator(
                StringResource stringResource,
                Supplier<AccountResultModel> modelSupplier,
                UiStyles.WizardStyle wizardStyle,
                boolean performAccountCreationOnly)
        {
            this.stringResource = stringResource;
            this.modelSupplier = modelSupplier;
            this.wizardStyle = wizardStyle;
            this.performAccountCreationOnly = performAccountCreationOnly;
        }

        @Override
        public WizardPage createWizardPage() {
            return new AccountResultPage(stringResource,
                    new AccountResultPanelFactory(
                            modelSupplier.get(),
                            stringResource,
                            wizardStyle,
                            performAccountCreationOnly).create());
        }
    }
}
