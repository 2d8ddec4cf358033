/*
 * Signals a restore stopped by cancellation, with a localized message naming the cancellation
 * source; being an InterruptedIOException, it travels along IOException paths.
 */
package com.jalvelio.restore;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;

import java.io.InterruptedIOException;

public class
RestoreCancelledException
        extends InterruptedIOException
{
    public
    RestoreCancelledException(StringResource strRes, CancellationToken token)
    {
        super(strRes.format("cancelled.by.0", token.getSource().toValue()));
    }
}
