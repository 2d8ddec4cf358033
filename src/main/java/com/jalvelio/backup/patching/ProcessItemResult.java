/*
 * Immutable result returned for each processed item: its index entry state, its thumbprint and its
 * payload result. None of the fields is null-checked.
 */
package com.jalvelio.backup.patching;

import com.jalvelio.backup.PayloadResult;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.index.IndexEntryState;

class ProcessItemResult {
    private final IndexEntryState state;
    private final Thumbprint thumbprint;
    private final PayloadResult payloadResult;

    ProcessItemResult(IndexEntryState state, Thumbprint thumbprint, PayloadResult payloadResult) {
        this.state = state;
        this.thumbprint = thumbprint;
        this.payloadResult = payloadResult;
    }

    public IndexEntryState getState() {
        return state;
    }

    public Thumbprint getThumbprint() {
        return thumbprint;
    }

    public PayloadResult getPayloadResult() {
        return payloadResult;
    }
}
