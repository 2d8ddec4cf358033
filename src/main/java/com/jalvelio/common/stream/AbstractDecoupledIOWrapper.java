package com.jalvelio.common.stream;

import com.jalvelio.common.progress.ByteProgressCallback;

/**
 * Base class for Decoupled I/O wrappers
 *
 */
abstract class AbstractDecoupledIOWrapper {
    /**
     * Fixed at construction; there is no setter, so the choice between decoupling, buffering and
     * passthrough can only change inside the check itself.
     */
    private final DecoupledIOCheck enabledCheck;
    /**
     * The interrupt check is used by the decoupler thread to determine if it should exit
     */
    private InterruptCheck interruptCheck = null;
    /**
     * The progress callback is used by the decoupler thread to pass through the progress
     */
    private ByteProgressCallback progressCallback = null;
    /**
     * Name of thread, default: ""
     */
    private String threadName = "";

    /**
     * enabledCheck is stored as given without a null check; wrap() calls it on every use, so it
     * must not be null.
     */
    public AbstractDecoupledIOWrapper(DecoupledIOCheck enabledCheck) {
        this.enabledCheck = enabledCheck;
    }

    /**
     * See {@link #setInterruptCheck(InterruptCheck)}.
     *
     * @return The interrupt check instance
     */
    public InterruptCheck getInterruptCheck() {
        return interruptCheck;
    }

    /**
     * The interrupt check is used by the decoupler thread to determine if it should exit.
     * No influence when not in thread mode.
     *
     * @param interruptCheck The check for interruption.
     */
    public void setInterruptCheck(InterruptCheck interruptCheck) {
        this.interruptCheck = interruptCheck;
    }

    /**
     * Optional name to distinguish the thread
     *
     * @return The thread name
     */
    public String getThreadName() {
        return threadName;
    }

    /**
     * Sets the name to distinguish the thread
     *
     * @param threadName
     */
    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    /**
     * The check deciding whether decoupling is used.
     *
     * @return The enabled check instance
     */
    public DecoupledIOCheck getEnabledCheck() {
        return enabledCheck;
    }

    /**
     * Gets the progress, if any
     * @return The progress or null
     */
    public ByteProgressCallback getProgressCallback() {
        return progressCallback;
    }

    /**
     * Sets the progress
     * @param progress
     */
    public void setProgressCallback(ByteProgressCallback progress) {
        this.progressCallback = progress;
    }
}
