/*
 * Decodes a stream of typed, length-prefixed frames and returns only the payload bytes of data
 * frames as an ordinary InputStream. Each read first runs stateMachine, which uses the
 * ReaderStateMachineSupport helper to consume frame headers, ping, pong and close frames and
 * skipped bytes, until either bytes of the current data frame are waiting or the stream has
 * closed. Control frames and data frame boundaries are reported to the registered FramingListeners
 * rather than returned as data. The state, the current frame's fields and the listener list are
 * plain fields with no synchronization, shared by every read call.
 */
package com.jalvelio.cloud.backuppayload.oio.frame;

import com.jalvelio.cloud.backuppayload.oio.ReaderStateMachineSupport;
import com.jalvelio.cloud.backuppayload.oio.response.PayloadResponseMessage;
import com.jalvelio.common.HexUtil;
import com.talrotro.shared.util.Assertions;

import jakarta.annotation.Nonnull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FramedInputStream extends FilterInputStream
{
    private static final Logger log = LoggerFactory.getLogger(FramedInputStream.class);
    /**
     * Caps on how much of a ping or pong payload or a close message is collected in memory; bytes
     * past the cap are read and discarded, so a 70000-byte ping hands listeners 65536 bytes and
     * skips the other 4464.
     */
    private static final int MAX_PING_PONG_LENGTH = 64 * 1024;
    private static final int MAX_CLOSE_MESSAGE_LENGTH = 64 * 1024;

    /**
     * Each state names what the next input bytes are expected to be; DISCARD skips the unread tail
     * of a frame and leads back to FRAME_TYPE, and CLOSED is final.
     */
    private enum States
    {
        FRAME_TYPE, FRAME_LENGTH, DATA_FRAME, PING_FRAME, PONG_FRAME, CLOSE_FRAME_REASON, CLOSE_FRAME_MSG, DISCARD, CLOSED
    }

    private final int streamNo;
    private final int frameTraceDataSize;
    /**
     * The helper holds the current state and the bytes collected for the field being read, and its
     * reads share the stream position with the direct super.read calls in stateMachine.
     */
    private final ReaderStateMachineSupport<States, PayloadResponseMessage> sm;
    /**
     * Listeners are called in the order they were added; notify iterates this list, so a callback
     * should not add or remove listeners.
     */
    private final List<FramingListener> listeners = new ArrayList<>();
    private FrameType frameType;
    /**
     * Length from the current frame's header, kept so the ping, pong and close states can work out
     * how many bytes of the frame are left to skip.
     */
    private int frameLength;
    /**
     * Counts down the payload bytes of the current data frame that callers have not yet read.
     */
    private int remainingDataFrameLength;
    /**
     * Raw reason code held between CLOSE_FRAME_REASON and CLOSE_FRAME_MSG so the message state can
     * still report it.
     */
    private int closeReason;
    /**
     * Once set, only end of stream is accepted at the next frame boundary.
     */
    private boolean closeReceived;
    /**
     * Number of frames begun, used only in trace output.
     */
    private int frameNo;

    public FramedInputStream(InputStream in)
    {
        super(in);
        streamNo = FrameTraceUtil.getNextStreamNumber();
        frameTraceDataSize = FrameTraceUtil.getFrameTraceDataSize();
        sm = new ReaderStateMachineSupport<>(in, log, States.FRAME_TYPE);
        log.trace("Stream {}, created", streamNo);
    }

    public void addFramingListener(FramingListener listener)
    {
        listeners.add(listener);
    }

    public void removeFramingListener(FramingListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public int read() throws IOException
    {
        // After stateMachine returns, the state is either CLOSED or DATA_FRAME with at least one
        // byte left, which the assertion below checks.
        stateMachine();
        if (sm.state() == States.CLOSED) {
            log.trace("Stream {}, frame {}, read EOS", streamNo, frameNo);
            return -1;
        }
        Assertions.assertTrue(remainingDataFrameLength > 0);
        // The counter drops only when a real byte arrives, so end of stream in the middle of a
        // frame leaves it unchanged.
        final int data = in.read();
        if (-1 != data) {
            --remainingDataFrameLength;
        }

        if (log.isTraceEnabled()) {
            log.trace("Stream {}, frame {}, read byte 0x{}", streamNo, frameNo, HexUtil.hexByte((byte) data));
        }

        return data;
    }

    @Override
    public int read(@Nonnull byte[] b, int off, int len) throws IOException
    {
        stateMachine();
        if (sm.state() == States.CLOSED) {
            log.trace("Stream {}, frame {}, read EOS", streamNo, frameNo);
            return -1;
        }
        Assertions.assertTrue(remainingDataFrameLength > 0);
        // Capping at the frame's remaining bytes means one call never spans two frames or reads
        // into the next header; with len 100 and 30 bytes left, at most 30 are returned and the
        // next call parses the next header.
        final int maxLen = Math.min(len, remainingDataFrameLength);
        final int read = super.read(b, off, maxLen);
        if (-1 != read) {
            remainingDataFrameLength -= read;
        }

        if (log.isTraceEnabled()) {
            log.trace("Stream {}, frame {}, read {}/{} bytes to offset {}: {}",
                      streamNo,
                      frameNo,
                      read,
                      len,
                      off,
                      FrameTraceUtil.getHexBytes(frameTraceDataSize, b, off, len));
        }

        return read;
    }

    /**
     * Loops through the states, each case consuming input and moving on, until it either returns
     * or throws. It returns only in DATA_FRAME with bytes still to hand out, or in CLOSED. A
     * zero-length data frame passes straight through: listeners get startData and endData and the
     * loop reads the next header, so a caller never sees an empty read.
     */
    private void stateMachine() throws IOException
    {
        while (true) {
            switch (sm.state()) {
                case FRAME_TYPE:
                    // FilterInputStream.read() reads the single type byte from the underlying
                    // stream.
                    final int type = super.read();
                    if (-1 == type) {
                        sm.transition(States.CLOSED);
                        // End of stream at a frame boundary is a normal ending only after a close
                        // frame; without one, listeners are told PREMATURE_END_OF_STREAM.
                        if (!closeReceived) {
                            notifyClose(CloseReason.PREMATURE_END_OF_STREAM, "");
                        }
                    } else {
                        if (closeReceived) {
                            // The state moves to CLOSED before the throw, so later reads return -1
                            // instead of parsing further frames.
                            sm.transition(States.CLOSED);
                            throw new BadFramingException("New frame of type " + type + " received after close frame");
                        }
                        try {
                            frameType = FrameType.fromType((byte) type);
                        } catch (IllegalArgumentException ex) {
                            frameType = null;
                            throw new BadFramingException("Invalid frame type " + type, ex);
                        }
                        // The next four bytes hold the frame length.
                        sm.transitionForArrayRead(States.FRAME_LENGTH,
                                                  Integer.BYTES);
                        frameNo += 1;
                    }
                    break;
                case FRAME_LENGTH:
                    sm.readArray(() -> {
                        // The four collected bytes are read as an int, the same big-endian layout
                        // FramedOutputStream.writeInt produces; a length with its top bit set
                        // comes out negative and ends the stream.
                        frameLength = sm.intAt(0);
                        if (frameLength < 0) {
                            sm.transition(States.CLOSED);
                            notifyClose(CloseReason.RECEIVED_BAD_FRAMING,
                                        "Invalid frame length " + frameLength);
                            throw new BadFramingException("Invalid frame length " + frameLength);
                        }
                        if (null == frameType) {
                            // Discard invalid frame
                            sm.transitionForDiscard(States.DISCARD, frameLength);
                        } else {
                            switch (frameType) {
                                case DATA:
                                    sm.transition(States.DATA_FRAME);
                                    // The byte count handed to readers comes from the header; the
                                    // payload itself is read by the caller's read calls, not here.
                                    remainingDataFrameLength = frameLength;
                                    notifyStartData();
                                    log.trace("Stream {}, frame {}, type = Data, size = {}",
                                              streamNo,
                                              frameNo,
                                              frameLength);
                                    break;
                                case PING:
                                    // At most 64 KiB of the ping payload is collected, and any
                                    // excess is skipped once the collected part has been
                                    // delivered.
                                    final int pingSize = Math.min(frameLength, MAX_PING_PONG_LENGTH);
                                    sm.transitionForArrayRead(States.PING_FRAME, pingSize);
                                    break;
                                case PONG:
                                    final int pongSize = Math.min(frameLength, MAX_PING_PONG_LENGTH);
                                    sm.transitionForArrayRead(States.PONG_FRAME, pongSize);
                                    break;
                                case CLOSE:
                                    // A close payload starts with two ints, the reason code and
                                    // then the message length.
                                    sm.transitionForArrayRead(States.CLOSE_FRAME_REASON, 2 * Integer.BYTES);
                                    break;
                                default:
                                    throw new AssertionError("Unimplemented frame type " + frameType);
                            }
                        }
                        return null;
                    }, () -> {
                        sm.transition(States.CLOSED);
                        notifyClose(CloseReason.PREMATURE_END_OF_STREAM, "");
                    });
                    break;
                case DATA_FRAME:
                    // The state moves on only after the caller has used up the frame, so endData
                    // fires just before the next header is read.
                    if (remainingDataFrameLength > 0) {
                        // Data still to be returned
                        return;
                    }
                    notifyEndData();
                    sm.transition(States.FRAME_TYPE);
                    break;
                case PING_FRAME:
                    sm.readArray(() -> {
                        final byte[] payload = sm.array();
                        notifyPing(payload);
                        // Skips what lay past the cap, which is zero when the payload fit; for
                        // frameLength 70000 that is 70000 - 65536 = 4464 bytes.
                        sm.transitionForDiscard(States.DISCARD, frameLength - payload.length);
                        if (log.isTraceEnabled()) {
                            log.trace("Stream {}, frame {}, type = Ping, size = {}, data={}",
                                      streamNo,
                                      frameNo,
                                      payload.length,
                                      FrameTraceUtil.getHexBytes(frameTraceDataSize, payload, 0, payload.length));
                        }
                        return null;
                    }, () -> {
                        sm.transition(States.CLOSED);
                        notifyClose(CloseReason.PREMATURE_END_OF_STREAM, "");
                    });
                    break;
                case PONG_FRAME:
                    sm.readArray(() -> {
                        final byte[] payload = sm.array();
                        notifyPong(payload);
                        sm.transitionForDiscard(States.DISCARD, frameLength - payload.length);
                        if (log.isTraceEnabled()) {
                            log.trace("Stream {}, frame {}, type = Pong, size = {}, data={}",
                                      streamNo,
                                      frameNo,
                                      payload.length,
                                      FrameTraceUtil.getHexBytes(frameTraceDataSize, payload, 0, payload.length));
                        }
                        return null;
                    }, () -> {
                        sm.transition(States.CLOSED);
                        notifyClose(CloseReason.PREMATURE_END_OF_STREAM, "");
                    });
                    break;
                case CLOSE_FRAME_REASON:
                    sm.readArray(() -> {
                        // Set before the reason is checked, so even a close frame with a bad
                        // reason blocks any later frame.
                        closeReceived = true;
                        closeReason = sm.intAt(0);
                        final int msgLength = sm.intAt(Integer.BYTES);
                        // A negative message length means no message bytes follow, so everything
                        // in the frame after the 8-byte reason and length is skipped.
                        if (msgLength < 0) {
                            try {
                                notifyClose(CloseReason.fromCode(closeReason), "");
                                sm.transitionForDiscard(States.DISCARD, frameLength - 2 * Integer.BYTES);
                            } catch (IllegalArgumentException ex) {
                                notifyClose(CloseReason.RECEIVED_BAD_FRAMING,
                                            "Invalid close reason " + closeReason);
                                throw new BadFramingException("Invalid close reason " + closeReason);
                            }
                        } else {
                            // The message is cut to 64 KiB; bytes beyond that are covered by the
                            // skip computed once it is read.
                            sm.transitionForArrayRead(States.CLOSE_FRAME_MSG,
                                                      Math.min(msgLength, MAX_CLOSE_MESSAGE_LENGTH));
                        }
                        return null;
                    }, () -> {
                        sm.transition(States.CLOSED);
                        notifyClose(CloseReason.PREMATURE_END_OF_STREAM, "");
                    });
                    break;
                case CLOSE_FRAME_MSG:
                    sm.readArray(() -> {
                        try {
                            // An IndexOutOfBoundsException while turning the collected bytes into
                            // text is not fatal: listeners still get the reason, with a fixed
                            // message text instead.
                            final String closeMessage = sm.string();
                            try {
                                notifyClose(CloseReason.fromCode(closeReason), closeMessage);
                                // The skip is the frame length minus the message bytes read minus
                                // the 8-byte prefix; a frame of 18 with a 10-byte message skips 0.
                                sm.transitionForDiscard(States.DISCARD,
                                                        frameLength - sm.arrayLength() - 2 * Integer.BYTES);
                            } catch (IllegalArgumentException ex) {
                                notifyClose(CloseReason.RECEIVED_BAD_FRAMING,
                                            "Invalid close reason " + closeReason + " (" + closeMessage + ")");
                                throw new BadFramingException("Invalid close reason " + closeReason + " (" + closeMessage + ")");
                            }
                        } catch (IndexOutOfBoundsException ex) {
                            try {
                                notifyClose(CloseReason.fromCode(closeReason),
                                            "Error decoding close message");
                                sm.transitionForDiscard(States.DISCARD,
                                                        frameLength - sm.arrayLength() - 2 * Integer.BYTES);
                            } catch (IllegalArgumentException ex2) {
                                notifyClose(CloseReason.RECEIVED_BAD_FRAMING,
                                            "Invalid close reason " + closeReason + " (" + "Error decoding close message" + ")");
                                ex2.addSuppressed(ex);
                                throw new BadFramingException("Invalid close reason " + closeReason + " (" + "Error decoding close message" + ")", ex);
                            }
                        }
                        return null;
                    }, () -> {
                        // As in other states this moves to CLOSED here.
                        sm.transition(States.CLOSED);
                        notifyClose(CloseReason.PREMATURE_END_OF_STREAM, "");
                    });
                    break;
                case DISCARD:
                    // Once the skipped bytes are used up the next frame header is read; end of
                    // stream while skipping ends the stream as premature.
                    sm.discard(() -> sm.transition(States.FRAME_TYPE), () -> {
                        sm.transition(States.CLOSED);
                        notifyClose(CloseReason.PREMATURE_END_OF_STREAM, "");
                    });
                    break;
                case CLOSED:
                    // CLOSED takes in every later call, so reads keep returning -1.
                    return;
            }
        }
    }

    private void notifyStartData()
    {
        // Both startData and endData receive the whole frame length from the header, not the
        // number of bytes read so far.
        notify(l -> l.startData(frameLength));
    }

    private void notifyEndData()
    {
        notify(l -> l.endData(frameLength));
    }

    private void notifyPing(byte[] data)
    {
        notify(l -> l.ping(data));
    }

    private void notifyPong(byte[] data)
    {
        notify(l -> l.pong(data));
    }

    private void notifyClose(CloseReason reason, String message)
    {
        notify(l -> l.close(reason, message));
    }

    /**
     * A RuntimeException from one listener is logged at debug level and swallowed, so the
     * remaining listeners are still called and the read carries on.
     */
    private void notify(Consumer<FramingListener> notification)
    {
        for (FramingListener listener : listeners) {
            try {
                notification.accept(listener);
            } catch (RuntimeException ex) {
                log.debug("Unexpected exception in frame listener", ex);
            }
        }
    }

    @Override
    public int read(@Nonnull byte[] b) throws IOException
    {
        // Goes through the three-argument read so the frame-boundary cap still applies.
        return read(b, 0, b.length);
    }

    @Override
    public synchronized void mark(int readlimit)
    {
        // do nothing
    }

    @Override
    public synchronized void reset() throws IOException
    {
        throw new IOException("mark/reset not supported");
    }

    @Override
    public boolean markSupported()
    {
        return false;
    }
}
