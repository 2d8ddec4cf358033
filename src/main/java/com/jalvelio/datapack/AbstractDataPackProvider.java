/*
 * Picks a chunk transform from the configured compression level, decides whether compression
 * should run in parallel, and then passes the caller's input to a subclass factory that builds
 * either a parallel or a single-threaded output. The three getOutput overloads all lead into the
 * three-argument one, with the size estimate defaulting to -1 (unknown) and the delta flag to
 * false. The settings, executor and string resource are fixed at construction and shared by every
 * call.
 */
package com.jalvelio.datapack;

import com.jalvelio.common.StringResource;
import com.jalvelio.datapack.transform.ChunkTransform;
import com.jalvelio.datapack.transform.DataBlockIdentityTransformUncompressed;
import com.jalvelio.datapack.transform.Lz4CompressTransform;
import com.jalvelio.datapack.transform.ZlibDeflateTransform;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDataPackProvider<I, O> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDataPackProvider.class);

    private final DataPackSettings settings;
    /**
     * May be null; getOutput then falls back to single-threaded output and logs a warning instead
     * of failing.
     */
    private final ExecutorService executorService;
    private final StringResource strRes;

    public AbstractDataPackProvider(
            DataPackSettings settings,
            ExecutorService executorService,
            @Nonnull StringResource strRes) {
        Preconditions.checkNotNull(settings, "settings");
        Preconditions.checkNotNull(strRes, "strRes");
        this.settings = settings;
        this.executorService = executorService;
        this.strRes = strRes;
    }

    public O getOutput(I output) {
        return getOutput(output, false);
    }

    public O getOutput(I output, boolean deltaBlock) {
        return getOutput(output, -1, deltaBlock);
    }

    public O getOutput(I output, long sourceSizeEstimation, boolean deltaBlock) {
        int compressionLevel = settings.getCompressionLevel();

        // An estimate of -1 counts as unknown and is treated like a large file. For example, with
        // a threshold of 1000, estimates of 5000 and -1 go parallel when it is enabled, while 1000
        // and 200 stay single-threaded because the comparison is strict.
        boolean unknownSizeFile = sourceSizeEstimation == -1;
        boolean largeFile = sourceSizeEstimation > settings.getParallelCompressionThreshold();
        boolean useParallel = settings.isParallelCompressionEnabled() && ( unknownSizeFile || largeFile);
        // Parallel output needs an executor, so without one the choice is downgraded here.
        if (useParallel && executorService == null) {
            useParallel = false;
            LOGGER.warn(strRes.getString("set.to.use.parallel.compression.but.no.executor.was.provided"));
        }

        ChunkTransform chunkTransform;

        // Level 0 uses an uncompressed identity transform, and level 1 uses LZ4 with the parallel
        // flag passed in. Level 2 uses zlib at level 6, and any other value, including negatives
        // or values above 3, uses zlib at level 9. The zlib transforms never receive the parallel
        // flag.
        switch (compressionLevel) {
            case 0:     //Uncompressed
                if(LOGGER.isDebugEnabled())
                    LOGGER.debug(String.format("Compression for file with estimated size of %d: Uncompressed", sourceSizeEstimation));
                chunkTransform = new DataBlockIdentityTransformUncompressed();
                break;
            case 1:     //LZ4 Compression
                if(LOGGER.isDebugEnabled())
                    LOGGER.debug(String.format("Compression for file with estimated size of %d: Chunked LZ4", sourceSizeEstimation));
                chunkTransform = new Lz4CompressTransform(ChunkFormatType.LZ4.getMagic(), useParallel);
                break;
            case 2:     //Zlib Compression(Fast)
                if(LOGGER.isDebugEnabled())
                    LOGGER.debug(String.format("Compression for file with estimated size of %d: " +
                            " Chunked ZLib on level 6", sourceSizeEstimation));
                chunkTransform = new ZlibDeflateTransform(ChunkFormatType.ZFILE.getMagic(), 6);
                break;
            default:    //Zlib compression level 9
                if(LOGGER.isDebugEnabled())
                    LOGGER.debug(String.format("Compression for file with estimated size of %d: " +
                            " Chunked ZLib on level 9", sourceSizeEstimation));
                chunkTransform = new ZlibDeflateTransform(ChunkFormatType.ZFILE.getMagic(), 9);
                break;
        }
        // Both branches tag the output as CHUNKED, even when the transform leaves the data
        // uncompressed.
        if (useParallel) {
            LOGGER.debug("Using parallel chunking compression");
            return createParallelOutput(output, DataPackFormatType.CHUNKED, executorService, chunkTransform, deltaBlock);
        }
        else {
            LOGGER.debug("Using single threaded chunking compression");
            return createSingleThreadedOutput(output, DataPackFormatType.CHUNKED, chunkTransform, deltaBlock);
        }
    }

    /**
     * Subclasses wrap the caller's input in a concrete output, and deltaBlock is passed through
     * unchanged.
     */
    protected abstract O createSingleThreadedOutput(I output, DataPackFormatType dataMagic, ChunkTransform chunkTransform, boolean deltaBlock);

    protected abstract O createParallelOutput(I output, DataPackFormatType dataMagic, ExecutorService executorService, ChunkTransform chunkTransform, boolean deltaBlock);

}
