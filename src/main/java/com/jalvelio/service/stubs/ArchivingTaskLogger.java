/*
 * Turns archiving task events into log lines whose text comes from string resource keys, each
 * showing the entry path with the platform separator. Each mount, merge, stub creation and
 * rehydration event has its own method, which picks a key and a log level. Failures go to error
 * with the exception attached, and routine per-stub lines are raised from debug to info in a dry
 * run. Summary logging at the end goes to an ArchivingTaskResultLogger built with the same
 * resources and dry-run flag.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.StringResource;
import com.jalvelio.scan.ScanErrorFormatter;

import java.io.File;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchivingTaskLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArchivingTaskLogger.class);

    private final ArchivingTaskResultLogger resultLogger;
    private final StringResource strRes;
    private final ScanErrorFormatter scanErrorFormatter;
    private final boolean dryRun;

    ArchivingTaskLogger(
            final StringResource strRes,
            final ScanErrorFormatter scanErrorFormatter,
            final boolean dryRun) {
        this.strRes = strRes;
        this.scanErrorFormatter = scanErrorFormatter;
        this.dryRun = dryRun;
        // The result logger is built here rather than injected, so it always uses the same string
        // resources and dry-run flag as this logger.
        this.resultLogger = new ArchivingTaskResultLogger(strRes, dryRun);
    }

    /**
     * The mount state supplies the message template, so the start and end wording changes with the
     * state without any branching here.
     */
    void logMountStart(final MergeCalculation.MountStart mountStart) {
        LOGGER.info(mountStart.getState().getMountStartMessage().format(strRes, mountStart.getPath()));
    }

    void logMountEnd(final MergeCalculation.MountEnd mountEnd) {
        LOGGER.info(mountEnd.getState().getMountEndMessage().format(strRes, mountEnd.getPath()));
    }

    /**
     * Sets the level for routine per-stub lines: info in a dry run and debug otherwise, so a
     * normal run keeps them out of info output.
     */
    private void logStubInformational(final String message) {
        if (this.dryRun) {
            LOGGER.info(message);
        } else {
            LOGGER.debug(message);
        }
    }

    /**
     * Each of the five known states maps to its own resource key, all logged at the
     * dry-run-dependent level. Any other state throws IllegalStateException, so a new state must
     * be given a case here.
     */
    void logOldStub(final MergeCalculation.OldStub oldStub) {
        switch (oldStub.getState()) {
            case KEEP:
                logStubInformational(this.strRes.format("stublet.old.stub",
                        new Object[] { oldStub.getItem().getPath().getDisplayPath(File.separator) }));
                break;
            case RECLAIM_STUB:
                logStubInformational(this.strRes.format("stublet.reclaim.stub",
                        new Object[] { oldStub.getItem().getPath().getDisplayPath(File.separator) }));
                break;
            case REHYDRATE_EXISTING_STUBS:
                logStubInformational(this.strRes.format("stublet.old.stub.rehydrate.existing",
                        new Object[] { oldStub.getItem().getPath().getDisplayPath(File.separator) }));
                break;
            case REHYDRATE_EXISTING_STUBS_NOT_FOUND_IN_BACKUP:
                logStubInformational(this.strRes.format("stublet.old.stub.rehydrate.not.in.backup",
                        new Object[] { oldStub.getItem().getPath().getDisplayPath(File.separator) }));
                break;
            case REHYDRATE_EXISTING_STUBS_NOT_FOUND_IN_SELECTION:
                logStubInformational(this.strRes.format("stublet.old.stub.rehydrate.not.in.selection",
                        new Object[] { oldStub.getItem().getPath().getDisplayPath(File.separator) }));
                break;
            default:
                throw new IllegalStateException("unknown old stub state: " + oldStub.getState());
        }
    }

    /**
     * Offline and mismatched stubs log at error whether or not this is a dry run.
     */
    void logOfflineStub(final MergeCalculation.OfflineStub offlineStub) {
        LOGGER.error(this.strRes.format("stublet.offline.stub",
                new Object[] { offlineStub.getItem().getPath().getDisplayPath(File.separator) }));
    }

    void logMismatchStub(final MergeCalculation.MismatchStub mismatchStub) {
        LOGGER.error(this.strRes.format("stublet.mismatch.stub",
                new Object[] { mismatchStub.getItem().getPath().getDisplayPath(File.separator) }));
    }

    /**
     * Modified stubs always log at info, even outside a dry run.
     */
    void logModifiedStub(final MergeCalculation.ModifiedStub modifiedStub) {
        LOGGER.info(this.strRes.format("stublet.modified.stub",
                new Object[] { modifiedStub.getItem().getPath().getDisplayPath(File.separator) }));
    }

    void logNewStub(final MergeCalculation.NewStub newStub) {
        logStubInformational(this.strRes.format("stublet.new.stub",
                new Object[] { newStub.getItem().getPath().getDisplayPath(File.separator) }));
    }

    /**
     * The reason is passed to the template as a second argument after the path.
     */
    void logNonStub(final MergeCalculation.NonStub nonStub) {
        LOGGER.debug(this.strRes.format("stublet.non.stub",
                new Object[] { nonStub.getItem().getPath().getDisplayPath(File.separator), nonStub.getReason() }));
    }

    void logRemovedStub(final MergeCalculation.RemovedStub removedStub) {
        // The item state is stored as a string and parsed with valueOf, which throws
        // IllegalArgumentException if it names no ArchiveEntryState constant. The four listed
        // states log the rehydrated message and every other state logs the removed message, both
        // at debug.
        switch (ArchiveEntryState.valueOf(removedStub.getItem().getState())) {
            case NOT_IN_SELECTION:
            case NOT_IN_BACKUP:
            case MODIFIED_STUB:
            case ACCOUNT_MISMATCH:
                LOGGER.debug(this.strRes.format("stublet.rehydrated.stub",
                        new Object[] { removedStub.getItem().getPath().getDisplayPath(File.separator) }));
                break;
            default:
                LOGGER.debug(this.strRes.format("stublet.removed.stub",
                        new Object[] { removedStub.getItem().getPath().getDisplayPath(File.separator) }));
                break;
        }
    }

    /**
     * New scan errors log at error with the formatter's description; unlike old scan errors, no
     * exception is attached.
     */
    void logNewScanError(final MergeCalculation.NewScanError scanError) {
        LOGGER.error(this.strRes.format("stublet.new.scan.error",
                new Object[] { scanError.getScanError().getPath().getDisplayPath(File.separator),
                        this.scanErrorFormatter.format(scanError.getScanError()) }));
    }

    void logOldScanError(final MergeCalculation.OldScanError scanError) {
        // Old scan errors log at warn, with the stored exception attached only when one exists, so
        // a stack trace appears only then.
        final Optional<Exception> optional = scanError.getScanError().getException();
        final String message = this.strRes.format("stublet.old.scan.error",
                new Object[] { scanError.getItem().getPath().getDisplayPath(File.separator),
                        this.scanErrorFormatter.format(scanError.getScanError()) });

        if (optional.isPresent()) {
            LOGGER.warn(message, optional.get());
        } else {
            LOGGER.warn(message);
        }
    }

    /**
     * The exception message fills the template, and the exception itself is passed as the
     * throwable, so the log carries both the text and the stack trace.
     */
    void logNewProcessError(final MergeCalculation.NewProcessError processError) {
        LOGGER.error(this.strRes.format("stublet.new.process.error",
                new Object[] { processError.getItem().getPath().getDisplayPath(File.separator),
                        processError.getException().getMessage() }),
                processError.getException());
    }

    void logOldProcessError(final MergeCalculation.OldProcessError processError) {
        LOGGER.error(this.strRes.format("stublet.old.process.error",
                new Object[] { processError.getItem().getPath().getDisplayPath(File.separator),
                        processError.getException().getMessage() }),
                processError.getException());
    }

    /**
     * Only NEW_STUB and OLD_STUB are valid here; any other state throws IllegalStateException.
     */
    void logStubCreationSuccess(final StubCalculation.SuccessEvent stubCreationSuccess) {
        switch (stubCreationSuccess.getState()) {
            case NEW_STUB:
                LOGGER.info(this.strRes.format("stublet.stubbing.new.stub.success",
                        new Object[] { stubCreationSuccess.getPath().getDisplayPath(File.separator) }));
                break;
            case OLD_STUB:
                LOGGER.info(this.strRes.format("stublet.stubbing.old.stub.success",
                        new Object[] { stubCreationSuccess.getPath().getDisplayPath(File.separator) }));
                break;
            default:
                throw new IllegalStateException("invalid entry state: " + stubCreationSuccess.getState());
        }
    }

    /**
     * Mirrors the success logging at error level, with the exception message in the text and the
     * exception attached; other states throw IllegalStateException.
     */
    void logStubCreationFailure(final StubCalculation.FailureEvent stubCreationFailure) {
        switch (stubCreationFailure.getState()) {
            case NEW_STUB:
                LOGGER.error(this.strRes.format("stublet.stubbing.new.stub.failure",
                                new Object[] { stubCreationFailure.getPath().getDisplayPath(File.separator),
                                        stubCreationFailure.getException().getMessage() }),
                        stubCreationFailure.getException());
                break;
            case OLD_STUB:
                LOGGER.error(this.strRes.format("stublet.stubbing.old.stub.failure",
                                new Object[] { stubCreationFailure.getPath().getDisplayPath(File.separator),
                                        stubCreationFailure.getException().getMessage() }),
                        stubCreationFailure.getException());
                break;
            default:
                throw new IllegalStateException("invalid entry state: " + stubCreationFailure.getState());
        }
    }

    /**
     * Rehydration logs at info on success and at error with the exception attached on failure.
     */
    void logStubRehydrationSuccess(final RehydrateCalculation.SuccessEvent rehydrateSuccess) {
        LOGGER.info(this.strRes.format("stublet.rehydration.success",
                new Object[] { rehydrateSuccess.getPath().getDisplayPath(File.separator) }));
    }

    void logStubRehydrationFailure(final RehydrateCalculation.FailureEvent rehydrateFailure) {
        LOGGER.error(this.strRes.format("stublet.rehydration.failure",
                        new Object[] { rehydrateFailure.getPath().getDisplayPath(File.separator),
                                rehydrateFailure.getException().getMessage() }),
                rehydrateFailure.getException());
    }

    /**
     * Hands the end-of-task summary to the result logger created in the constructor, which shares
     * this logger's dry-run flag.
     */
    void logResults(final ArchivingSummary summary) {
        this.resultLogger.logResults(summary);
    }

}
