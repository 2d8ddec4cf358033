/*
 * Routes the backup output of one mount point to a primary output plus any number of further
 * outputs. Index writers, the pre-index writer, the cache writer, the index size and the interim
 * index reader come from the primary alone. Payload writing, empty-output deletion, index upload,
 * path connection and closing go through the combined list, primary first. The descriptor supplies
 * the mount's index and index count to both payload opening and index upload.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.payload.ListMountPointPayloadWriter;
import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.backup.statistics.BackupPerformance;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.cloud.BackupProgressCallback;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Closeables;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.payload.PayloadType;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.NoSuchPaddingException;

/**
 * Holds all {@link MountPointBackupOutput} instances of a mount point. Index and cache operations go to the primary
 * output only; payload writing, index upload and connection go to every output.
 */
public class MountPointBackupOutputControl implements Closeable {

    /**
     * The primary is also the first element of outputs, so every operation that loops over the
     * list reaches it as well.
     */
    private final MountPointBackupOutput primary;
    private final List<MountPointBackupOutput> outputs;
    private final String inputIndexSuffix;
    private final String outputCacheSuffix;
    private final MountPointDescriptor mountPointDescriptor;

    MountPointBackupOutputControl(
            MountPointBackupOutput primary,
            List<MountPointBackupOutput> others,
            String inputIndexSuffix,
            String outputCacheSuffix,
            MountPointDescriptor mountPointDescriptor) {
        this.primary = primary;
        // Sized for the primary plus every other output, so the list normally needs no growth
        // while the constructor fills it.
        this.outputs = Lists.newArrayListWithExpectedSize(1 + others.size());
        this.inputIndexSuffix = inputIndexSuffix;
        this.outputCacheSuffix = outputCacheSuffix;
        this.mountPointDescriptor = mountPointDescriptor;

        // Adding the primary before the others fixes the iteration order: each loop below handles
        // the primary first. An exception thrown there stops the loop before any other output is
        // reached.
        this.outputs.add(primary);
        this.outputs.addAll(others);
    }

    public UUID getMountId() {
        return primary.getMountId();
    }


    IndexOutput openIndexWriter(
            TreePath path,
            Optional<IndexHeaderCustomizer> customizer,
            MessageDigest messageDigest) throws IOException {

        return primary.openIndexWriter(path, customizer, messageDigest);
    }

    public IndexOutput openPreIndexWriter(
            TreePath path,
            MessageDigest messageDigest) throws IOException {
        return primary.openPreIndexWriter(
                path,
                messageDigest);
    }

    /**
     * Opens a payload writer on every output and combines them. Only the primary output reports progress.
     */
    MountPointPayloadWriter openPayloadWriter(
            String payloadName,
            PayloadType payloadType,
            AtomicInteger stopItemId,
            BackupProgressCallback progress,
            CancellationToken cancellationToken,
            SmokeSignalsAccumulator smokeSignalsAccumulator,
            BackupPerformance backupPerformance) throws IOException, NoSuchAlgorithmException,
                                                        NoSuchPaddingException, StoragePlatformException,
                                                        KeyStoreException, KeyManagementException {
        List<MountPointPayloadWriter> writers = new ArrayList<>();

        for (MountPointBackupOutput output: outputs) {
            // Only an output equal to the primary receives the caller's callback; all others get
            // DISABLED. Progress is therefore reported once, not once per output.
            BackupProgressCallback progressCallback =
                    output.equals(primary) ? progress : BackupProgressCallback.DISABLED;

            MountPointPayloadWriter payloadWriter;
            // getIndex() is re-read from the descriptor's supplier on each pass, so each output
            // gets whatever the supplier returns at that moment. The stop item id, cancellation
            // token, smoke-signal accumulator and performance object are the same instances for
            // all outputs.
            payloadWriter = output.openPayloadWriter(
                    payloadName,
                    mountPointDescriptor.getIndex(),
                    mountPointDescriptor.getIndexCount(),
                    payloadType,
                    stopItemId,
                    progressCallback,
                    cancellationToken,
                    smokeSignalsAccumulator,
                    backupPerformance);

            writers.add(payloadWriter);
        }

        // The writers keep the order of outputs, primary first, inside one combined writer that
        // the caller uses as a single payload writer.
        return new ListMountPointPayloadWriter(writers);
    }

    CacheWriter openCacheWriter() throws IOException {
        // The cache is written only for the primary, under the suffix given at construction.
        return primary.openCacheWriter(outputCacheSuffix);
    }

    public long getIndexSize() throws IOException {
        return primary.getIndexSize();
    }

    void deleteEmptyOutput() throws IOException {
        for (MountPointBackupOutput output: outputs) {
            // Runs on every output in list order; the first exception ends the loop and leaves
            // later outputs untouched.
            output.deleteEmptyOutput();
        }
    }

    void uploadIndex() throws IOException, StoragePlatformException {
        for (MountPointBackupOutput output: outputs) {
            // Each output uploads with the same index count; the index itself is re-read from the
            // supplier for every output.
            output.uploadIndex(mountPointDescriptor.getIndex(), mountPointDescriptor.getIndexCount());
        }
    }

    public void connectPath(NetworkConnectionManager networkConnectionManagerService) {
        for (MountPointBackupOutput output: outputs) {
            output.connectPath(networkConnectionManagerService);
        }
    }

    /**
     * Opens the interim input index of the primary output.
     *
     * @return open input stream
     * @throws IOException if there is a problem with the input
     */
    public IndexSequentialReader getIndexReader() throws IOException {
        // The reader comes from the primary only, chosen by the input index suffix; the caller
        // owns the returned reader and must close it.
        return primary.getInterimIndexReader(inputIndexSuffix);
    }

    @Override
    public void close() throws IOException {
        // Closes the whole list, including the primary, which is why no separate close of primary
        // is needed.
        Closeables.close(this.outputs);
    }

    public MountPointBackupOutput getPrimary() {
        return primary;
    }
}
