/*
 * Bundles the cancellation token and status text created once by CleanupTaskletService, so every
 * tasklet built from a factory with this context shares them.
 */
package com.jalvelio.cleanup;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;

class CleanupTaskletContext {
    private final CancellationToken cancellationToken;
    private final StatusText statusText;

    CleanupTaskletContext(CancellationToken cancellationToken, StatusText statusText) {
        this.cancellationToken = cancellationToken;
        this.statusText = statusText;
    }

    CancellationToken getCancellationToken() {
        return cancellationToken;
    }

    StatusText getStatusText() {
        return statusText;
    }
}
