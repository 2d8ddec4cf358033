/*
 * Starts the account wizard from a Swing action. It records a telemetry page view and asks for
 * confirmation, then loads settings, defaults and proxy data through AsyncRequestService and opens
 * the wizard dialog with them. The action stays disabled from the start of loading until the
 * success or the failure callback runs, so controls bound to it cannot start a second launch
 * meanwhile. Once the dialog's setVisible call returns, a completed AccountSummaryModel taken from
 * the view goes to AccountWizardActionService. WizardLauncher holds the collaborators for one
 * launch, and WizardData carries the loaded values from the loader to the success callback.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.proxy.UiProxyModelContext;
import com.jalvelio.ui.settings.ConnectedUiDefaults;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.telemetry.EventName;
import com.jalvelio.ui.wizard.WizardContentView;
import com.jalvelio.ui.wizard.WizardUiProxyModelContext;
import com.talrotro.telemetry.TelemetryOperations;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccountWizardAction extends AbstractAction {

    private final StringResource strRes;
    private final UiImages uiImages;
    private final ConnectedUiSettings settings;
    private final ConnectedUiDefaults defaults;
    private final AccountWizardActionService actionService;
    private final AccountWizardDialogFactory viewFactory;
    private final WizardUiProxyModelContext proxyModelContext;
    private final AsyncRequestService requestService;
    private final TelemetryOperations telemetry;

    @Autowired
    AccountWizardAction(
            StringResource strRes,
            UiImages uiImages,
            ConnectedUiSettings settings,
            ConnectedUiDefaults defaults,
            AccountWizardActionService actionService,
            AccountWizardDialogFactory viewFactory,
            WizardUiProxyModelContext proxyModelContext,
            AsyncRequestService requestService,
            TelemetryOperations telemetry) {
        // The localized text becomes the action's NAME, shown on buttons or menu items bound to
        // the action.
        super(strRes.getString("ui.wizard.account"));
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.settings = settings;
        this.defaults = defaults;
        this.actionService = actionService;
        this.viewFactory = viewFactory;
        this.proxyModelContext = proxyModelContext;
        this.requestService = requestService;
        this.telemetry = telemetry;
    }

    private boolean confirm(java.awt.Component component) {
        // Cancel is index 0 and also the default choice; run is index 1.
        Object[] options = {strRes.getString("ui.wizard.cancel"), strRes.getString("ui.wizard.account.run")};
        int selection = JOptionPane.showOptionDialog(
                component,
                strRes.getString("ui.wizard.account.change.warning"),
                strRes.getString("ui.wizard.account.change.confirm"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[0]);
        // Only choosing run returns true. Closing the dialog yields CLOSED_OPTION (-1), so it
        // counts as cancel, just like choosing index 0.
        return selection == 1;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The page view is tracked before the confirmation, so it is recorded even when the user
        // cancels.
        telemetry.trackPageView(EventName.ACCOUNT_WIZARD.getName());

        // The event source must be a Component or this cast fails. The window found here owns both
        // the confirmation and the wizard dialog.
        Window window = UiUtilities.getWindowAncestor((java.awt.Component) e.getSource());

        if (!confirm(window)) {
            return;
        }

        // Each click gets its own launcher with its own owner window.
        WizardLauncher launcher = new WizardLauncher(this, viewFactory, actionService, uiImages, requestService, window, settings, defaults, proxyModelContext, strRes, telemetry);
        launcher.launch();
    }

    private static final class WizardLauncher {
        private final AbstractAction action;
        private final AccountWizardDialogFactory viewFactory;
        private final AccountWizardActionService actionService;
        private final UiImages uiImages;
        private final AsyncRequestService requestService;
        private final Window owner;
        private final ConnectedUiSettings settings;
        private final ConnectedUiDefaults defaults;
        private final WizardUiProxyModelContext proxyModelContext;
        private final StringResource strRes;
        private final TelemetryOperations telemetry;

        WizardLauncher(AbstractAction action, AccountWizardDialogFactory viewFactory, AccountWizardActionService actionService, UiImages uiImages, AsyncRequestService requestService, Window parent, ConnectedUiSettings settings, ConnectedUiDefaults defaults, WizardUiProxyModelContext proxyModelContext, StringResource strRes, TelemetryOperations telemetry) {
            this.action = action;
            this.viewFactory = viewFactory;
            this.actionService = actionService;
            this.uiImages = uiImages;
            this.requestService = requestService;
            this.owner = parent;
            this.settings = settings;
            this.defaults = defaults;
            this.proxyModelContext = proxyModelContext;
            this.strRes = strRes;
            this.telemetry = telemetry;
        }

        void launch() {
            // Disabled here and re-enabled in the success callback or the failure callback,
            // whichever runs.
            action.setEnabled(false);

            requestService.doRequestForObject(() -> {
                    // The three loads share one request, and their results travel together in
                    // WizardData to the success callback.
                    UiSettingsTransaction settings = this.settings.beginTransaction(telemetry);
                    DefaultsDto defaults = this.defaults.getDefaults();
                    UiProxyModelContext.ProxyModel proxyModel = proxyModelContext.loadFromSource();
                    return new WizardData(settings, defaults, proxyModel);
                },data -> {
                    action.setEnabled(true);

                    WizardContentView view = viewFactory.create(data.settings, data.defaults, data.proxyModel);

                    UiDialog wizard = new UiDialog(owner, uiImages, view);
                    wizard.setVisible(true);

                    // The model is read after setVisible returns. A null model, or one not marked
                    // completed, is not saved.
                    AccountSummaryModel model = view.getDataModel(AccountSummaryModel.class);

                    if ((model != null) && (model.isCompleted())) {
                        actionService.save(model);
                    }
                }, t -> {
                    // Shows the failure's message, then re-enables the action so the user can try
                    // another launch.
                    JOptionPane.showMessageDialog(owner, t.getMessage(), strRes.getString("ui.wizard.error"), JOptionPane.ERROR_MESSAGE);
                    action.setEnabled(true);
                });
        }

        /**
         * A plain holder, so the one supplier can return three values together.
         */
        private static final class WizardData {
            private final UiSettingsTransaction settings;
            private final DefaultsDto defaults;
            private final UiProxyModelContext.ProxyModel proxyModel;

            WizardData(UiSettingsTransaction settings, DefaultsDto defaults, UiProxyModelContext.ProxyModel proxyModel) {
                this.settings = settings;
                this.defaults = defaults;
                this.proxyModel = proxyModel;
            }
        }
    }
}
