package com.jalvelio.cloud.backuppayload.oio.response;

import com.jalvelio.cloud.backuppayload.oio.ReaderStateMachineSupport;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes {@link PayloadResponseMessage}s from the data of a backup payload response. Each message
 * is a one-byte code followed by big-endian fields; the codes are those of the Jetty transport:
 * <ul>
 * <li>0 position: long position</li>
 * <li>1 imported</li>
 * <li>2 error: int error code, int message length, UTF-8 message</li>
 * <li>3 stop: int item id</li>
 * <li>4 cancel</li>
 * <li>5 limit exceeded (the platform aborts the payload): long size, long limit</li>
 * <li>6 progress: long position, int processed file count</li>
 * </ul>
 * A read interrupted by an exception (a socket read timeout, say) keeps the bytes read so far, so
 * the next {@link #read()} carries on with the same message.
 */
public class PayloadResponseMessageReader
{
    private static final Logger log = LoggerFactory.getLogger(PayloadResponseMessageReader.class);

    /**
     * Error messages longer than this are taken as a corrupt stream.
     */
    private static final int MAX_ERROR_MESSAGE_LENGTH = 64 * 1024;

    /**
     * These are the one-byte codes on the wire, and onCode switches on them, so changing a value
     * changes how that message is decoded.
     */
    static final byte POSITION = 0;
    static final byte IMPORTED = 1;
    static final byte ERROR = 2;
    static final byte STOP = 3;
    static final byte CANCEL = 4;
    static final byte LIMIT_EXCEEDED = 5;
    static final byte PROGRESS = 6;

    /**
     * CODE waits for the next message byte, and each field state waits for that message's
     * fixed-size fields. Nothing leaves CLOSED, where read returns null.
     */
    private enum States
    {
        CODE, POSITION, ERROR_HEADER, ERROR_MESSAGE, STOP, LIMIT_EXCEEDED, PROGRESS, CLOSED
    }

    private final InputStream in;
    private final ReaderStateMachineSupport<States, PayloadResponseMessage> sm;
    /**
     * This is a field rather than a local so the code from the error header outlives the call: it
     * is still there when the text is read later, even after a read that threw.
     */
    private int errorCode;

    public PayloadResponseMessageReader(@Nonnull InputStream in)
    {
        this.in = in;
        this.sm = new ReaderStateMachineSupport<>(in, log, States.CODE);
    }

    /**
     * Reads the next message.
     *
     * @return the message, or {@code null} once the stream has ended.
     * @throws IOException on a read failure or an unknown message code.
     */
    @Nullable
    public PayloadResponseMessage read() throws IOException
    {
        // Loops only after a state change that needs more bytes (a code with fields, or a valid
        // error header); every other path returns or throws.
        while (true) {
            switch (sm.state()) {
                case CODE:
                    // A -1 here, between messages, is the normal end of the stream.
                    int code = in.read();
                    if (code == -1) {
                        sm.transition(States.CLOSED);
                        return null;
                    }
                    PayloadResponseMessage immediate = onCode((byte) code);
                    if (immediate != null) {
                        return immediate;
                    }
                    break;
                case POSITION:
                    return readFields(() -> new PositionMessage(sm.longAt(0)));
                case STOP:
                    return readFields(() -> new StopMessage(sm.intAt(0)));
                case LIMIT_EXCEEDED:
                    // The size is at offset 0 and the limit at offset 8 (Long.BYTES).
                    return readFields(() -> new LimitExceededMessage(sm.longAt(0), sm.longAt(Long.BYTES)));
                case PROGRESS:
                    // The 12 bytes hold the position at offset 0 and the file count at offset 8.
                    return readFields(() -> new ProgressMessage(sm.longAt(0), sm.intAt(Long.BYTES)));
                case ERROR_HEADER:
                    // Null means the stream ended inside the header; the end-of-stream callback
                    // has already set CLOSED.
                    Integer length = readErrorHeader();
                    if (length == null) {
                        return null;
                    }
                    // A negative or oversized length (over 65536) closes the reader before
                    // throwing, so later reads return null instead of reading text of a corrupt
                    // size.
                    if (length < 0 || length > MAX_ERROR_MESSAGE_LENGTH) {
                        sm.transition(States.CLOSED);
                        throw new ProtocolException("Invalid error message length " + length);
                    }
                    // Zero-length text needs no further read, so the message is returned here and
                    // the reader goes straight back to CODE.
                    if (length == 0) {
                        sm.transition(States.CODE);
                        return new ErrorMessage(errorCode, "");
                    }
                    // The next pass of the loop reads length bytes of UTF-8 text.
                    sm.transitionForArrayRead(States.ERROR_MESSAGE, length);
                    break;
                case ERROR_MESSAGE:
                    // errorCode still holds the value from the header, even if that header was
                    // read in an earlier call.
                    return readFields(() -> new ErrorMessage(errorCode, sm.string()));
                case CLOSED:
                default:
                    return null;
            }
        }
    }

    private PayloadResponseMessage onCode(byte code) throws IOException
    {
        switch (code) {
            case POSITION:
                sm.transitionForArrayRead(States.POSITION, Long.BYTES);
                return null;
            case IMPORTED:
                return new ImportedMessage();
            case ERROR:
                // The header is two ints, 8 bytes in all: the error code at offset 0 and the text
                // length at offset 4.
                sm.transitionForArrayRead(States.ERROR_HEADER, 2 * Integer.BYTES);
                return null;
            case STOP:
                sm.transitionForArrayRead(States.STOP, Integer.BYTES);
                return null;
            case CANCEL:
                return new CancelMessage();
            case LIMIT_EXCEEDED:
                sm.transitionForArrayRead(States.LIMIT_EXCEEDED, 2 * Long.BYTES);
                return null;
            case PROGRESS:
                // Long.BYTES + Integer.BYTES = 12 bytes.
                sm.transitionForArrayRead(States.PROGRESS, Long.BYTES + Integer.BYTES);
                return null;
            default:
                // After an unknown code the start of the next message cannot be found, so the
                // reader closes before throwing.
                sm.transition(States.CLOSED);
                throw new ProtocolException(String.format("Unknown backup payload response type 0x%02x", code));
        }
    }

    /**
     * Reads the fields of the current message; a complete message sends the reader back to
     * expecting a code, an end of stream closes it.
     */
    private PayloadResponseMessage readFields(ReaderStateMachineSupport.IOProducer<PayloadResponseMessage> build)
            throws IOException
    {
        // The transition to CODE comes after the builder runs, so a builder that throws does not
        // move the reader on to CODE.
        return sm.readArray(() -> {
            PayloadResponseMessage msg = build.run();
            sm.transition(States.CODE);
            return msg;
        }, () -> sm.transition(States.CLOSED));
    }

    private Integer readErrorHeader() throws IOException
    {
        // The ErrorMessage built here only signals that all 8 header bytes are in; read never
        // returns it.
        PayloadResponseMessage done = sm.readArray(() -> {
            errorCode = sm.intAt(0);
            return new ErrorMessage(errorCode, null);
        }, () -> sm.transition(States.CLOSED));
        // The text length is the second int, at offset 4. The state is still ERROR_HEADER, and
        // read moves it on.
        return done == null ? null : sm.intAt(Integer.BYTES);
    }
}
