/*
 * Shows the wizard step that runs the connect-account task and waits for it to finish before
 * moving on. onEnter locks the navigation buttons, sets the heading for reconnect or create,
 * switches to a wait cursor, and sends the request through an attached GenericTaskProgressView.
 * The task's callbacks fill a progress model and the shared summary model, then load the task log
 * by task id. Once the log has loaded, a handler attaches a log model and calls the controller's
 * next(). A field shared by these callbacks keeps the cursor so it can be restored when task
 * control completes.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.dto.tasks.ConnectAccountSuccess;
import com.jalvelio.dto.tasks.TaskLogEntry;
import com.jalvelio.dto.tasks.TaskLogLevel;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.dto.web.ConnectAccountRequest;
import com.jalvelio.ui.components.ComponentFactory;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.GenericTaskProgressView;
import com.jalvelio.ui.tasks.TaskLogModel;
import com.jalvelio.ui.tasks.TaskLogModelEntry;
import com.jalvelio.ui.tasks.TaskLogModelFactory;
import com.jalvelio.ui.tasks.TaskLogViewerBuilder;
import com.jalvelio.ui.wizard.WizardController;
import com.jalvelio.ui.wizard.WizardPage;

import java.awt.Cursor;
import java.awt.LayoutManager;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AccountProgressPage extends WizardPage {
    private static final Logger LOGGER = LoggerFactory.getLogger(AccountProgressPage.class);
    private final StringResource stringResource;
    private final ByteSizeFormatter byteSizeFormatter;
    private final Supplier<AccountSummaryModel> accountSummaryModelSupplier;
    private final Supplier<AccountConnectionSettingsModel> accountTypeModelSupplier;
    private final Supplier<GenericTaskProgressView.ControllerAttacher<ConnectAccountRequest>>
            taskControlAttacherSupplier;
    private final Supplier<ConnectAccountRequest> connectAccountRequestSupplier;
    private final ProgressPanel progressPanel;
    private final TaskLogModel taskLogModel;
    /**
     * Stays null until onTaskStarted runs. getData returns it, and both result callbacks
     * dereference it, so the task must report its start before it reports success or error.
     */
    private AccountProgressModel accountProgressModel;
    /**
     * Holds the cursor that was in place before the wait cursor was set in onEnter, so that
     * onTaskControlCompleted can put it back.
     */
    private Cursor cursorOnEnter;

    AccountProgressPage(
            StringResource stringResource,
            ByteSizeFormatter byteSizeFormatter,
            TaskLogModelFactory taskLogModelFactory,
            Supplier<AccountSummaryModel> accountSummaryModelSupplier,
            Supplier<AccountConnectionSettingsModel> accountTypeModelSupplier,
            Supplier<GenericTaskProgressView.ControllerAttacher<ConnectAccountRequest>>
                    taskControlAttacherSupplier,
            Supplier<ConnectAccountRequest> connectAccountRequestSupplier,
            ProgressPanel progressPanel)
    {
        super(stringResource.getString("ui.wizard.backup.account.progress.title"));

        this.stringResource = stringResource;
        this.byteSizeFormatter = byteSizeFormatter;

        // The log view is cleared before each load, and the level is set to WARN. If a load fails,
        // the success handler runs, so the wizard still advances even when the log cannot be read,
        // on either the success or the error path.
        this.taskLogModel = taskLogModelFactory.create()
                .clearViewBeforeLoad()
                .setTaskLogLevel(TaskLogLevel.WARN)
                .whenLoadingFailed(this::onTaskLogViewerLoadComplete);

        this.accountSummaryModelSupplier = accountSummaryModelSupplier;
        this.accountTypeModelSupplier = accountTypeModelSupplier;
        this.taskControlAttacherSupplier = taskControlAttacherSupplier;
        this.connectAccountRequestSupplier = connectAccountRequestSupplier;
        this.progressPanel = progressPanel;

        // fillx on the page and growx on the panel make the progress panel stretch across the full
        // width.
        setLayout(new MigLayout("fillx"));
        add(progressPanel, "growx");
    }

    @Override
    public AccountProgressModel getData() {
        return accountProgressModel;
    }

    @Override
    public boolean supportsReverseTraversal() {
        // The page reports that it cannot be traversed backwards, which matches the back button
        // being disabled in onEnter.
        return false;
    }

    /**
     * A log is attached only when it has entries. Otherwise the model's log stays unset, and the
     * wizard advances in either case.
     */
    private void onTaskLogViewerLoadComplete() {
        if (taskLogModel.hasLogEntries()) {
            accountProgressModel.setTaskLogModel(taskLogModel);
        }
        getController().next();
    }

    /**
     * On the error path a log is always attached, so the failure shows up in a log viewer. The
     * real entries are used when any were loaded; otherwise a one-entry list is built from
     * errorMessage at ERROR level.
     */
    private void onTaskLogViewerLoadCompleteAfterError(String errorMessage)
    {
        if (taskLogModel.hasLogEntries()) {
            accountProgressModel.setTaskLogModel(taskLogModel);
        } else {
            accountProgressModel.setTaskLogModel(new TaskLogViewerBuilder.Model() {
                // The list is built once, when this anonymous model is created, and each addView
                // call installs that same list on the given JList.
                ListModel<TaskLogModelEntry> model = createListModelFromError();

                private ListModel<TaskLogModelEntry> createListModelFromError() {
                    DefaultListModel<TaskLogModelEntry> model = new DefaultListModel<>();
                    TaskLogEntry entry = new TaskLogEntry();
                    entry.setLevel(TaskLogLevel.ERROR);
                    entry.setMessage(errorMessage);
                    model.addElement(new TaskLogModelEntry(stringResource, entry));
                    return model;
                }

                @Override
                public void addView(JList<TaskLogModelEntry> logList) {
                    logList.setModel(model);
                }
            });
        }
        getController().next();
    }

    /**
     * Holds a centred heading label above an animated progress bar. Only the label text changes
     * after the panel is built.
     */
    static class ProgressPanel extends JPanel {
        private final StringResource stringResource;
        private final JLabel progressLabel;

        ProgressPanel(
                LayoutManager layoutManager,
                StringResource stringResource,
                JLabel progressLabel)
        {
            super(layoutManager);
            this.stringResource = stringResource;
            this.progressLabel = progressLabel;
        }

        /**
         * Chooses the reconnect or create heading from typeModel.isReconnect(), so the text
         * matches the operation the request will perform.
         */
        void update(AccountConnectionSettingsModel typeModel) {
            if (typeModel.isReconnect()) {
                progressLabel.setText(
                        stringResource.getString("ui.wizard.backup.account.progress.reconnect"));
            } else {
                progressLabel.setText(
                        stringResource.getString("ui.wizard.backup.account.progress.create"));
            }
        }

        /**
         * The class is private, yet the outer Creator can still use it because both are nested in
         * the same top-level class.
         */
        private static class Builder {
            private final StringResource stringResource;
            private final ComponentFactory componentFactory;
            private final UiStyles.WizardStyle wizardStyle;

            Builder(StringResource stringResource, UiStyles.WizardStyle wizardStyle) {
                this.stringResource = stringResource;
                this.componentFactory = new ComponentFactory(stringResource);
                this.wizardStyle = wizardStyle;
            }

            ProgressPanel create() {
                final JLabel progressLabel = createProgressLabel();
                ProgressPanel panel = new ProgressPanel(
                        new MigLayout("flowy, fillx", "", "20[][]"),
                        stringResource,
                        progressLabel);
                panel.add(progressLabel, "growx");

                final JProgressBar progressBar =
                        componentFactory.progressBar(wizardStyle.getProgressBarStyle());
                // The bar animates without showing a value.
                progressBar.setIndeterminate(true);
                panel.add(progressBar, "growx");
                return panel;
            }

            private JLabel createProgressLabel() {
                final JLabel label = new JLabel();
                label.setFont(wizardStyle.getHeadingFont());
                label.setHorizontalAlignment(SwingConstants.CENTER);
                return label;
            }
        }
    }

    @Override
    public void onEnter(List<WizardPage> path) {
        final WizardController controller = getController();
        // All three buttons stay disabled while the task runs. The result page re-enables
        // whichever ones apply.
        controller.getNextBtn().setEnabled(false);
        controller.getCancelBtn().setEnabled(false);
        controller.getBackBtn().setEnabled(false);
        progressPanel.update(accountTypeModelSupplier.get());
        // The value returned here is kept in cursorOnEnter and passed back to setWizardCursor when
        // task control completes.
        cursorOnEnter = controller.setWizardCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        taskControlAttacherSupplier.get().attach(
                new GenericTaskProgressView()
                {
                    @Override
                    public void onTaskStarted(String taskId) {
                        // The task id recorded here is what the later log loads use.
                        accountProgressModel = AccountProgressModel.withTaskId(taskId).create();
                    }

                    @Override
                    public void onTaskSuccess(TaskSuccessResult result) {
                        try {
                            // If the task returns some other TaskSuccessResult type, the cast
                            // throws. The catch below then logs a localized message and sends it
                            // down the error path.
                            ConnectAccountSuccess connectAccountSuccess = (ConnectAccountSuccess) result;
                            AccountSummaryModel summaryModel = accountSummaryModelSupplier.get();
                            long limit = connectAccountSuccess.getAccountLimit();
                            // The summary model comes from the shared supplier, so values set here
                            // are what other pages read. The raw byte limit is stored as text
                            // produced by byteSizeFormatter.
                            summaryModel.setLimit(byteSizeFormatter.format(limit));
                            summaryModel.setRegistered(connectAccountSuccess.isAccountRegistered());
                            summaryModel.setCompleted(true);
                            accountProgressModel.setAccountTaskSuccess();
                            // The wizard advances only after the log has finished loading, through
                            // onTaskLogViewerLoadComplete.
                            taskLogModel.load(
                                    accountProgressModel.getTaskId(),
                                    AccountProgressPage.this::onTaskLogViewerLoadComplete);
                        } catch (ClassCastException exception) {
                            String errorMessage = stringResource.getString(
                                    "ui.wizard.backup.account.progress.error.unexpected.type");
                            LOGGER.error(errorMessage, exception);
                            // Calling onTaskError reuses the normal failure path, so an unexpected
                            // result type looks like any other task error to the next page.
                            onTaskError(errorMessage);
                        }
                    }

                    @Override
                    public void onTaskError(String errorString) {
                        // The error text is recorded before the log load starts. The lambda
                        // captures errorString so the completion handler can build a fallback
                        // entry from it.
                        accountProgressModel.setAccountTaskError(errorString);
                        taskLogModel.load(accountProgressModel.getTaskId(),
                                () -> onTaskLogViewerLoadCompleteAfterError(errorString));
                    }

                    @Override
                    public OnTaskControlCompletedResult onTaskControlCompleted() {
                        controller.setWizardCursor(cursorOnEnter);
                        // STOP_OBSERVING is returned once the cursor has been restored.
                        return OnTaskControlCompletedResult.STOP_OBSERVING;
                    }

                    @Override
                    public void onTaskControlInitiated() {
                    }
                }).execute(connectAccountRequestSupplier.get());
    }

    @Override
    public void onExit(List<WizardPage> path) {
        final WizardController controller = getController();
        // On leaving the page, the next button's action is set back to the controller's standard
        // next action.
        controller.getNextBtn().setAction(getController().getNextAction());
    }

    /**
     * Holds the page's dependencies. Each createWizardPage call builds a new page with its own
     * freshly built ProgressPanel.
     */
    static class Creator implements WizardPageCreator {
        private final StringResource stringResource;
        private final UiStyles.WizardStyle wizardStyle;
        private final ByteSizeFormatter byteSizeFormatter;
        private final TaskLogModelFactory taskLogModelFactory;
        private final Supplier<AccountSummaryModel> accountSummaryModelSupplier;
        private final Supplier<AccountConnectionSettingsModel> accountTypeModelSupplier;
        private final Supplier<GenericTaskProgressView.ControllerAttacher<ConnectAccountRequest>>
                taskControlAttacherSupplier;
        private final Supplier<ConnectAccountRequest> connectAccountRequestSupplier;

        Creator(
                StringResource stringResource,
                UiStyles.WizardStyle wizardStyle,
                ByteSizeFormatter byteSizeFormatter,
                TaskLogModelFactory taskLogModelFactory,
                Supplier<AccountSummaryModel> accountSummaryModelSupplier,
                Supplier<AccountConnectionSettingsModel> accountTypeModelSupplier,
                Supplier<GenericTaskProgressView.ControllerAttacher<ConnectAccountRequest>>
                        taskControlAttacherSupplier,
                Supplier<ConnectAccountRequest> connectAccountRequestSupplier)
        {
            this.stringResource = stringResource;
            this.wizardStyle = wizardStyle;
            this.taskLogModelFactory = taskLogModelFactory;
            this.byteSizeFormatter = byteSizeFormatter;
            this.accountSummaryModelSupplier = accountSummaryModelSupplier;
            this.accountTypeModelSupplier = accountTypeModelSupplier;
            this.taskControlAttacherSupplier = taskControlAttacherSupplier;
            this.connectAccountRequestSupplier = connectAccountRequestSupplier;
        }

        @Override
        public WizardPage createWizardPage() {
            return new AccountProgressPage(
                    stringResource,
                    byteSizeFormatter,
                    taskLogModelFactory,
                    accountSummaryModelSupplier,
                    accountTypeModelSupplier,
                    taskControlAttacherSupplier,
                    connectAccountRequestSupplier,
                    new ProgressPanel.Builder(stringResource, wizardStyle).create());
        }
    }
}
