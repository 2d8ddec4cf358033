/*
 * Restores one item's payload. deserialize fetches the data from a RestoreItemDataLookup and
 * retries when the read fails, then records the outcome in the execution statistics.
 * restorePayloadEntry streams chunks into the writer and sorts failures into a status, and
 * digestChunk feeds per-block MD5 values into an optional entry digest for verification. One 64
 * KiB buffer is reused for every chunk read.
 */
package com.jalvelio.restore;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.scan.ItemOutput;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RestoreItemDeserializer {

    /**
     * READ_ERROR means the read failed and is tried again with freshly fetched data. SKIP_ERROR
     * means the item is given up while deserialize returns normally. COMPLETED means the writer
     * committed.
     */
    enum RestoreEntryStatus {
        READ_ERROR, SKIP_ERROR, COMPLETED
    }

    private final static Logger LOGGER = LoggerFactory.getLogger(RestoreItemDeserializer.class);
    private final ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
    private final StringResource strRes;
    private final CancellationToken cancellationToken;
    private final RestoreItemDataLookup restoreItemDataLookup;
    private final RestoreAccumulator statistics;

    RestoreItemDeserializer(StringResource strRes, CancellationToken cancellationToken,
            RestoreItemDataLookup restoreItemDataLookup,
            RestoreAccumulator statistics) {
        this.strRes = strRes;
        this.cancellationToken = cancellationToken;
        this.restoreItemDataLookup = restoreItemDataLookup;
        this.statistics = statistics;
    }

    void deserialize(RestoreDataVisitor.RestoreDataWriter itemWriter, IndexItemCommonEntry item, Hash hash,
            MessageDigest entryDigest, ItemOutput itemOutput) throws InterruptedIOException {
        // Starts as READ_ERROR so the loop runs while the lookup is open. If the lookup is already
        // closed, the switch below treats the item as a read failure and aborts the restore.
        RestoreEntryStatus restoreEntryStatus = RestoreEntryStatus.READ_ERROR;
        int retryCount = 0;
        // Only READ_ERROR repeats, and no retry limit is set here, so attempts continue until
        // another status comes back or the lookup reports closed.
        while (restoreItemDataLookup.isOpen() && restoreEntryStatus == RestoreEntryStatus.READ_ERROR) {
            RestoreExecutionAccumulator executionStats = statistics.getExecution();
            // Passes the accumulator's current position as the item offset, and restored plus
            // skipped sizes as the total size.
            long offsetInBytesFromStartOfFirstItem = executionStats.getCurrentPosition();
            try (RestoreItemData itemData =
                    restoreItemDataLookup.get(item.getId(), item.getThumbprint(),
                            executionStats.getTotalSize() + executionStats.getSkippedTotalSize(),
                            offsetInBytesFromStartOfFirstItem)) {
                // retryCount only controls logging: the first attempt logs nothing, and each later
                // attempt logs a retry message.
                if (retryCount > 0) {
                    LOGGER.info(strRes.format("retrying.restore.item.0",
                            itemWriter.getPath().getFinalTreePath().getFullPath(File.separator)));
                }
                retryCount++;
                restoreEntryStatus = restorePayloadEntry(itemWriter, itemData, entryDigest, hash);
            } catch (RestoreItemDataReadException ex) {
                restoreEntryStatus = RestoreEntryStatus.READ_ERROR;
                String message = Throwables.getRootCause(ex).getMessage();
                String formattedMessage =
                        message == null ? strRes.getString("undetermined.cause") : message;
                LOGGER.warn(strRes.format("could.not.read.item.0.1", itemOutput.getOutputPath()
                        .getFinalTreePath().getFullPath(File.separator), formattedMessage), ex);
            } catch (RestoreItemDataMissingException ex) {
                statistics.getExecution().addItemError(item.getPath());
                LOGGER.error(strRes.format("this.item.cannot.be.restored.no.data.available",
                        itemOutput.getOutputPath().getFinalTreePath().getFullPath(File.separator)));
                return;
            }
        }
        switch (restoreEntryStatus) {
            case READ_ERROR:
                // Reached only when the lookup closed before an attempt succeeded. The item counts
                // as an error and as skipped, its partial output is closed and deleted, and
                // PayloadRestoreException aborts the whole restore.
                statistics.getExecution().addItemError(item.getPath());
                statistics.getExecution().addSkippedItem(item.getThumbprint().getSize());
                LOGGER.error(strRes.format("could.not.read.item.0.from.payload", itemOutput
                        .getOutputPath().getFinalTreePath().getFullPath(File.separator)));
                LOGGER.info(strRes.format("cleaning.up.output.of",
                        itemOutput.getOutputPath().getFinalTreePath().getFullPath(File.separator)));
                try {
                    itemWriter.close();
                    itemOutput.delete();
                } catch (InterruptedIOException ex) {
                    throw ex;
                } catch (IOException e) {
                    LOGGER.error(strRes.format("could.not.cleanup.output", itemOutput
                            .getOutputPath().getFinalTreePath().getFullPath(File.separator)), e);
                }
                throw new PayloadRestoreException(
                        strRes.getString("restore.aborted.no.more.retries.available"));
            case SKIP_ERROR:
                statistics.getExecution().addItemError(item.getPath());
                statistics.getExecution().addSkippedItem(item.getThumbprint().getSize());
                break;
            case COMPLETED:
                // Calling digest() also resets entryDigest. A mismatch counts an error, but the
                // item is still counted as restored, so it appears in both counts.
                if (entryDigest != null && !Arrays.equals(entryDigest.digest(), hash.getData())) {
                    statistics.getExecution().addItemError(item.getPath());
                    LOGGER.error(strRes.format("corruption.detected.in.restored.item", itemOutput
                            .getOutputPath().getFinalTreePath().getFullPath(File.separator)));
                }
                statistics.getExecution().addItem(item.getPath(), item.getThumbprint().getSize());
                LOGGER.info(strRes.format("restored", itemOutput.getOutputPath().getFinalTreePath()
                        .getFullPath(File.separator)));
        }
    }

    /**
     * Restores a payload and verifies it as it is being written.
     */
    private RestoreEntryStatus restorePayloadEntry(RestoreDataVisitor.RestoreDataWriter writer,
            RestoreItemData itemData,
            @Nullable MessageDigest entryDigest, Hash hash) throws InterruptedIOException {
        // Reads until an END or ERROR chunk arrives or a failure occurs, checking cancellation
        // before each read and again before each write.
        while (true) {
            if (cancellationToken.isCancelled()) {
                throw new RestoreCancelledException(strRes, cancellationToken);
            }
            Chunk chunk;
            try {
                chunk = itemData.readChunk(buffer);
            } catch (RestoreItemDataCorruptedException e) {
                LOGGER.error(
                        strRes.format("could.not.restore.item.payload.for.data.corrupted",
                                writer.getPath().getFinalTreePath()
                                        .getFullPath(File.separator)),
                        e);
                // Corrupted data returns SKIP_ERROR and is not retried, whereas a plain read error
                // returns READ_ERROR so that deserialize fetches the data again.
                return RestoreEntryStatus.SKIP_ERROR;
            } catch (RestoreItemDataReadException e) {
                LOGGER.warn(strRes.format("could.not.read.item.0.from.payload",
                        writer.getPath().getFinalTreePath().getFullPath(File.separator)), e);
                return RestoreEntryStatus.READ_ERROR;
            }
            if (chunk.getType() == Chunk.Type.END) {
                try {
                    writer.commit();
                } catch (InterruptedIOException ex) {
                    throw ex;
                } catch (IOException e) {
                    LOGGER.error(strRes.format("could.not.restore.item.0.1",
                            writer.getPath().getFinalTreePath().getFullPath(File.separator),
                            e.getMessage()), e);
                    return RestoreEntryStatus.SKIP_ERROR;
                }
                // Adds the read length reported after the final chunk, and only after a successful
                // commit.
                statistics.getExecution().addProcessedSize(itemData.getReadLength());
                return RestoreEntryStatus.COMPLETED;
            } else if (chunk.getType() == Chunk.Type.ERROR) {
                LOGGER.error(
                        strRes.format("could.not.restore.item.payload.for.0.no.data.available",
                                writer.getPath().getFinalTreePath()
                                        .getFullPath(File.separator)));
                return RestoreEntryStatus.SKIP_ERROR;
            }
            // Any chunk type other than END, ERROR or DATA fails here with an
            // IllegalStateException.
            Preconditions.checkState(chunk.getType() == Chunk.Type.DATA, "only data chunks supported");
            if (cancellationToken.isCancelled()) {
                throw new RestoreCancelledException(strRes, cancellationToken);
            }
            try {
                writer.write(chunk);
            } catch (InterruptedIOException ex) {
                throw ex;
            } catch (IOException e) {
                LOGGER.error(strRes.format("could.not.restore.item.0.1",
                        writer.getPath().getFinalTreePath().getFullPath(File.separator),
                        e.getMessage()), e);
                // After a write failure, the rest of the stream is drained so the compression
                // stream is still validated; a read failure while draining is only logged.
                try {
                    itemData.consumeFully();
                } catch (RestoreItemDataReadException ex) {
                    LOGGER.warn(strRes.format("could.not.consume.item.payload.for",
                            writer.getPath().getFinalTreePath().getFullPath(File.separator)), ex);
                }
                return RestoreEntryStatus.SKIP_ERROR;
            }
            digestChunk(entryDigest, chunk, hash);
        }
    }

    /**
     * Digests chunks of {@link Hash#getBlockSize()} block size.
     */
    private void digestChunk(@Nullable MessageDigest entryDigest, Chunk chunk, Hash hash) {
        if (entryDigest != null) {
            getBlockDigest().ifPresent(blockDigest -> {
                // Splits the chunk at block-size steps and feeds each block's MD5 into the entry
                // digest. For example, with a block size of 4096, a 10000-byte chunk yields blocks
                // of 4096, 4096 and 1808 bytes. Block boundaries restart at each chunk, so the
                // digest depends on how the stream is split into chunks.
                for (int i = 0; i < chunk.getDataLength(); i = i + hash.getBlockSize()) {
                    blockDigest.reset();
                    blockDigest.update(chunk.getData(), chunk.getDataOffset() + i,
                            Math.min(chunk.getDataLength() - i, hash.getBlockSize()));
                    entryDigest.update(blockDigest.digest());
                }
            });
        }
    }

    /**
     * Creates a new MD5 instance for each chunk. If MD5 is unavailable, the error is logged and
     * that chunk adds nothing to the entry digest.
     */
    private Optional<MessageDigest> getBlockDigest() {
        String hashAlgorithm = "MD5";
        try {
            return Optional.of(MessageDigest.getInstance(hashAlgorithm));
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error(strRes.format("unknown.hash.algorithm", hashAlgorithm), e);
            return Optional.empty();
        }
    }

}
