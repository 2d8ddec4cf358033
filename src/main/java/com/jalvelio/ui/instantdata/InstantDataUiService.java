/*
 * Runs instant-data requests through AsyncRequestService and reports whether the feature is
 * available. launchInstantData, called on the UI thread by InstantDataAction, disables that action
 * while the model launches for the given date and enables it again on success or failure, showing
 * an error dialog over the main window on failure. checkEnabled runs once after the Spring context
 * refresh and again on every AccountDtoChangedEvent, posting an InstantDataSettingsChangeEvent
 * with the outcome.
 */
package com.jalvelio.ui.instantdata;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.RemoteUI;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.account.AccountDtoChangedEvent;
import com.jalvelio.ui.main.MainWindowHolder;
import com.jalvelio.ui.restore.InstantDataModel;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.time.Instant;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class InstantDataUiService {

    /**
     * Both helpers are created here rather than injected, so each service instance has its own.
     */
    private final UiPreconditions uiPreconditions = new UiPreconditions();
    private final AsyncRequestService requestService = new AsyncRequestService();
    private final InstantDataModel instantDataModel;
    private final StringResource strRes;
    private final JFrame parentFrame;
    private final EventBus eventBus;

    @Autowired
    public InstantDataUiService(
            MainWindowHolder mainWindowHolder,
            InstantDataModel instantDataModel,
            StringResource strRes,
            EventBus eventBus
    ) {
        this.instantDataModel = instantDataModel;
        this.strRes = strRes;
        // The main frame is read once at construction and used as owner of every error dialog.
        this.parentFrame = mainWindowHolder.getFrame();
        this.eventBus = eventBus;

        eventBus.register(this);
    }

    @EventListener
    public void handleContextRefresh(ContextRefreshedEvent event) {
        // The first availability check waits for the context refresh, when all beans have been
        // created.
        checkEnabled();
    }

    public void launchInstantData(final Instant backupDate, final InstantDataAction action) {
        // Callers must be on the UI thread; the check enforces this before any work starts.
        uiPreconditions.checkUiThread();
        requestService.doCommand(
                () -> {
                    // The action stays disabled for the whole launch; both completion callbacks
                    // enable it again, the error one also showing the failure message.
                    action.setEnabled(false);
                    instantDataModel.launchInstantData(backupDate);
                },
                () -> action.setEnabled(true),
                error -> {
                    action.setEnabled(true);
                    showInstantDataError(error.getMessage());
                });
    }

    /**
     * The checks run in a fixed order and the first one that fails decides the tooltip: a remote
     * session that is also unlicensed reports only the remote-access reason. The result callback
     * ignores the outcome.
     */
    private void checkEnabled() {
        requestService.doCommand(
                () -> {
                    if(RemoteUI.isRemoteUI()) {
                        eventBus.post(new InstantDataSettingsChangeEvent(false, strRes.getString("disabled.due.to.remote.access")));
                    } else if(!instantDataModel.isSupported()) {
                        eventBus.post(new InstantDataSettingsChangeEvent(false, strRes.getString("ui.instant.data.not.supported")));
                    } else if(!instantDataModel.isLicensed()) {
                        eventBus.post(new InstantDataSettingsChangeEvent(false, strRes.getString("ui.instant.data.not.licensed")));
                    } else {
                        eventBus.post(new InstantDataSettingsChangeEvent(true, null));
                    }
                },
                result -> {}
        );
    }

    private void showInstantDataError(String message) {
        JOptionPane.showMessageDialog(
                this.parentFrame,
                message,
                strRes.getString("ui.instantdata.dialog.title"),
                JOptionPane.ERROR_MESSAGE);
    }

    @Subscribe
    private void handleEvent(AccountDtoChangedEvent event) {
        checkEnabled();
    }
}
