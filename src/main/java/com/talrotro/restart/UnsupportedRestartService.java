package com.talrotro.restart;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Implementation of RestartService that throws UnsupportedOperationException
 * for all the restart operations.
 *
 * This class serves as last resort if none of the other implementation can
 * be autowired.  Other implementations will override this by declaring them
 * with an @Order annotation.
 */
@Order
@Component
public class UnsupportedRestartService implements RestartService {
    /**
     * Always false, so callers can check this first and avoid the UnsupportedOperationException
     * thrown by the other two methods.
     */
    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public void restart(String message, int gracePeriodInSeconds) {
        // Always throws, whatever the message or grace period.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRestartPending() {
        // Throws even for a status query, so callers must check isSupported() first.
        throw new UnsupportedOperationException();
    }
}
