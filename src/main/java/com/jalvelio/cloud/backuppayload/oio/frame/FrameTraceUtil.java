/*
 * Helpers for the framed streams' trace logging: one process-wide counter that gives each framed
 * input or output stream its own number, the configured count of payload bytes to show, and hex
 * rendering of a byte range cut to that count.
 */
package com.jalvelio.cloud.backuppayload.oio.frame;

import com.jalvelio.common.HexUtil;

import java.util.concurrent.atomic.AtomicInteger;

class FrameTraceUtil
{
    private static final String FRAME_TRACE_DATA_SIZE_PROPERTY = "com.jalvelio.cloud.backuppayload.oio.frame.frameTraceDataSize";
    private static final int DEFAULT_FRAME_TRACE_DATA_SIZE = 32;

    private static final AtomicInteger nextStreamNumber = new AtomicInteger();

    private FrameTraceUtil()
    {
    }

    static int getNextStreamNumber()
    {
        return nextStreamNumber.getAndIncrement();
    }

    static int getFrameTraceDataSize()
    {
        int size = Integer.getInteger(FRAME_TRACE_DATA_SIZE_PROPERTY, DEFAULT_FRAME_TRACE_DATA_SIZE);
        // A negative property value falls back to 32, while zero is kept and turns the hex dump
        // off.
        return size >= 0 ? size : DEFAULT_FRAME_TRACE_DATA_SIZE;
    }

    static String getHexBytes(int frameTraceDataSize, byte[] b, int off, int len)
    {
        if (0 == len || 0 == frameTraceDataSize) {
            return "";
        }
        // For example, with size 32 and len 40, the first 32 bytes are shown as hex followed by
        // "...".
        final boolean truncated = len > frameTraceDataSize;
        return "0x" + HexUtil.bytesToHex(b, off, truncated ? frameTraceDataSize : len) + (truncated ? "..." : "");
    }
}
