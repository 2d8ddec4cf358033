/*
 * Builds a Swing options page with two sections: account details with a button that runs a
 * settings-retrieval task, and security controls that start the password and encryption-key flows
 * and offer a three-way choice of when to prompt for a password. The retrieval task runs through a
 * progress adapter, which calls back the GenericTaskProgressView methods here to switch the
 * button, cursor and status label; on success the page posts bus events and reloads the account
 * data. load() fills in the account limit and the radios and has to run before the radio listeners
 * do anything. A change of prompt choice is confirmed through a dialog, and its pass or cancel
 * events arrive over the event bus.
 */
package com.jalvelio.ui.options.pages;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.account.AccountInfoPanel;
import com.jalvelio.ui.account.AccountInfoPanelFactory;
import com.jalvelio.ui.account.AccountUpdatedEvent;
import com.jalvelio.ui.account.ChangePasswordFlow;
import com.jalvelio.ui.account.GuiPasswordCancelEvent;
import com.jalvelio.ui.account.GuiPasswordEvent;
import com.jalvelio.ui.account.GuiPasswordPassEvent;
import com.jalvelio.ui.account.GuiPasswordStopEvent;
import com.jalvelio.ui.model.UiBrand;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.options.AbstractOptionPageFactory;
import com.jalvelio.ui.options.AbstractOptionsPage;
import com.jalvelio.ui.options.OptionPageId;
import com.jalvelio.ui.options.OptionPanelFactory;
import com.jalvelio.ui.options.events.SettingsRetrievedEvent;
import com.jalvelio.ui.options.models.AccountUiModel;
import com.jalvelio.ui.progress.GenericTaskProgressView;
import com.jalvelio.ui.progress.TaskProgressPageToDisplayabilityAdapter;
import com.jalvelio.ui.settings.UiPasswordSetting;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.awt.Cursor;
import java.util.Optional;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class BackupAccountPage extends AbstractOptionsPage implements GenericTaskProgressView {
    private AccountInfoPanel accountInfoPanel;
    private final AsyncRequestService asyncRequestService;
    private final UiSettingsTransaction settings;
    private final EventBus eventBus;
    private final AccountInfoPanelFactory accountInfoPanelFactory;
    private final ChangePasswordFlow changePasswordFlow;
    private final StringResource strRes;
    private final UiStyles uiStyles;
    /**
     * Built in the constructor with this page as both of its first two arguments. It runs the
     * retrieval task and drives onTaskControlInitiated, onTaskSuccess, onTaskError and
     * onTaskControlCompleted.
     */
    private final TaskProgressPageToDisplayabilityAdapter<Void> retrieveSettingsTaskProgressPageAdapter;
    private final UiBrand uiBrand;
    private final UiPasswordSetting uiPasswordSetting;

    private JButton retrieveSettingsButton;
    private JLabel retrieveSettingsStatusLabel;
    /**
     * Foreground of a fresh JLabel, captured when the status label is created. The busy state uses
     * it to return to the normal colour after a success or warning colour.
     */
    private Color defaultRetrieveSettingsStatusLabelForeground;
    /**
     * Cursor in effect when a retrieval started; onTaskControlCompleted puts it back after the
     * wait cursor.
     */
    private Cursor cursorAtProgressStart;
    /**
     * Selection that counts as confirmed. load sets it, a passed password prompt replaces it, and
     * a cancel restores it. It stays null until the first load, which makes changePasswordPrompt
     * ignore the item events raised by load's own setSelected calls.
     */
    private ButtonModel oldRadioButtonModel;
    private ButtonGroup passwordOptionRadioGroup;
    private JRadioButton passwordNeverRadio;
    private JRadioButton passwordRestoreRadio;
    private JRadioButton passwordClientRadio;
    private final AccountUiModel accountUiModel;
    /**
     * Cleared after a passed prompt so later radio changes on this page need no further password;
     * a cancel sets it back to true.
     */
    private boolean shouldPromptForPassword;
    /**
     * Stops more than one prompt from being queued. Each radio change fires item events for both
     * the deselected and the selected button, and only the first of them schedules
     * guiPasswordPrompt.
     */
    private boolean handlePasswordPromptActive;

    private BackupAccountPage(AsyncRequestService asyncRequestService,
                              UiSettingsTransaction settings,
                              EventBus eventBus,
                              AccountInfoPanelFactory accountInfoPanelFactory,
                              ChangePasswordFlow changePasswordFlow,
                              UiStyles uiStyles,
                              StringResource strRes,
                              ControllerAttacher<Void> retrieveSettingsProgressControllerAttacher,
                              UiBrand uiBrand,
                              UiPasswordSetting uiPasswordSetting,
                              AccountUiModel accountUiModel) {
        super(asyncRequestService);
        this.asyncRequestService = asyncRequestService;
        this.settings = settings;
        this.eventBus = eventBus;
        this.uiPasswordSetting = uiPasswordSetting;
        // The page is registered on the bus only while it is displayable; see addNotify and
        // removeNotify.
        this.accountInfoPanelFactory = accountInfoPanelFactory;
        this.changePasswordFlow=changePasswordFlow;
        this.uiStyles = uiStyles;
        this.retrieveSettingsTaskProgressPageAdapter = new TaskProgressPageToDisplayabilityAdapter<>(this, this, retrieveSettingsProgressControllerAttacher);
        this.uiBrand = uiBrand;
        this.strRes = strRes;
        this.accountUiModel=accountUiModel;
        // Runs last because it reads the fields assigned above, such as strRes, uiStyles and the
        // progress adapter.
        buildPage();

    }
//CHECKSTYLE:OFF
    private void buildPage() {
        setLayout(new MigLayout("fillx, ins 0", "[fill]"));

        SectionPanel accountInfoPanel = new SectionPanel(strRes, "ui.ap.account.information", new MigLayout("fillx, ins 0", "", ""));
        add(accountInfoPanel, "growx, wrap");

        SectionPanel securitySettingsPanel = new SectionPanel(strRes, "ui.ap.security.settings", new MigLayout("fillx, ins 0", "[fill]"));
        add(securitySettingsPanel, "growx, wrap");

        // Creates the retrieve button and status label that the task callbacks below use.
        initAccountInformationPanel(accountInfoPanel);

        initSecuritySettingsPanel(securitySettingsPanel);
        // Binds the retrieval adapter to this page's displayability once every control its
        // callbacks touch exists.
        retrieveSettingsTaskProgressPageAdapter.bindPageToDisplayability();
    }
//CHECKSTYLE:ON
    private JLabel createRetrieveSettingsLabel() {
        JLabel defaultLabel = new JLabel();
        defaultRetrieveSettingsStatusLabelForeground = defaultLabel.getForeground();
        defaultLabel.setText(strRes.getString("ui.retrieve.settings.status.label.none"));

        return defaultLabel;
    }

    private void  setRetrieveSettingsStatusToBusy() {
        retrieveSettingsStatusLabel.setText(strRes.getString("ui.retrieve.settings.status.label.busy"));
        // Resets to the captured default colour so a success or warning colour from an earlier run
        // does not linger.
        retrieveSettingsStatusLabel.setForeground(defaultRetrieveSettingsStatusLabelForeground);
    }

    private void setRetrieveSettingsStatusToSuccess() {
        retrieveSettingsStatusLabel.setText(strRes.getString("ui.retrieve.settings.status.label.success"));
        Color color = uiStyles.getOptionsDialogTaskSuccessForeground();
        retrieveSettingsStatusLabel.setForeground(color);
    }

    private void setRetrieveSettingsStatusToError(String errorMessage) {
        // The error text is placed into the formatted status message, which is shown in the
        // warning colour.
        retrieveSettingsStatusLabel.setText(strRes.format("ui.retrieve.settings.status.label.error.0", errorMessage));
        retrieveSettingsStatusLabel.setForeground(uiStyles.getWarningForeground());
    }
//CHECKSTYLE:OFF
    private void initAccountInformationPanel(JPanel panel) {
        // The account may be empty; the factory receives the Optional as it is.
        Optional<AccountDto> accountInfo = accountUiModel.getAccount();
        accountInfoPanel = accountInfoPanelFactory.createAccountPagePanel(accountInfo);

        JPanel infoPanel = new JPanel(new MigLayout("ins 0", "align left", ""));
        panel.add(infoPanel, "wrap, span");
        infoPanel.add(accountInfoPanel, "wrap");

        retrieveSettingsButton = new JButton(strRes.getString("ui.retrieve.settings"));
        // A click starts the asynchronous retrieval; onTaskControlInitiated disables the button
        // and onTaskControlCompleted enables it again.
        retrieveSettingsButton.addActionListener(event -> retrieveAccountSettings());

        JPanel retrieveSettingsPanel = new JPanel(new MigLayout("ins 0, wrap 2", "[]8[align left]"));
        panel.add(retrieveSettingsPanel, "wrap, span");

        retrieveSettingsPanel.add(retrieveSettingsButton, "width min");
        retrieveSettingsStatusLabel = createRetrieveSettingsLabel();
        retrieveSettingsPanel.add(retrieveSettingsStatusLabel);

        panel.add(retrieveSettingsPanel);
    }
//CHECKSTYLE:ON
//CHECKSTYLE:OFF
    private void initSecuritySettingsPanel(JPanel securityPanel) {
        JPanel setupPanel = new JPanel(new MigLayout("ins 0", "[fill]", ""));
        securityPanel.add(setupPanel, "growx, wrap");

        JButton changePasswordButton = new JButton(strRes.getString("ui.change.password"));
        changePasswordButton.addActionListener(event -> changePassword());
        setupPanel.add(changePasswordButton, "wrap");

        JButton changeKeyButton = new JButton(strRes.getString("ui.change.encryption.key"));
        changeKeyButton.addActionListener(event -> changeKey());
        setupPanel.add(changeKeyButton, "wrap");

        JButton checkKeyButton = new JButton(strRes.getString("ui.check.encryption.key"));
        checkKeyButton.addActionListener(event -> checkKey());
        setupPanel.add(checkKeyButton, "wrap");

        ///PASSWORD PROMPT OPTIONS
        shouldPromptForPassword = true;
        handlePasswordPromptActive = false;

        JLabel passwordPromptHeading = new JLabel(strRes.getString("ui.gui.password.backup.account.heading"));

        passwordNeverRadio = new JRadioButton(strRes.getString("ui.gui.password.backup.account.never"));
        passwordNeverRadio.addItemListener(event -> changePasswordPrompt());
        // Action commands are the enum names, so saveContentsToUiModel can map the selection back
        // with PasswordPromptType.valueOf.
        passwordNeverRadio.setActionCommand(PasswordPromptType.NEVER.toString());

        passwordRestoreRadio = new JRadioButton(strRes.getString("ui.gui.password.backup.account.restore"));
        passwordRestoreRadio.addItemListener(event -> changePasswordPrompt());
        passwordRestoreRadio.setActionCommand(PasswordPromptType.RESTORE.toString());

        passwordClientRadio = new JRadioButton(strRes.getString("ui.gui.password.backup.account.startup"));
        passwordClientRadio.addItemListener(event -> changePasswordPrompt());
        passwordClientRadio.setActionCommand(PasswordPromptType.STARTUP.toString());

        // The group keeps at most one of the three radios selected.
        passwordOptionRadioGroup = new ButtonGroup();
        passwordOptionRadioGroup.add(passwordNeverRadio);
        passwordOptionRadioGroup.add(passwordRestoreRadio);
        passwordOptionRadioGroup.add(passwordClientRadio);

        setupPanel.add(passwordPromptHeading, "gaptop 20, wrap");
        setupPanel.add(passwordNeverRadio, "gapleft 10, wrap");
        setupPanel.add(passwordRestoreRadio, "gapleft 10, wrap");
        setupPanel.add(passwordClientRadio, "gapleft 10, wrap");
    }
//CHECKSTYLE:ON
    private void changePasswordPrompt() {
        // Ignores events before the first load and while a prompt is already queued or open.
        // invokeLater defers the check until the current event has finished, so guiPasswordPrompt
        // compares the settled selection with the baseline. When load reselects the radios, it
        // updates the baseline before the deferred check runs, so no dialog appears.
        if (oldRadioButtonModel != null && !handlePasswordPromptActive) {
            handlePasswordPromptActive = true;
            SwingUtilities.invokeLater(this::guiPasswordPrompt);
        }
    }

    private void displayAccountLimit(String accountLimitStr) {
        // A null limit means none is known, so the unknown text is shown.
        if (accountLimitStr == null) {
            accountLimitStr = strRes.getString("ui.unknown");
        } else {
            try {
                long accountLimitInMB = Long.parseLong(accountLimitStr);
                // The limit string is in megabytes. For example, "500" becomes 500 × 1,048,576 =
                // 524,288,000 bytes before BytesToSize formats it.
                long accountLimitInBytes = accountLimitInMB * 1_024L * 1_024L;
                accountLimitStr = BytesToSize.format(accountLimitInBytes);
            } catch (NumberFormatException e) {
                // A non-numeric limit brings up an error dialog naming the bad value, then falls
                // back to the unknown text.
                JOptionPane.showMessageDialog(this, strRes.format("ui.bap.invalid.account.size", accountLimitStr), strRes.getString("ui.error"), JOptionPane.ERROR_MESSAGE);
                accountLimitStr = strRes.getString("ui.unknown");
            }
        }

        accountInfoPanel.setAccountLimit(accountLimitStr);
    }


    private void setPasswordOptionRadioButtons() {
        // The stored integer picks the radio: 0 selects never, 1 selects restore, and any other
        // value, including 2, selects startup.
        int selection = uiPasswordSetting.getValue(settings);

        if (selection == PasswordPromptType.NEVER.getValue()) {
            passwordNeverRadio.setSelected(true);
        } else if (selection == PasswordPromptType.RESTORE.getValue()) {
            passwordRestoreRadio.setSelected(true);
        } else {
            passwordClientRadio.setSelected(true);
        }

        // Records the loaded selection as the confirmed baseline and clears the in-flight flag, so
        // prompts start only for later user changes.
        oldRadioButtonModel = passwordOptionRadioGroup.getSelection();
        handlePasswordPromptActive = false;
    }

    private void retrieveAccountSettings() {
        // Saves the current cursor so onTaskControlCompleted can restore it.
        cursorAtProgressStart = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setRetrieveSettingsStatusToBusy();
        // The task's type is Void, so the argument is null; the adapter reports back through the
        // callbacks below.
        retrieveSettingsTaskProgressPageAdapter.executeTask(null);
    }

    private JDialog getOwnerDialog() {
        // Nearest JDialog ancestor, or null when the page is not inside a dialog; the flows
        // receive it as their owner window.
        return (JDialog)SwingUtilities.getAncestorOfClass(JDialog.class, this);
    }

    private void changePassword() {
        changePasswordFlow.beginAccountPasswordChangeFlow(getOwnerDialog());
    }

    private void changeKey() {
        changePasswordFlow.beginAccountKeyChangeFlow(getOwnerDialog());
    }

    private void checkKey() {
        changePasswordFlow.checkAccountKeyFlow(getOwnerDialog());
    }

    private void guiPasswordPrompt() {
        // Opens the dialog only when the selection differs from the confirmed baseline and no
        // prompt has passed yet. The handlers below accept its pass and cancel events of type
        // OPTIONS.
        if (!oldRadioButtonModel.equals(passwordOptionRadioGroup.getSelection()) && shouldPromptForPassword) {
            changePasswordFlow.beginPasswordPromptDialog(getOwnerDialog(), uiBrand.getBrandName());
        }
    }

    @Override
    public void load() {
        // A missing limit is passed on as null and shown as unknown.
        Optional<String> limitOpt = accountUiModel.getAccountLimit();
        displayAccountLimit(limitOpt.orElse(null));
        // Setting the radios also resets the confirmed baseline used by the prompt logic.
        setPasswordOptionRadioButtons();
    }

    @Override
    public void enableControls() {

    }

    @Override
    protected void saveContentsToUiModel() {
        // Turns the selected radio's action command back into its enum and stores that enum's
        // integer. A selection has to exist, which load provides.
        uiPasswordSetting.setValue(settings, PasswordPromptType.valueOf(passwordOptionRadioGroup.getSelection().getActionCommand()).getValue());
    }

    /**
     * The factory carries the page id and localized title. Each createPanel call builds a new page
     * with the same dependencies.
     */
    public static synchronized OptionPanelFactory getFactory(AsyncRequestService asyncRequestService,
                                                             UiSettingsTransaction settings,
                                                             EventBus eventBus,
                                                             AccountInfoPanelFactory accountInfoPanelFactory,
                                                             ChangePasswordFlow changePasswordFlow,
                                                             UiStyles uiStyles,
                                                             StringResource strRes,
                                                             ControllerAttacher<Void> retrieveSettingsProgressControllerAttacher,
                                                             UiBrand uiBrand,
                                                             UiPasswordSetting uiPasswordSetting,
                                                             AccountUiModel accountUiModel) {
        return new AbstractOptionPageFactory(OptionPageId.BACKUP_ACCOUNT_PAGE, strRes.getString("ui.backup.account.page.title")) {

            @Override
            public BackupAccountPage createPanel() {
                return new BackupAccountPage(asyncRequestService,
                        settings,
                        eventBus,
                        accountInfoPanelFactory,
                        changePasswordFlow,
                        uiStyles,
                        strRes,
                        retrieveSettingsProgressControllerAttacher,
                        uiBrand,
                        uiPasswordSetting,
                        accountUiModel);
            }
        };
    }

    @Override
    public OnTaskControlCompletedResult onTaskControlCompleted() {
        // Restores the cursor only when it differs from the one saved at the start.
        if (getCursor() != cursorAtProgressStart) {
            setCursor(cursorAtProgressStart);
        }
        // Re-enables retrieval whether the task succeeded or failed.
        retrieveSettingsButton.setEnabled(true);

        return OnTaskControlCompletedResult.CONTINUE_OBSERVING;
    }

    @Override
    public void onTaskError(String errorString) {
        setRetrieveSettingsStatusToError(errorString);
    }

    @Override
    public void onTaskSuccess(TaskSuccessResult successResult) {
        // Other subscribers are notified of the new settings and account before this page updates
        // its label and reloads its own data.
        eventBus.post(new SettingsRetrievedEvent());
        //On successful account update
        eventBus.post(new AccountUpdatedEvent());
        setRetrieveSettingsStatusToSuccess();
        refreshGuiValues();
    }

    private void refreshGuiValues() {
        // The reload and panel update run as a command on the async request service, and its
        // success callback is empty. Unlike load, an absent limit leaves the displayed limit
        // unchanged.
        asyncRequestService.doCommand(()->{
            accountUiModel.reload();
            accountInfoPanel.updateAccountInfo(accountUiModel.getAccount());
            accountUiModel.getAccountLimit().ifPresent(this::displayAccountLimit);
        },success->{});
    }

    @Override
    public void onTaskControlInitiated() {
        retrieveSettingsButton.setEnabled(false);
    }

    @Override
    protected void validateUiModel() {
        // no uiValidation
    }

    @Override
    public void addNotify() {
        super.addNotify();
        eventBus.register(this);
    }

    @Override
    public void removeNotify() {
        // Unregisters before the superclass teardown runs, matching the registration made after
        // super.addNotify.
        eventBus.unregister(this);
        super.removeNotify();
    }

    @Subscribe
    public void handleGuiPasswordCancelEvent(GuiPasswordCancelEvent event) {
        // Only OPTIONS-type events concern this page. A cancel restores the confirmed selection,
        // re-enables prompting and posts a stop event of the same type. The in-flight flag is
        // cleared only after setSelected, so changePasswordPrompt ignores the item events that the
        // restore raises instead of queuing a new prompt.
        if (event.getType() == GuiPasswordEvent.EventType.OPTIONS) {
            passwordOptionRadioGroup.setSelected(oldRadioButtonModel, true);
            shouldPromptForPassword = true;
            eventBus.post(new GuiPasswordStopEvent(event.getType()));
            handlePasswordPromptActive = false;

        }
    }


    @Subscribe
    public void handleGuiPasswordPassEvent(GuiPasswordPassEvent event) {
        if (event.getType() == GuiPasswordEvent.EventType.OPTIONS) {
            // A pass adopts the current selection as the new baseline and turns off further
            // prompts for this page instance, then posts a stop event of the same type.
            oldRadioButtonModel = passwordOptionRadioGroup.getSelection();
            shouldPromptForPassword = false;
            eventBus.post(new GuiPasswordStopEvent(event.getType()));
            handlePasswordPromptActive = false;
        }
    }

    /**
     * The integer values are what UiPasswordSetting stores, and the names double as the radios'
     * action commands.
     */
    public enum PasswordPromptType {
        NEVER(0), RESTORE(1), STARTUP(2);

        private final int value;

        PasswordPromptType(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }
}
