/*
 * Walks a cache file sequentially in the layout described above. header() checks the magic and
 * accepts only versions 8 and 9, parsing once and caching the result. readEntry returns one entry
 * reader per call. All entry readers share this reader's input and 64 KiB chunk buffer, so only
 * the latest is usable; before reading the next entry, readEntry calls entryCompleted on the
 * previous one to move the input past it. Reading ends permanently, with null and state DONE, at
 * an algorithm entry, an unknown type or any read failure, including end of input.
 */
package com.jalvelio.cache;

import com.jalvelio.common.hash.HashType;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code><pre>
 * ------------------------------------------------------
 * HEADER @0
 * -----
 * + INT64 CACHE_MAGIC
 * + INT32 CACHE_VERSION
 * + UUID INDEX_ID
 *
 * ENTRIES
 * ------
 * + INT8 (0: FOOTPRINT_ENTRY, 1: ALGORITHM_ENTRY, 2: FOOTPRINT_ENTRY_REFERENCE)
 * -----------------------------------------------------------
 * if (FOOTPRINT_ENTRY)
 *   + INT32 itemId
 *   + INT4[.4] HASHTYPE
 *   + INT32 blockSize
 *   * (until CHUNKTYPE_EMPTY)
 *     + INT8 CHUNKTYPE (0: uncompressed, 1: compressed, 2: empty)
 *     if (CHUNKTYPE_UNCOMPRESSED)
 *       + INT32 length
 *       + INT8{length} data
 *     if (CHUNKTYPE_COMPRESSED)
 *       + INT32 uncompressedLength
 *       + INT32 compressedLength
 *       + INT8{compressedLength} compressed data
 *     if (CHUNKTYPE_EMPTY)
 *       (empty)
 * -----------------------------------------------------------
 * if (FOOTPRINT_ENTRY_REFERENCE)
 *   + INT32 itemId
 *   + INT64 offsetFootprintEntry
 * </pre></code>
 */
