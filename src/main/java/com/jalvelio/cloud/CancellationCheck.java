/*
 * Defines a check that throws InterruptedException to abort work, with a no-op instance and two
 * factories that adapt a CancellationToken.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.CancellationToken;

public interface CancellationCheck {
    void check() throws InterruptedException;

    /**
     * Never throws, for work that cannot be cancelled.
     */
    CancellationCheck DISABLED = () -> {};

    static CancellationCheck delegateToCancellationTokenCheck(CancellationToken cancellationToken) {
        return cancellationToken::check;
    }

    static CancellationCheck throwInterruptedExceptionIfCancelled(CancellationToken cancellationToken) {
        return new ThrowInterruptedOnCancellationCheck(cancellationToken);
    }
}
