package com.jalvelio.dto.localcopy;

import com.jalvelio.dto.tasks.BackupInfo;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * Represents the results of performing checks for whether a rollup operation can be performed
 * (i.e. that there's a backup that can be rolled up).
 */
public class RollupCheckResult {

    //--- enums

    /**
     * The state of the check result.
     */
    public enum State {
        /**
         * The only state that carries a target backup when made by the factories.
         */
        ROLLUP_REQUIRED,
        ROLLUP_NOT_REQUIRED,
        BASE_COPY_FULL,
        MINIMUM_NUMBER_OF_BACKUPS_NOT_MET,
        SNAPSHOT_PENDING
    }

    //--- fields

    private State state;
    /**
     * Not final; may be null when deserialised without "targetBackup" or built directly with null.
     */
    private Optional<BackupInfo> targetBackup;

    //--- constructors

    /**
     * Constructor.
     * @param state the state
     * @param targetBackup the backup that needs to be "updated" by accepting rollup information
     */
    @JsonCreator
    public RollupCheckResult(
            @JsonProperty("state") State state,
            @JsonProperty("targetBackup") Optional<BackupInfo> targetBackup
    ) {
        // No check here, so ROLLUP_REQUIRED with an empty backup is possible through this
        // constructor or JSON; only the factories keep state and backup in step.
        this.state = state;
        this.targetBackup = targetBackup;
    }

    //--- static methods

    /**
     * Factory function that creates an instance of RollupCheckResult --
     * that rollup check results in a state of readiness for rollup.
     * @param targetBackup the target backup to which rollup changes are going to be applied
     * @return result of the rollup check
     */
    public static RollupCheckResult ready(BackupInfo targetBackup) {
        // Optional.of throws NullPointerException if targetBackup is null.
        return new RollupCheckResult(State.ROLLUP_REQUIRED, Optional.of(targetBackup));
    }

    /**
     * Returns result of the rollup check.
     * @param state the state of the check; must not be ROLLUP_REQUIRED
     * @return the result, encapsulating the particular state, but no target backup info.
     */
    public static RollupCheckResult notReady(State state) {
        // Makes sure ROLLUP_REQUIRED always has a target backup; passing it throws
        // IllegalArgumentException.
        Preconditions.checkArgument(state != State.ROLLUP_REQUIRED);
        return new RollupCheckResult(state, Optional.empty());
    }

    //--- getters/setters

    /**
     * Gets the rollup check result state.
     * @return the rollup check state.
     */
    public State getState() {
        return state;
    }

    /**
     * Optional target backup to which rollup changes need to be applied.
     * @return a target backup
     */
    public Optional<BackupInfo> getTargetBackup() {
        return targetBackup;
    }

    //--- methods

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RollupCheckResult that = (RollupCheckResult) o;

        if (state != that.state) return false;
        // Handles a null Optional, which only the constructor can produce.
        return targetBackup != null ? targetBackup.equals(that.targetBackup) : that.targetBackup == null;

    }

    @Override
    public int hashCode() {
        int result = state != null ? state.hashCode() : 0;
        result = 31 * result + (targetBackup != null ? targetBackup.hashCode() : 0);
        return result;
    }
}
