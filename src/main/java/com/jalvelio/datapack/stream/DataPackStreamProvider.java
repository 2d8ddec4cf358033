/*
 * Builds the chunking output streams that the provider base class writes into, on top of a plain
 * OutputStream. Each factory method first wraps the caller's stream in a prefixing stream for the
 * chosen format, then places a single-threaded or executor-backed chunking stream on top of it.
 * The transform and the parent-stream flag are passed through unchanged.
 */
package com.jalvelio.datapack.stream;

import com.jalvelio.common.StringResource;
import com.jalvelio.datapack.AbstractDataPackProvider;
import com.jalvelio.datapack.DataPackFormatType;
import com.jalvelio.datapack.DataPackSettings;
import com.jalvelio.datapack.transform.ChunkTransform;

import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

public class DataPackStreamProvider
    extends AbstractDataPackProvider<OutputStream, ChunkingOutputStream>
{
  public DataPackStreamProvider(DataPackSettings settings, @Nonnull StringResource strRes) {
    // Gives the provider its own fixed pool of four threads.
    this(settings, Executors.newFixedThreadPool(4), strRes);
  }

    public DataPackStreamProvider(DataPackSettings settings, ExecutorService executorService,
                                  @Nonnull StringResource strRes) {
      super(settings, executorService, strRes);
    }

  @Override
  protected ChunkingOutputStream createSingleThreadedOutput(OutputStream output, DataPackFormatType format, ChunkTransform chunkTransform, boolean parentStreamRequired) {
    // The chunking stream writes through this wrapper, so the chunk data lands after whatever the
    // wrapper emits for the format.
    DataPackMagicPrefixingOutputStream prefixed = new DataPackMagicPrefixingOutputStream(output, format);
    return new SingleThreadedChunkingOutputStream(prefixed, chunkTransform, parentStreamRequired);
  }

  @Override
  protected ChunkingOutputStream createParallelOutput(OutputStream output, DataPackFormatType format, ExecutorService executorService, ChunkTransform chunkTransform, boolean parentStreamRequired) {
    DataPackMagicPrefixingOutputStream prefixed = new DataPackMagicPrefixingOutputStream(output, format);
    // Chunks are handed to the given executor.
    return new ParallelChunkingOutputStream(prefixed, executorService, chunkTransform, parentStreamRequired);
  }
}
