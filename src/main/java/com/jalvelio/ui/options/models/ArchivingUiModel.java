/*
 * Wraps the archiving settings read through ArchivingUiService for the options page. The first
 * access loads the settings once, and an absent result marks archiving unsupported, after which
 * the model getters and setters throw. Each setter replaces the active model with one built from
 * it through the model's builder, while remoteModel keeps what was last read or saved. validate
 * and commit pass both models to the service, and commit skips the call while they are the same
 * instance.
 */
package com.jalvelio.ui.options.models;

import com.jalvelio.dto.stubs.StubTransferModel;
import com.jalvelio.ui.archiving.ArchivingUiService;
import com.jalvelio.ui.options.CouldNotSaveOptionsException;
import com.jalvelio.ui.options.TelemetryTracker;
import com.jalvelio.ui.validation.ValidationException;
import com.jalvelio.validation.response.ErrorInfo;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public class ArchivingUiModel {

    private final ArchivingUiService service;
    private final TelemetryTracker telemetry;
    /**
     * This is null until load runs, and then true only when the service returned a model.
     */
    private Boolean supported;
    private StubTransferModel remoteModel;
    private StubTransferModel activeModel;

    public ArchivingUiModel(ArchivingUiService service, TelemetryTracker telemetry) {
        this.service = service;
        this.telemetry = telemetry;
    }

    private void load() {
        // Loads at most once. supported is set on both branches, so every later call returns here
        // at once.
        if (supported != null || remoteModel != null) {
            return;
        }

        Optional<StubTransferModel> result = service.read();
        if (result.isPresent()) {
            remoteModel = result.get();
            activeModel = remoteModel;
            supported = true;
        } else {
            supported = false;
        }
    }

    private StubTransferModel getModel() {
        load();
        // On an unsupported install every getter and setter throws unchecked, so isSupported is
        // the way to test first.
        if (!supported) {
            throw new ArchivingUnsupportedException();
        }
        return activeModel;
    }

    public boolean isSupported() {
        load();
        return supported;
    }

    public boolean isLicensed() {
        load();
        // The license check receives the active model, edits included, or empty when archiving is
        // unsupported.
        return service.isLicensed(supported ? Optional.of(activeModel) : Optional.empty());
    }

    public boolean isEnabled() {
        return getModel().isEnabled();
    }

    public void setEnabled(boolean enabled) {
        edit(b -> b.enabled(enabled));
    }

    public int getLagDurationInDays() {
        return getModel().getLagDurationInDays();
    }

    public void setLagDurationInDays(int days) {
        // Whole days only; for example, 7 becomes Duration.ofDays(7) in the builder.
        edit(b -> b.lagDuration(Duration.ofDays(days)));
    }

    public boolean isFolderInclusionsEnabled() {
        return getModel().isFolderInclusionsEnabled();
    }

    public void setFolderInclusionsEnabled(boolean enabled) {
        edit(b -> b.folderInclusionsEnabled(enabled));
    }

    public List<String> getFolderInclusions() {
        return getModel().getFolderInclusions();
    }

    public void setFolderInclusions(List<String> inclusions) {
        edit(b -> b.folderInclusions(inclusions));
    }

    public boolean isFolderExclusionsEnabled() {
        return getModel().isFolderExclusionsEnabled();
    }

    public void setFolderExclusionsEnabled(boolean enabled) {
        edit(b -> b.folderExclusionsEnabled(enabled));
    }

    public List<String> getFolderExclusions() {
        return getModel().getFolderExclusions();
    }

    public void setFolderExclusions(List<String> exclusions) {
        edit(b -> b.folderExclusions(exclusions));
    }

    private void edit(Function<StubTransferModel.Builder, StubTransferModel.Builder> change) {
        // Each edit starts from the current active model, so successive setters accumulate while
        // remoteModel stays as the baseline.
        activeModel = change.apply(getModel().edit()).build();
    }

    public boolean doesFolderExist(File folder) throws ArchivingUiService.ValidationException {
        return service.doesFolderExist(folder);
    }

    public void validate() throws ValidationException {
        try {
            service.validate(remoteModel, activeModel);
        } catch (ArchivingUiService.ValidationException ex) {
            ErrorInfo errorInfo = ex.getErrorInfo();
            // Without per-field problems the error detail is shown; otherwise only the first
            // invalid parameter's reason is shown.
            if (errorInfo.getInvalidParams().isEmpty()) {
                throw new ValidationException(errorInfo.getTitle(),
                        errorInfo.getDetail(), ex);
            } else {
                throw new ValidationException(errorInfo.getTitle(),
                        errorInfo.getInvalidParams().get(0).getReason(), ex);
            }
        }
    }

    /**
     * Updates the settings if they are new.
     * 
     * @throws CouldNotSaveOptionsException If the settings could not be saved.
     */
    void commit() {
        // This is an identity check, not equals. commit proceeds whenever a setter has put a
        // different instance in activeModel, even one with equal values.
        if (remoteModel == activeModel) {
            return;
        }

        try {
            // The model returned by the service becomes the baseline for both fields, so a second
            // commit without edits does nothing.
            remoteModel = service.update(remoteModel, activeModel);
            activeModel = remoteModel;
            telemetry.track("archive", remoteModel);
        } catch (ArchivingUiService.ValidationException ex) {
            ErrorInfo errorInfo = ex.getErrorInfo();
            throw new CouldNotSaveOptionsException(errorInfo.getTitle(), errorInfo.getDetail(), ex);
        }
    }

    /**
     * The exception is unchecked and private, so code outside this class can only catch it as a
     * RuntimeException.
     */
    private static class ArchivingUnsupportedException extends RuntimeException {

    }
}