public class CacheReader implements Closeable
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CacheReader.class);

    private static final int VERSION_8 = 8;
    private static final int VERSION_9 = 9;

    private final CacheDataInput input;

    private enum State
    {
        EXPECT_HEADER,
        EXPECT_ENTRIES,
        DONE
    }

    /**
     * Passed to every entry reader; a larger buffer returned by readChunk is kept only inside that
     * entry reader, so this one stays at 64 KiB.
     */
    private final ByteBuffer chunk = ByteBuffer.allocate(65536);
    private CacheHeader header = null;
    private AbstractCacheEntryReader previous = null;
    private State state = State.EXPECT_HEADER;

    public CacheReader(CacheDataInput input)
    {
        this.input = input;
    }

    public CacheHeader header() throws IOException
    {
        if (header == null)
        {
            // Header null with another state happens only after a header failure set DONE; calling
            // again then throws instead of rereading.
            Preconditions.checkState(state == State.EXPECT_HEADER,
                    "header expected, but state is %s", state);

            long magic = input.readInt64();
            if (magic != CacheHeader.CACHE_MAGIC)
            {
                throw new InvalidCacheMagicException(magic);
            }

            int version = input.readInt32();
            checkVersion(version);

            UUID indexId = input.readUuid();

            header = new CacheHeader(version, indexId);
            state = State.EXPECT_ENTRIES;
        }
        // can be called more than once
        return header;
    }

    private void checkVersion(int version) throws InvalidCacheVersionException
    {
        switch (version)
        {
            case VERSION_8:
            case VERSION_9:
                break;
            default:
                throw new InvalidCacheVersionException(version);
        }
    }

    public CacheEntryReader readEntry()
    {
        if (state == State.DONE)
        {
            return null;
        }

        try
        {
            header();
        }
        catch (IOException ex)
        {
            LOGGER.error("could not read cache header", ex);
            state = State.DONE;
            return null;
        }

        Preconditions.checkState(state == State.EXPECT_ENTRIES,
                "%s expected, but state is %s",
                    State.EXPECT_ENTRIES, state);

        // end previous entry (if any) before next one is read
        if (previous != null)
        {
            try
            {
                // This must happen before the position is taken below, or the next type byte would
                // be read from inside the previous entry's chunks.
                previous.entryCompleted();
                if (previous.getState() == AbstractCacheEntryReader.State.ERROR)
                {
                    LOGGER.error("could not consume previous cache entry");
                    state = State.DONE;
                    return null;
                }
            }
            finally
            {
                // Cleared even when completion fails or throws, so the same entry is never
                // completed twice.
                previous = null;
            }
        }

        // Offset of the type byte; the footprint reader's reset seeks here and its header length
        // is measured from it.
        long position = input.position();

        byte type;
        try
        {
            type = input.readInt8();
        }
        catch (IOException ex)
        {
            // End of input after the last entry arrives here as an IOException and ends reading
            // without logging.
            state = State.DONE;
            return null;
        }

        AbstractCacheEntryReader entry = readEntry(position, type);
        if (entry == null)
        {
            // Any null entry ends reading for good, since DONE makes later calls return null at
            // once.
            state = State.DONE;
        }

        previous = entry;
        return entry;
    }

    private AbstractCacheEntryReader readEntry(long position, byte type)
    {
        switch (type)
        {
            case 0:
                return readFootprintEntry(position);
            case 1:
                // algorithm entries are not read; reading ends here
                return null;
            case 2:
                return readFootprintEntryFromReference();
            default:
                LOGGER.error("unknown entry type in cache: " + type);
                return null;
        }
    }

    private AbstractCacheEntryReader readFootprintEntry(long position)
    {
        try
        {
            int itemId = input.readInt32();
            HashType hashType = input.readHashType();
            int blockSize = input.readInt32();

            CacheEntryHeader header = new CacheEntryHeader(itemId, hashType, blockSize);
            // Header length is the bytes read since the type byte: 1 type + 4 item id + 1 hash
            // type + 4 block size = 10.
            return new CacheFootprintReader(chunk, input, position, (int) (input.position() - position), header);
        }
        catch (IOException ex)
        {
            LOGGER.error("could not read footprint entry from cache", ex);
            return null;
        }
    }

    private AbstractCacheEntryReader readFootprintEntryFromReference()
    {
        final int itemId;
        final long referencePosition;
        final long resumePosition;

        final HashType hashType;
        final int blockSize;

        try
        {
            // A reference record holds this entry's item id and the offset of an earlier footprint
            // entry whose chunks it reuses.
            itemId = input.readInt32();
            referencePosition = input.readInt64();

            // store position to continue reading
            resumePosition = input.position();

            // read actual entry header
            input.seek(referencePosition);

            byte entryType = input.readInt8();
            if (entryType != 0)
            {
                LOGGER.error("expected cache reference entry, but entry type was: " + entryType);
                return null;
            }

            // The referenced entry's own item id is skipped; the returned reader reports the
            // reference's item id with the referenced entry's hash type and block size.
            input.readInt32(); // ignored/unused
            hashType = input.readHashType();
            blockSize = input.readInt32();
        }
        catch (IOException ex)
        {
            LOGGER.error("could not read cache reference entry header", ex);
            return null;
        }

        long footprintStartPosition = input.position();

        CacheEntryHeader header = new CacheEntryHeader(itemId, hashType, blockSize);
        // The delegate's start is the referenced entry, so reset and footprint reads operate in
        // that region of the file.
        AbstractCacheEntryReader delegate = new CacheFootprintReader(
                chunk, input,
                referencePosition,
                (int) (footprintStartPosition - referencePosition),
                header);

        // resumePosition lies just past the reference record; the wrapper seeks back there when
        // the entry is completed.
        return new CacheReferenceEntryReader(input, resumePosition, delegate);
    }

    @Override
    public void close()
    {
        LOGGER.debug("Closing cache reader");

        try
        {
            // Close failures are logged rather than thrown.
            input.close();
        }
        catch (IOException ex)
        {
            LOGGER.warn("could not close cache reader", ex);
        }
    }
}
