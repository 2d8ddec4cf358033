package com.jalvelio.cloud.backuppayload.oio;

import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Support object for structure a reader needs.  The object is responsible for handling short
 * reads, and reading the requisite number of bytes the reader asks for.  Once completed, the
 * client builds its own objects from the bytes read.
 */
public class ReaderStateMachineSupport<ST extends Enum,R> {
    /**
     * Discarding reads in chunks of at least this size, so a large skip does not need one array as
     * big as the whole skip.
     */
    private static final int DEFAULT_DISCARD_CHUNK_SIZE = 65536;

    private final InputStream in;
    private final Logger log;

    private byte[] array;
    private int arrayIndex;
    private int arraySize;
    private ST state;

    private int discardSize;

    /**
     * Construct an object with support for `InputStream` state machines.
     *
     * @param in        the `InputStream` supplying data to the state machine.
     * @param log       the `Logger` to use for tracing.
     * @param initState initial state for the machine.
     */
    public ReaderStateMachineSupport(@Nonnull InputStream in, @Nonnull Logger log, @Nonnull ST initState) {
        this.in = in;
        this.log = log;
        state = initState;
    }

    /**
     * Get the state machine's current state.
     *
     * @return current state.
     */
    public ST state() {
        return state;
    }

    /**
     * Transition to a new state in the state machine.
     *
     * @param newState new state.
     */
    public void transition(@Nonnull ST newState) {
        state = newState;
    }

    /**
     * Set up the object to discard a given number of bytes from the `Reader`'s `InputStream`.
     *
     * @param discardState state for machine while discarding.
     * @param size         number of bytes to discard.
     */
    public void transitionForDiscard(ST discardState, int size) {
        discardSize = size;
        transition(discardState);
    }

    /**
     * Perform a discard operation on the `Reader`'s `InputStream`, signaling EOS or a complete
     * discard based on the amount of bytes needed to be discarded.
     *
     * @param onSuccess runnable invoked when the number of bytes are discarded successfully
     * @param onEOS     runnable invoked when EOS is received before discard is satisfied
     * @throws IOException if an I/O error occurs
     */
    public void discard(@Nonnull IORunnable onSuccess, @Nonnull IORunnable onEOS) throws IOException {
        try {
            while (discardSize > 0) {
                // array is dereferenced here, so at least one array read must have happened first;
                // chunks are capped at the bytes still to discard.
                final int chunkSize = Math.min(discardSize, Math.max(DEFAULT_DISCARD_CHUNK_SIZE, array.length));
                // The current state is kept, so discarding does not change what state() reports.
                transitionForArrayRead(this.state, chunkSize);

                readArray(() -> {
                    discardSize -= chunkSize;
                    return null;
                }, () -> {
                    // EOFException is used to leave the loop and is turned into the onEOS callback
                    // below.
                    throw new EOFException();
                });

            }
            onSuccess.run();
        } catch (EOFException ignored) {
            onEOS.run();
        }
    }

    /**
     * Initialize the internal state machine to read a fixed number of bytes to be read from the
     * `InputStream` by the `readArray()` method.
     *
     * @param nextState state for machine
     * @param size      number of bytes to read.
     */
    public void transitionForArrayRead(ST nextState, int size) {
        arraySize = size;
        arrayIndex = 0;
        // The array is only ever grown, so array.length can exceed arraySize; readers must use
        // arraySize.
        if (null == array || array.length < arraySize) {
            array = new byte[arraySize];
        }
        transition(nextState);
    }

    /**
     * Read data from the `Reader`'s `InputStream` and invoke a runnable when the object has
     * consumed the requested number of bytes.
     *
     * @param onSuccess runnable invoked when the number of bytes are read successfully
     * @param onEOS     runnable invoked when EOS is received before read is satisfied
     * @return value of producer or {@code null}
     * @throws IOException if an I/O error occurs.
     */
    @Nullable
    public R readArray(@Nonnull IOProducer<R> onSuccess, @Nonnull IORunnable onEOS)
            throws IOException {
        try {
            while (arrayIndex < arraySize) {
                final int remaining = arraySize - arrayIndex;
                // A short read leaves arrayIndex in place, so a later call resumes filling the
                // same array.
                final int n = in.read(array, arrayIndex, remaining);
                if (-1 == n) {
                    // On EOS the bytes read so far stay in the array but arrayFull() is false, so
                    // the accessors reject them.
                    onEOS.run();
                    return null;
                }
                arrayIndex += n;
            }
            return onSuccess.run();
        } catch (IOException ex) {
            log.trace("{} after reading {}/{} bytes", ex.getClass().getName(), arrayIndex, arraySize);
            throw ex;
        }
    }

    private boolean arrayFull() {
        return arrayIndex == arraySize;
    }

    /**
     * Method used to read a byte from the given array offset.
     *
     * @param offset offset of the array
     * @return value of the array at a given offset.
     */
    public byte byteAt(int offset) {
        Preconditions.checkState(arrayFull());
        Preconditions.checkState(offset < arraySize);
        return array[offset];
    }

    /**
     * Method used to read an int from the given array offset.
     *
     * @param offset offset of the array
     * @return value of the array at a given offset.
     */
    public int intAt(int offset) {
        Preconditions.checkState(arrayFull());
        Preconditions.checkArgument(offset + 4 <= arraySize);
        // Big-endian: the top byte keeps its sign, e.g. bytes FF FF FF FE give -2.
        return (array[offset] << 24) +
                ((array[offset + 1] & 0xFF) << 16) +
                ((array[offset + 2] & 0xFF) << 8) +
                (array[offset + 3] & 0xFF);
    }

    /**
     * Method used to read a long from the given array offset.
     *
     * @param offset offset of the array
     * @return value of the array at a given offset.
     */
    public long longAt(int offset) {
        Preconditions.checkState(arrayFull());
        Preconditions.checkArgument(offset + 8 <= arraySize);
        return ((array[offset] & 0xFFL) << 56) +
                ((array[offset + 1] & 0xFFL) << 48) +
                ((array[offset + 2] & 0xFFL) << 40) +
                ((array[offset + 3] & 0xFFL) << 32) +
                ((array[offset + 4] & 0xFFL) << 24) +
                ((array[offset + 5] & 0xFFL) << 16) +
                ((array[offset + 6] & 0xFFL) << 8) +
                (array[offset + 7] & 0xFFL);
    }

    /**
     * Convert the `Reader` array into a {@code String} using the UTF - 8 character set.
     *
     * @return new string from the array.
     */
    public String string() {
        Preconditions.checkState(arrayFull());
        return new String(array, 0, arraySize, StandardCharsets.UTF_8);
    }

    /**
     * Get the backing array if the full length of it is used, otherwise return a new array with
     * used elements.
     *
     * @return either the backing array or an array copy with used elements.
     */
    public byte[] array() {
        // The copy is needed because the array may be larger than this read after an earlier
        // bigger read.
        return array.length == arraySize ? array
                : Arrays.copyOf(array, arraySize);
    }

    /**
     * Get the length of the array as requested when `transitionForArrayRead()` is called.
     *
     * @return length of the backing array.
     */
    public int arrayLength() {
        return arraySize;
    }

    public interface IOProducer<R> {
        R run() throws IOException;
    }

    public interface IORunnable {
        void run() throws IOException;
    }
}
