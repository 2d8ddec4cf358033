/*
 * Spring component that queues archive, rehydrate and savings tasks through the async request
 * service and keeps an archiving licence flag up to date. Each queue method must be called on the
 * UI thread. It disables the archive action until the request either succeeds or fails. On success
 * it posts an ArchivingStartedEvent carrying the task id before the caller's handler runs, and on
 * failure it passes the caller a message built from the throwable. The licence is rechecked when
 * the Spring context refreshes and when an account change arrives on the event bus, and only a
 * change in value is broadcast.
 */
package com.jalvelio.ui.archiving;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.account.AccountDtoChangedEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.annotation.PostConstruct;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
class ArchivingUiController implements ArchivingUiStartPanel.Controller {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArchivingUiController.class);
    private final ArchivingUiService service;
    private final AsyncRequestService asyncRequestService;
    private final ArchiveAction archiveAction;
    private final EventBus eventBus;
    private final UiPreconditions preconditions;

    /**
     * Starts false, so a first check reporting true posts a change event, while a first check
     * reporting false posts nothing.
     */
    private boolean licensed = false;

    @Autowired
    ArchivingUiController(ArchivingUiService service, AsyncRequestService asyncRequestService,
                          ArchiveAction archiveAction, EventBus eventBus, UiPreconditions preconditions) {
        this.service = service;
        this.asyncRequestService = asyncRequestService;
        this.archiveAction = archiveAction;
        this.eventBus = eventBus;
        this.preconditions = preconditions;
        // Registering in the constructor lets the @Subscribe handler receive
        // AccountDtoChangedEvent from the event bus.
        this.eventBus.register(this);
    }

    @PostConstruct
    void init() {
        // Hands this controller to the archive action once injection is complete.
        archiveAction.setController(this);
    }

    @EventListener
    public void handleContextRefresh(ContextRefreshedEvent event) {
        checkLicense();
    }

    @Override
    public void archiveNow(Runnable successHandler, Consumer<UiText> failureHandler) {
        preconditions.checkUiThread();
        // The action stays disabled while the request is pending, and both callbacks below enable
        // it again.
        archiveAction.setEnabled(false);

        asyncRequestService.doRequestForObject(
                service::queueArchiveTask,
                (String taskId) -> {
                    // The started event goes out before the action is re-enabled and before the
                    // caller's success handler runs.
                    eventBus.post(new ArchivingStartedEvent(taskId));
                    archiveAction.setEnabled(true);
                    LOGGER.info("Archive task queued");
                    successHandler.run();
                },
                t -> {
                    archiveAction.setEnabled(true);
                    failureHandler.accept(UiText.resource("ui.archiving.could.not.queue.task.0", t.getMessage()));
                }
        );
    }

    @Override
    public void rehydrateNow(Runnable successHandler, java.util.function.Consumer<UiText> failureHandler) {
        preconditions.checkUiThread();
        archiveAction.setEnabled(false);

        asyncRequestService.doRequestForObject(
                service::queueRehydrateTask,
                (String taskId) -> {
                    eventBus.post(new ArchivingStartedEvent(taskId));
                    archiveAction.setEnabled(true);
                    LOGGER.info("Rehydrate task queued");
                    successHandler.run();
                },
                t -> {
                    archiveAction.setEnabled(true);
                    failureHandler.accept(UiText.resource("ui.archiving.could.not.queue.task.0", t.getMessage()));
                }
        );
    }

    @Override
    public void savingsNow(Runnable successHandler, java.util.function.Consumer<UiText> failureHandler) {
        preconditions.checkUiThread();
        archiveAction.setEnabled(false);

        asyncRequestService.doRequestForObject(
                service::queueSavingsTask,
                (String taskId) -> {
                    eventBus.post(new ArchivingStartedEvent(taskId));
                    archiveAction.setEnabled(true);
                    LOGGER.info("Savings task queued");
                    successHandler.run();
                },
                t -> {
                    archiveAction.setEnabled(true);
                    failureHandler.accept(UiText.resource("ui.archiving.could.not.queue.task.0", t.getMessage()));
                }
        );
    }

    /**
     * Must run on the UI thread. Receiving the same value again returns without posting, so
     * listeners only see real changes.
     */
    private void setLicensed(boolean licensed) {
        preconditions.checkUiThread();
        if (this.licensed == licensed) {
            return; //nothing to do here
        }
        this.licensed = licensed;
        eventBus.post(new ArchiveLicenceChangeEvent(licensed));
    }

    @Subscribe
    private void handleEvent(AccountDtoChangedEvent event) {
        checkLicense();
    }

    /**
     * On failure the check is only logged, and the licensed flag keeps its previous value.
     */
    private void checkLicense() {
        asyncRequestService.doRequestForObject(
                () -> service.isLicensed(service.read()),
                this::setLicensed,
                t -> LOGGER.warn("Could not perform archiving licence check", t)
        );
    }

    @Override
    public void getSetupModelAsync(Consumer<ArchivingUiStartModel> success, Consumer<Throwable> failed) {
        // When the service read yields nothing, the model falls back to
        // ArchivingUiStartModel.EMPTY instead of failing the request.
        asyncRequestService.doRequestForObject(
                () -> service.read().map(ArchivingUiStartModel::new).orElse(ArchivingUiStartModel.EMPTY),
                success,
                failed);
    }

}
