/*
 * Tracks whether the date-accessed column should be shown. It is true only when the archiving
 * model is present, licensed and enabled. The value is read through the async request service
 * after construction, then again on every options change or archive licence change event from the
 * event bus. Listeners are notified only when the value actually changes.
 */
package com.jalvelio.ui.files;

import com.jalvelio.dto.stubs.StubTransferModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.UiChangeEventSupport;
import com.jalvelio.ui.archiving.ArchiveLicenceChangeEvent;
import com.jalvelio.ui.archiving.ArchivingUiService;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.annotation.PostConstruct;

import java.util.Optional;

import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FilesUiDateAccessedVisibleProperty implements DateAccessedVisibleProperty {
    private static final Logger LOGGER = LoggerFactory.getLogger(FilesUiDateAccessedVisibleProperty.class);

    private final UiChangeEventSupport changeEventSupport = new UiChangeEventSupport();
    private final AsyncRequestService asyncRequestService;
    private final ArchivingUiService archivingUiService;
    /**
     * Starts false, so a first read that also yields false fires no change event.
     */
    private boolean state;

    @Autowired
    public FilesUiDateAccessedVisibleProperty(
            EventBus eventBus,
            AsyncRequestService asyncRequestService,
            ArchivingUiService archivingUiService) {
        this.asyncRequestService = asyncRequestService;
        this.archivingUiService = archivingUiService;
        // Registering here lets the event bus deliver the two subscribed events below, while the
        // first read waits for the post-construct step.
        eventBus.register(this);
    }

    @PostConstruct
    private void load() {
        asyncRequestService.doRequestForObject(() -> {
                    final Optional<StubTransferModel> optionalModel = archivingUiService.read();
                    if (optionalModel.isPresent()) {
                        StubTransferModel model = optionalModel.get();
                        return model.isLicensed() && model.isEnabled();
                    }
                    return false;
                }, this::setOn,
                ex -> {
                    LOGGER.debug("Could not get archiving model", ex);
                    setOn(false);
                });
    }

    @Override
    public boolean isOn() {
        return state;
    }

    /**
     * Equal values return early, so repeated loads with an unchanged result notify no one.
     */
    private void setOn(boolean state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        changeEventSupport.fireStateChanged();
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        changeEventSupport.addChangeListener(listener);
    }

    /**
     * Each event triggers a full re-read, and its result reaches listeners only if it differs from
     * the current state.
     */
    @Subscribe
    public void optionsChanged(OptionsChangedEvent changedEvent) {
        load();
    }

    @Subscribe
    private void handleArchiveLicenceChanged(ArchiveLicenceChangeEvent event) {
        load();
    }
}
