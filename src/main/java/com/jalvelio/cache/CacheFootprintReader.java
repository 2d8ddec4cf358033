/*
 * Reads one footprint entry's hashes lazily from the input it shares with CacheReader. The header
 * arrives already parsed, along with the entry's start offset and header length. The first read
 * seeks to the footprints, then pulls chunks through readChunk and copies one footprint per call.
 * State goes EXPECT_HEADER, then EXPECT_FOOTPRINTS, then DONE or ERROR; read failures are logged
 * and turn into ERROR with a null result rather than exceptions. entryCompleted drains the
 * remaining chunks so the input ends just after this entry.
 */
package com.jalvelio.cache;

import com.jalvelio.common.hash.HashType;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CacheFootprintReader extends AbstractCacheEntryReader
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CacheFootprintReader.class);

    private final CacheDataInput input;
    private final long position;
    /**
     * Bytes from the entry start to its first chunk; position + headerLength is where footprints
     * begin.
     */
    private final int headerLength;
    private final CacheEntryHeader header;

    private State state = State.EXPECT_HEADER;
    /**
     * Not final because readChunk can return a larger buffer, which this reader then keeps.
     */
    private ByteBuffer chunk;

    CacheFootprintReader(
            ByteBuffer chunk,
            CacheDataInput input,
            long position, int headerLength,
            CacheEntryHeader header)
    {
        this.chunk = chunk;
        this.input = input;
        this.position = position;
        this.headerLength = headerLength;
        this.header = header;

        // force reading the first chunk lazily later
        chunk.clear();
        chunk.flip();
    }

    /**
     * Reads nothing, since the header is already parsed; the first call only moves the input to
     * the footprint start and advances the state.
     */
    private CacheEntryHeader header() throws IOException
    {
        if (state != State.EXPECT_HEADER)
        {
            return header;
        }

        state = State.EXPECT_FOOTPRINTS;
        input.seek(position + headerLength);

        return header;
    }

    @Override
    public int getItemId()
    {
        // Valid only before footprints are read: after the first readFootprint the state is
        // EXPECT_FOOTPRINTS and this throws, while hash type and block size stay available.
        Preconditions.checkState(state == State.EXPECT_HEADER, "%s expected, but state is %s", State.EXPECT_HEADER, state);

        return header.getItemId();
    }

    @Override
    public HashType getHashType()
    {
        return header.getHashType();
    }

    @Override
    public int getBlockSize()
    {
        return header.getBlockSize();
    }

    @Override
    State getState()
    {
        return state;
    }

    @Override
    public void reset()
    {
        // Seeking to the entry start puts the reader back in EXPECT_HEADER, so the next header()
        // call seeks to the footprints again; this also revives a DONE or ERROR reader.
        input.seek(position);
        state = State.EXPECT_HEADER;

        // force reading the first chunk lazily later
        chunk.clear();
        chunk.flip();
    }

    @Override
    public byte[] readFootprint(byte[] data)
    {
        if (state.isTerminal())
        {
            return null;
        }

        try
        {
            header();
        }
        catch (IOException ex)
        {
            LOGGER.error("could not read cache entry header", ex);
            state = State.ERROR;
            return null;
        }

        Preconditions.checkNotNull(data, "data");
        Preconditions.checkArgument(data.length == header.getFootprintLength(),
                "data length must equal to %s, but is %s",
                    header.getFootprintLength(), data.length);
        Preconditions.checkState(state == State.EXPECT_FOOTPRINTS, "footprints expected, but state is %s", state);

        try
        {
            // Refill on exhaustion: clear gives readChunk the zero position it requires, and flip
            // turns the written size into the readable limit.
            if (!chunk.hasRemaining())
            {
                chunk.clear();
                chunk = input.readChunk(chunk);
                chunk.flip();
            }

            // Still empty after a refill means the type 2 chunk was read and the entry has ended.
            if (!chunk.hasRemaining())
            {
                state = State.DONE;
                return null;
            }

            // Copies exactly data.length bytes, so chunks must hold whole footprints; a 65536-byte
            // chunk holds 2048 SHA-256 footprints of 32 bytes.
            chunk.get(data);

            return data;
        }
        catch (IOException ex)
        {
            LOGGER.error("could not read cache entry footprints", ex);
            state = State.ERROR;

            return null;
        }
    }

    @Override
    void entryCompleted()
    {
        if (state.isTerminal())
        {
            return;
        }

        try
        {
            header();
        }
        catch (IOException ex)
        {
            LOGGER.error("could not read cache entry header", ex);
            state = State.ERROR;
            return;
        }

        Preconditions.checkState(state == State.EXPECT_FOOTPRINTS, "footprints expected, but state is %s", state);

        try
        {
            // exhaust footprint reading loop
            do
            {
                // Chunk contents are discarded; only the input position matters, and the loop
                // stops after reading the empty end chunk.
                chunk.clear();
                chunk = input.readChunk(chunk);
                chunk.flip();
            }
            while (chunk.hasRemaining());

            state = State.DONE;
        }
        catch (IOException ex)
        {
            LOGGER.error("could not read cache entry footprints", ex);
            state = State.ERROR;
        }
    }
}
