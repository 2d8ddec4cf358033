/*
 * Result carrying a thumbprint that the constructor check guarantees is non-null; accept passes it
 * to the visitor's thumbprint overload.
 */
package com.jalvelio.payload;

import com.jalvelio.common.Thumbprint;

import static com.google.common.base.Preconditions.checkNotNull;

public class ThumbprintResult implements PayloadEntryReaderResult {

    private final Thumbprint thumbprint;

    public ThumbprintResult(Thumbprint thumbprint) {
        // Guava throws NullPointerException here on null, so callers of getThumbprint need no null
        // check.
        checkNotNull(thumbprint, "thumbprint");
        this.thumbprint = thumbprint;
    }

    @Override
    public Type getType() {
        return Type.THUMBPRINT;
    }

    public Thumbprint getThumbprint() {
        return thumbprint;
    }

    @Override
    public void accept(PayloadEntryReaderResultVisitor visitor) {
        visitor.visit(this);
    }

}
