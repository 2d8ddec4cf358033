/*
 * Singleton heartbeat result carrying no data; the private constructor leaves INSTANCE as its only
 * object, and accept dispatches to the heartbeat overload.
 */
package com.jalvelio.payload;

public class HeartbeatResult implements PayloadEntryReaderResult {

    public final static HeartbeatResult INSTANCE = new HeartbeatResult();

    private HeartbeatResult() {
    }

    @Override
    public Type getType() {
        return Type.HEARTBEAT;
    }

    @Override
    public void accept(PayloadEntryReaderResultVisitor visitor) {
        visitor.visit(this);
    }

}
