package com.talrotro.restart;

/**
 * An Object that represents a restart pending.
 */
public interface RestartPendingToken {
    /**
     * This method should be called in the scenario where you detect
     * the need for a restart.
     */
    void restartRequired();

    /**
     * This method should be used to request via REST if a restart is required.
     *
     * @return true if a restart is required
     */
    boolean isRequired();
}
