/*
 * Result naming a container by a short id. Its accept makes no visitor call, so this result can be
 * recognised only through getType returning REFERENCE.
 */
package com.jalvelio.payload;

public class ReferenceResult implements PayloadEntryReaderResult {

    private final short containerId;

    public ReferenceResult(final short containerId) {
        this.containerId = containerId;
    }

    @Override
    public Type getType() {
        return Type.REFERENCE;
    }

    public short getContainerId() {
        return containerId;
    }

    @Override
    public void accept(final PayloadEntryReaderResultVisitor visitor) {
        // the visitor has no case for references
    }

}
