/*
 * Lets one payload send an entry into its own content-addressed container file under the global
 * folder. Each entry writer handed out shares buffers sized by the threshold and gets a callback
 * that opens a fresh global writer when needed. That writer writes a one-entry full payload to a
 * random temporary file. When the thumbprint entry arrives, it re-encrypts the key list with a key
 * taken from the content hash and moves the file to the path computed from the thumbprint. Only
 * one global writer is live at a time, and close releases it and then the security service.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.MissingEntry;
import com.jalvelio.backup.ProgressEntryWriter;
import com.jalvelio.backup.payload.FullMountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.MissingEntryTracker;
import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.backup.payload.PatchPayloadEntryWriter;
import com.jalvelio.backup.statistics.BackupPerformance;
import com.jalvelio.cloud.BackupProgressCallback;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.Memory;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.channel.BufferedSeekableByteChannelDataInput;
import com.jalvelio.common.channel.BufferedSeekableByteChannelDataOutput;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.datapack.channel.InvalidChunkStreamKeyListCountException;
import com.jalvelio.datapack.compression.ChunkCompression;
import com.jalvelio.payload.PayloadType;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.snapshot.PayloadEntryReference;
import com.jalvelio.snapshot.PayloadEntryWriter;
import com.jalvelio.snapshot.PayloadHeader;
import com.jalvelio.snapshot.PayloadWriter;
import com.jalvelio.snapshot.SeekableByteChannelSnapshotDataOutput;
import com.jalvelio.snapshot.SmokeSignalWriter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GlobalContainerImpl implements GlobalContainer {
	private static final Logger LOGGER = LoggerFactory.getLogger(GlobalContainerImpl.class);

	private final FileService fileService;
	private final GlobalContainerFunctions globalContainerFunctions;
	/**
	 * Created from the provider once per container and closed in close(). It makes the random
	 * temporary keys and decrypts and encrypts key lists.
	 */
	private final SecurityService securityService;
	private final Path globalPath;
	private final GlobalThreshold globalThreshold;
	private final ChunkCompression compression;
	private final BackupProgressCallback progress;
	private final BackupPerformance performanceService;

	private final boolean primary;
	private final UUID payloadId;
	/**
	 * The current global writer, or null before the first one. A replaced writer is closed before
	 * the field changes.
	 */
	private GlobalMountPointPayloadWriter writer;
	/**
	 * Threshold-sized staging buffer; it and chunkBuffer are shared by every entry writer from
	 * this container.
	 */
	private byte[] globalBuffer;
	private byte[] chunkBuffer;

	GlobalContainerImpl(FileService fileService,
						GlobalContainerFunctions globalContainerFunctions,
						SecurityServiceProvider securityServiceProvider,
						boolean primary,
						UUID payloadId,
						Path globalPath,
						GlobalThreshold globalThreshold,
						ChunkCompression compression,
						BackupProgressCallback progress,
						BackupPerformance performanceService) {
		this.fileService = fileService;
		this.globalContainerFunctions = globalContainerFunctions;
		this.securityService = securityServiceProvider.create();
		this.primary = primary;
		this.payloadId = payloadId;
		this.globalPath = globalPath;
		this.globalThreshold = globalThreshold;
		this.compression = compression;
		this.progress = progress;
		this.performanceService = performanceService;
	}

	@Override
	public MountPointPayloadEntryWriter createMountPointEntryWriter(MissingEntryTracker missingEntryTracker,
																	FailureToken failureToken,
																	PayloadWriterFactory payloadWriterFactory) {
		// Allocated lazily, so a payload that never asks for an entry writer never holds the
		// threshold-sized array. The int cast requires the threshold to fit in an int.
		if (globalBuffer == null) {
			globalBuffer = Memory.newByteArray((int) globalThreshold.toBytes());
			chunkBuffer = new byte[65536];
		}
		// The lambda captures this call's tracker and failure token, so a global writer created
		// later reports to them.
		return new StageToGlobalMountPointPayloadEntryWriter(primary,
															 globalBuffer,
															 chunkBuffer,
															 () -> createGlobalWriter(missingEntryTracker, failureToken),
															 payloadWriterFactory);
	}

	private MountPointPayloadEntryWriter createGlobalWriter(MissingEntryTracker missingEntryTracker, FailureToken failureToken) {
		// Closes the previous writer's channel, if any, before the field is overwritten; a failure
		// there is only logged.
		suppressedClose();
		// A new random key and a random UUID file name in the global folder. The file stays
		// temporary until updateAndMove renames it.
		writer = new GlobalMountPointPayloadWriter(missingEntryTracker,
												   securityService.createRandomKey(),
												   globalPath.resolve(UUID.randomUUID().toString()));
		return new FullMountPointPayloadEntryWriter(primary,
													payloadId,
													itemId -> writer.createGlobalEntry(),
													writer,
													missingEntryTracker,
													failureToken,
													performanceService);
	}

	@Override
	public void close() throws IOException {
		try {
			// The finally block closes the security service even if closing the writer throws an
			// unchecked exception.
			suppressedClose();
		} finally {
			securityService.close();
		}
	}

	private void suppressedClose() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				// Close failures are logged at debug level and swallowed, so replacing or closing
				// a writer never fails on them.
				LOGGER.debug("Could not close internal stream for payload writer", e);
			}
		}
	}

	/**
	 * Writes exactly one entry into a temporary container file, then finalizes it when its
	 * thumbprint is written. Methods that this single-entry use does not need are no-ops.
	 */
	private class GlobalMountPointPayloadWriter implements MountPointPayloadWriter {
		private final MissingEntryTracker missingEntryTracker;
		private final SecureKey temporaryKey;
		private final Path temporaryPath;
		private PayloadWriter payloadWriter;
		private SeekableByteChannel globalContainerChannel;

		/**
		 * Instantiates a new global container payload writer that writes to a temporary path.
		 */
		private GlobalMountPointPayloadWriter(MissingEntryTracker missingEntryTracker, SecureKey temporaryKey, Path temporaryPath) {
			this.missingEntryTracker = missingEntryTracker;
			this.temporaryKey = temporaryKey;
			this.temporaryPath = temporaryPath;
		}

		@Override
		public MountPointPayloadEntryWriter createEntryWriter(OptionalInt baseItemId, MissingEntry missingEntry) {
			// Entry writers come only through createGlobalEntry, so this route always fails.
			throw new IllegalStateException();
		}

		@Override
		public void entrySkipped(int baseItemId, int currentItemId) throws IOException {
			missingEntryTracker.entrySkipped(baseItemId, currentItemId);
		}

		@Override
		public void writeReferenceEntry(int itemId, Map<UUID, PayloadEntryReference> references) throws IOException {
		}

		@Override
		public void writeThumbprintEntry(Thumbprint thumbprint) throws IOException {
			// Finishing and closing the payload writer must come first, because updateContainerKey
			// reopens the file and reads the key list from disk.
			payloadWriter.writeEndOfEntries();
			payloadWriter.close();
			updateAndMove(thumbprint);
		}

		private void updateAndMove(Thumbprint thumbprint) throws IOException {
			updateContainerKey(thumbprint);

			// The target is computed only after the key list is rewritten, so the file reaches its
			// final path already finished.
			Path targetPath = globalContainerFunctions.computeGlobalPath(globalPath, thumbprint);
			fileService.createDirectories(targetPath.getParent());
			// ATOMIC_MOVE renames in one file system step. REPLACE_EXISTING lets a container with
			// the same thumbprint overwrite one already at that path.
			fileService.move(temporaryPath, targetPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		}

		// Re-encrypts the container's key list with a key derived from the content hash.
		private void updateContainerKey(Thumbprint thumbprint) throws IOException {
			try (SeekableByteChannel channel = fileService.newByteChannel(temporaryPath, StandardOpenOption.CREATE,
																		  StandardOpenOption.READ,
																		  StandardOpenOption.WRITE)) {
				// The key list is read and rewritten at byte offset 26 of the container file.
				int keyListPosition = 26;
				byte[] buffer = new byte[65536];
				BufferedSeekableByteChannelDataInput dataInput = new BufferedSeekableByteChannelDataInput(channel);
				channel.position(keyListPosition);
				// A 16-bit key count; zero or a negative value is rejected before any read.
				short keyCount = dataInput.readInt16();
				if (keyCount <= 0) {
					throw new InvalidChunkStreamKeyListCountException(keyCount);
				}
				// Reads the encrypted keys that follow the count. With 1 key that is 28 + 32 = 60
				// bytes.
				dataInput.readFully(buffer, 0, 28 + 32 * keyCount);
				// Decrypts with the random temporary key the payload was written under.
				ImmutableList<SecureKey> secureKeys = securityService.decryptKeyList(temporaryKey, buffer, keyCount);

				Hash hash = thumbprint.getHash();
				// The content hash bytes themselves become the new key, so the key list can be
				// opened again from the thumbprint.
				SecureKey hashKey = new SecureKey(hash.getData());

				byte[] encryptedKeyList = securityService.encryptKeyList(hashKey, secureKeys);

				BufferedSeekableByteChannelDataOutput dataOutput = new BufferedSeekableByteChannelDataOutput(channel);
				channel.position(keyListPosition);
				// The output must be the count plus the keys: with 1 key, 30 + 32 = 62 bytes from
				// offset 26. It therefore overwrites exactly the region just read and leaves the
				// rest of the file unchanged.
				Preconditions.checkState(encryptedKeyList.length == 30 + 32 * keyCount, "expected key list sizes to match");
				dataOutput.writeData(encryptedKeyList);
				// The flush must happen inside the try block, before try-with-resources closes the
				// channel.
				dataOutput.flush();
			}
		}

		PatchPayloadEntryWriter createGlobalEntry() throws IOException {
			// Creates the global folder if needed so the temporary file can be opened.
			fileService.createDirectories(temporaryPath.getParent());
			try {
				// The channel is kept in a field so close() can release it, even if the entry
				// never finishes.
				globalContainerChannel = fileService.newByteChannel(temporaryPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
				payloadWriter = new PayloadWriter(temporaryKey, securityService, compression,
												  new SeekableByteChannelSnapshotDataOutput(new ProgressTrackingChannel(globalContainerChannel, progress)));
				// A full-type container header with a short argument of 0.
				PayloadHeader payloadContainerHeader = PayloadHeader.newPayloadContainer((short) 0, PayloadType.FULL);
				payloadWriter.writeHeader(payloadContainerHeader);

				// The container's one full entry, with the argument 0.
				PayloadEntryWriter payloadEntryWriter = payloadWriter.startFullPayloadEntry(0);
				// Smoke signals, capture, timeout and progress entries are all turned off here.
				// Progress is instead reported by ProgressTrackingChannel wrapping the file
				// channel.
				return new PatchPayloadEntryWriter(SmokeSignalWriter.DISABLED, payloadEntryWriter, DummyCapture.INSTANCE,
												   TimeoutTimer.DISABLED,
												   ProgressEntryWriter.DISABLED);
			} catch (NoSuchPaddingException | NoSuchAlgorithmException e) {
				// Cipher setup failures are wrapped in PayloadWriterCreationException.
				throw new PayloadWriterCreationException(e);
			}
		}

		@Override
		public void serviceSmokeSignals() throws IOException {
		}

		@Override
		public void writeEndOfEntries() throws IOException {
		}

		@Override
		public void close() throws IOException {
			// The null and isOpen checks make repeated close calls harmless. This matters because
			// both createGlobalWriter and close() may close the same writer.
			if (globalContainerChannel != null && globalContainerChannel.isOpen()) {
				globalContainerChannel.close();
			}
		}
	}
}
