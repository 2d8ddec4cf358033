/*
 * Turns written bytes into DATA frames in the layout FramedInputStream reads: a one-byte type, a
 * four-byte big-endian length, then the payload. Written bytes collect in a memory buffer that
 * becomes one data frame when the next write would push it past preferredFrameSize, or when flush
 * is called. Ping, pong and close frames go straight to the underlying stream after any buffered
 * data has been sent, so frames appear in call order. Once writeClose has run, no further frame
 * can be sent. The writing methods synchronize on the stream, which guards the buffer, the frame
 * counter and the closed flag.
 */
package com.jalvelio.cloud.backuppayload.oio.frame;

import com.jalvelio.common.HexUtil;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FramedOutputStream extends FilterOutputStream
{
    /**
     * Called at the end of each flush(), after buffered data has gone out and the underlying
     * stream is flushed; writing ping, pong or close frames does not call it.
     */
    public interface FlushListener
    {
        void flushed();
    }

    private static final Logger log = LoggerFactory.getLogger(FramedOutputStream.class);
    private final int frameTraceDataSize;
    private final int streamNo;

    private final ByteArrayOutputStream buffer;
    private final int preferredFrameSize;
    private final int maxFrameSize;
    private final FlushListener flushListener;
    private boolean closed = false;
    private int frameNo;

    public FramedOutputStream(OutputStream out, int preferredFrameSize, int maxFrameSize, FlushListener flushListener)
    {
        super(out);
        frameTraceDataSize = FrameTraceUtil.getFrameTraceDataSize();
        streamNo = FrameTraceUtil.getNextStreamNumber();
        this.flushListener = flushListener;
        Preconditions.checkArgument(preferredFrameSize > 0, "preferredFrameSize must be > 0");
        Preconditions.checkArgument(maxFrameSize >= preferredFrameSize, "maxFrameSize must be >= preferredFrameSize");
        this.maxFrameSize = maxFrameSize;
        this.preferredFrameSize = preferredFrameSize;
        buffer = new ByteArrayOutputStream(preferredFrameSize);
        log.trace("Stream {}, created", streamNo);
    }

    @Override
    public synchronized void write(int b) throws IOException
    {
        if (log.isTraceEnabled()) {
            log.trace("Stream {}, write byte 0x{}", streamNo, HexUtil.hexByte((byte) b));
        }
        // Sends the buffered frame once one more byte would exceed preferredFrameSize, so frames
        // built from single-byte writes never hold more than that.
        if (insufficientSpaceFor(1)) {
            flush();
        }
        buffer.write(b);
    }

    @Override
    public synchronized void write(@Nonnull byte[] b, int off, int len) throws IOException
    {
        // One array write may go past preferredFrameSize, up to maxFrameSize, because it lands in
        // a freshly emptied buffer. For example, with preferred 100 and max 200, writing 150 bytes
        // to an empty buffer calls flush, which sends no frame but still flushes and notifies, and
        // the 150 bytes later leave as one frame. Anything above maxFrameSize is rejected before
        // any byte is written.
        if (len > maxFrameSize) {
            throw new IllegalArgumentException("Cannot write more than the maximum frame size");
        }
        if (log.isTraceEnabled()) {
            log.trace("Stream {}, write {} bytes from offset {}: {}",
                      streamNo,
                      len,
                      off,
                      FrameTraceUtil.getHexBytes(frameTraceDataSize, b, off, len));
        }
        if (insufficientSpaceFor(len)) {
            flush();
        }
        buffer.write(b, off, len);
    }

    @Override
    public void write(@Nonnull byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    @Override
    public synchronized void flush() throws IOException
    {
        log.trace("Stream {}, flush", streamNo);
        // endFrame throws IllegalStateException once a close frame has been written, so flush also
        // fails from then on.
        endFrame();
        super.flush();
        if (null != flushListener) {
            flushListener.flushed();
        }
    }

    public synchronized void writePing(byte[] data) throws IOException
    {
        // Sending the buffered data first keeps it ahead of the ping on the wire; this also
        // rejects a ping written after the close frame.
        endFrame();
        writeFrameHeader(FrameType.Numeric.PING, data.length);
        out.write(data);
        if (log.isTraceEnabled()) {
            log.trace("Stream {}, frame {}, type = Ping, size = {}, data={}",
                      streamNo,
                      frameNo,
                      data.length,
                      FrameTraceUtil.getHexBytes(frameTraceDataSize, data, 0, data.length));
        }
        ++frameNo;
        // Only the underlying stream is flushed here; no data frame is sent and the FlushListener
        // is not called.
        super.flush();
    }

    public synchronized void writePong(byte[] data) throws IOException
    {
        endFrame();
        writeFrameHeader(FrameType.Numeric.PONG, data.length);
        out.write(data);
        if (log.isTraceEnabled()) {
            log.trace("Stream {}, frame {}, type = Pong, size = {}, data={}",
                      streamNo,
                      frameNo,
                      data.length,
                      FrameTraceUtil.getHexBytes(frameTraceDataSize, data, 0, data.length));
        }
        ++frameNo;
        super.flush();
    }

    public void writeClose(CloseReason reason) throws IOException
    {
        writeClose(reason, null);
    }

    public synchronized void writeClose(CloseReason reason, String message) throws IOException
    {
        // END_OF_STREAM may not carry a message, while the other reasons may.
        if (reason == CloseReason.END_OF_STREAM && message != null) {
            throw new IllegalArgumentException("Message not expected for normal end of stream");
        }
        endFrame();
        // The flag is set before the frame is written, so even if writing fails, no later frame is
        // accepted.
        closed = true;
        final byte[] data = message == null ? new byte[0] : message.getBytes(StandardCharsets.UTF_8);
        // The payload is two ints plus the UTF-8 message, so a 10-byte message gives 4 + 4 + 10 =
        // 18; a null message is sent with a length of 0.
        writeFrameHeader(FrameType.Numeric.CLOSE, Integer.BYTES + Integer.BYTES + data.length);
        writeInt(reason.getCode());
        writeInt(data.length);
        out.write(data);
        log.trace("Stream {}, frame {}, type = Close, size = {}, reason = {}",
                  streamNo,
                  frameNo,
                  Integer.BYTES + Integer.BYTES + data.length,
                  reason.getCode());
        super.flush();
    }

    /**
     * Sends the whole buffer as one DATA frame and empties it; an empty buffer sends nothing and
     * leaves frameNo unchanged.
     */
    private void endFrame() throws IOException
    {
        if (closed) {
            throw new IllegalStateException("Cannot write after sending close frame");
        }
        final int frameSize = buffer.size();
        if (frameSize > 0) {
            writeFrameHeader(FrameType.Numeric.DATA, frameSize);
            buffer.writeTo(out);
            buffer.reset();
            log.trace("Stream {}, frame {}, type = Data, size = {}",
                      streamNo,
                      frameNo,
                      frameSize);
            ++frameNo;
        }
    }

    private boolean insufficientSpaceFor(int len)
    {
        // The test is strictly greater, so a frame holding exactly preferredFrameSize bytes is
        // allowed.
        return buffer.size() + len > preferredFrameSize;
    }

    private void writeFrameHeader(byte frameType, int frameSize) throws IOException
    {
        out.write(frameType);
        writeInt(frameSize);
    }

    /**
     * Writes the int big-endian, most significant byte first; 258 becomes 00 00 01 02.
     */
    private void writeInt(int i) throws IOException
    {
        out.write((i >>> 24) & 0xFF);
        out.write((i >>> 16) & 0xFF);
        out.write((i >>> 8) & 0xFF);
        out.write((i) & 0xFF);
    }

    @Override
    public void close() throws IOException
    {
        log.trace("Stream {}, close", streamNo);
        // After a close frame, FilterOutputStream.close would call flush, which endFrame rejects,
        // so the underlying stream is closed directly. Otherwise super.close sends any buffered
        // data frame and then closes, without writing a close frame.
        if (closed) {
            out.close();
        } else {
            super.close();
        }
    }
}
