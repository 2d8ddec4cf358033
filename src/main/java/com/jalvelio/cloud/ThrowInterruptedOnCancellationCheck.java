/*
 * Adapts a cancellation token to the cancellation check contract: each check polls the token and
 * throws InterruptedException once it reports cancelled, so callers stop at their next check.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.CancellationToken;

class ThrowInterruptedOnCancellationCheck implements CancellationCheck
{
    private final CancellationToken cancellationToken;
    
    ThrowInterruptedOnCancellationCheck (CancellationToken cancellationToken)
    {
        this.cancellationToken = cancellationToken;
    }
    
    @Override
    public void check() throws InterruptedException
    {
        if (cancellationToken.isCancelled())
        {
            throw new InterruptedException();
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ThrowInterruptedOnCancellationCheck that = (ThrowInterruptedOnCancellationCheck) o;
        // Two checks are equal when they wrap equal tokens, and hashCode uses the same token,
        // which keeps equals and hashCode consistent.
        return cancellationToken.equals(that.cancellationToken);
    }

    @Override
    public int hashCode()
    {
        return cancellationToken.hashCode();
    }
}
