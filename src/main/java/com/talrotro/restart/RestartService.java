package com.talrotro.restart;

/**
 * Service to handle restarts of the Application.
 */
public interface RestartService {

    /**
     * Should return true if a restart has been issued but it is not happen yet.
     *
     * @return true if a restart is pending
     */
    public boolean isRestartPending();

    /**
     * This method should return true if the implementation can handle
     * restart scenarios.
     *
     * @return true if restarts are supported
     */
    public boolean isSupported();

    /**
     * This method should trigger the restart of the application. This usually
     * means that the application will exit and the service manager will restart
     * the service according to its policies.
     *
     * @param message The message describing the restart request
     * @param gracePeriodInSeconds The desired grace period to wait before issuing an abort.
     */
    public void restart(String message, int gracePeriodInSeconds);


}
