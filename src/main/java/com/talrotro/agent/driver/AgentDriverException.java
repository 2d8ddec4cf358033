package com.talrotro.agent.driver;

/**
 * A failure to load the agent driver library or to query it.
 */
public class AgentDriverException extends Exception {

    /**
     * This exception is checked, unlike the VSS exceptions, so callers must handle a driver
     * failure.
     */
    public AgentDriverException(String message) {
        super(message);
    }

    public AgentDriverException(String message, Throwable cause) {
        super(message, cause);
    }
}
