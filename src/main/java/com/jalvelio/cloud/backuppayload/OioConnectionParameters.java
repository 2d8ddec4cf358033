/*
 * Immutable holder for OIO connection tuning: a socket read timeout in milliseconds plus preferred
 * and maximum frame sizes. No relation between the two frame sizes is checked here.
 */
package com.jalvelio.cloud.backuppayload;

public class OioConnectionParameters {
    private final long socketReadTimeoutMs;
    private final int preferredFrameSize;
    private final int maxFrameSize;

    public OioConnectionParameters(long socketReadTimeoutMs, int preferredFrameSize, int maxFrameSize) {
        this.socketReadTimeoutMs = socketReadTimeoutMs;
        this.preferredFrameSize = preferredFrameSize;
        this.maxFrameSize = maxFrameSize;
    }

    public long getSocketReadTimeoutMs() {return socketReadTimeoutMs;}

    public int getPreferredFrameSize() {return preferredFrameSize;}

    public int getMaxFrameSize() {return maxFrameSize;}
}
