/*
 * Typed chunk value holding a Type plus an offset and length into an optional byte array.
 * Construction only goes through the static factories, and the private constructor checks per type
 * which offsets, lengths and buffers are allowed. The array is stored and returned by reference,
 * not copied, so callers share it. equals and hashCode look only at type, offset, length and the
 * bytes inside the range, so two chunks over different arrays with identical range contents are
 * equal.
 */
package com.jalvelio.datapack.compression;

import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class Chunk {

    /**
     * Required capacity of every DATA chunk's backing array; the range used may be smaller.
     */
    public static final int BUFFER_SIZE = 65536;

    public enum Type {

        DATA,

        PARENT,

        HEARTBEAT,

        PROGRESS,

        ERROR,

        END,
    }

    private final Type type;
    private final int dataOffset;
    private final int dataLength;
    private final byte[] data;

    /**
     * Private so every chunk passes the per-type checks below via a factory method.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    private Chunk(final Type type, final int dataOffset, final int dataLength, final byte[] data) {
        Preconditions.checkNotNull(type, "type");

        switch (type) {
            case DATA:
                // DATA needs a positive length, a non-null array, a range inside the array, and an
                // array of exactly BUFFER_SIZE bytes. With a 65536-byte array, offset 100 and
                // length 65436 fit, while length 65437 fails the range check.
                Preconditions.checkArgument(dataLength > 0, "empty chunk not allowed");
                Preconditions.checkNotNull(data, "data");
                Preconditions.checkArgument(dataOffset >= 0, "data offset must be non-negative");
                Preconditions.checkArgument(
                        dataOffset + dataLength <= data.length, "data range must fit within data buffer"
                );

                Preconditions.checkArgument(
                        data.length == Chunk.BUFFER_SIZE, "data capacity %s must be equal to %s",
                        data.length, Chunk.BUFFER_SIZE
                );
                break;
            // PARENT carries only a positive length; its factory passes no data array.
            case PARENT:
                Preconditions.checkArgument(dataOffset == 0, "parent chunk data offset must be zero");
                Preconditions.checkArgument(dataLength > 0, "empty chunk not allowed");
                break;
            case HEARTBEAT:
                Preconditions.checkArgument(dataOffset == 0, "heartbeat chunk data offset must be 0");
                Preconditions.checkArgument(dataLength == 0, "heartbeat chunk data length must be 0");
                break;
            // PROGRESS has a fixed length of 24 at offset 0; the array is stored as given.
            case PROGRESS:
                Preconditions.checkArgument(dataOffset == 0, "progress chunk data offset must be 0");
                Preconditions.checkArgument(dataLength == 24, "progress chunk data length must be 24");
                break;
            case ERROR:
                Preconditions.checkArgument(dataOffset == 0, "error chunk data offset must be 0");
                Preconditions.checkArgument(dataLength == 0, "error chunk data length must be 0");
                break;
            case END:
                Preconditions.checkArgument(dataOffset == 0, "end chunk data offset must be 0");
                Preconditions.checkArgument(dataLength == 0, "end chunk data length must be 0");
                break;
            // Reached only if a Type constant has no case in this switch.
            default:
                throw new IllegalStateException("unknown chunk type: " + type);
        }

        this.type = type;
        this.dataOffset = dataOffset;
        this.dataLength = dataLength;
        this.data = data;
    }

    public Type getType() {
        return type;
    }

    public int getDataOffset() {
        return dataOffset;
    }

    public int getDataLength() {
        return dataLength;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    public byte[] getData() {
        return data;
    }

    public static Chunk dataChunk(final int dataOffset, final int dataLength, final byte[] data) {
        return new Chunk(Type.DATA, dataOffset, dataLength, data);
    }

    public static Chunk parentChunk(final int dataLength) {
        return new Chunk(Type.PARENT, 0, dataLength, null);
    }

    public static Chunk heartbeatChunk() {
        return new Chunk(Type.HEARTBEAT, 0, 0, null);
    }

    public static Chunk progressChunk(final byte[] data) {
        return new Chunk(Type.PROGRESS, 0, 24, data);
    }

    public static Chunk errorChunk() {
        return new Chunk(Type.ERROR, 0, 0, null);
    }

    public static Chunk endChunk() {
        return new Chunk(Type.END, 0, 0, null);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Chunk chunk = (Chunk) o;
        if (type != chunk.type) {
            return false;
        }
        if (dataOffset != chunk.dataOffset) {
            return false;
        }
        if (dataLength != chunk.dataLength) {
            return false;
        }
        // Same array reference, including both null, is equal once type, offset and length have
        // matched.
        if (data == chunk.data) {
            return true;
        }
        if (data == null || chunk.data == null) {
            return false;
        }
        // Offsets are already known to be equal, so the same index range is compared in both
        // arrays; bytes outside the range are ignored.
        for (int i = dataOffset; i < dataOffset + dataLength; i++) {
            if (data[i] != chunk.data[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes type, offset, length and the in-range bytes with factor 31, matching what equals
        // compares, so equal chunks hash alike.
        int result = type.hashCode();
        result = 31 * result + dataOffset;
        result = 31 * result + dataLength;
        if (data != null) {
            for (int i = dataOffset; i < dataOffset + dataLength; i++) {
                result = 31 * result + data[i];
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // The data bytes are left out, so the text shows only type, offset and length.
        return "Chunk{" +
                "type=" + type +
                ", dataOffset=" + dataOffset +
                ", dataLength=" + dataLength +
                '}';
    }

}
