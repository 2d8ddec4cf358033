/*
 * Restores a backup index onto an output mount by visiting index entries in stream order.
 * Directory entries are parked in a path-keyed map and only created when a child needs them, or at
 * the listing start marker when empty directories are wanted; missing ancestors are created first,
 * top down. Items whose hash embeds the content are written straight from the hash bytes, while
 * other hashes are streamed by RestoreItemDeserializer through a RestoreDataWriter that reports
 * progress and checks cancellation. Per-entry failures become warnings or errors in the
 * statistics, but an InterruptedIOException is rethrown and surfaces as
 * PayloadInterruptedException.
 */
package com.jalvelio.restore;

import com.jalvelio.IOExceptionUtils;
import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.common.log.Markers;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.ItemWriter;
import com.jalvelio.scan.LinkOutput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.NodeOutput;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

/**
 * Lazy directory creation relies on entry order: a node's entry must come before its listing start
 * marker, its children and its end marker, because restoreParents only finds parents that are
 * still in activeNodes.
 */
public final class RestoreDataVisitor implements IndexEntryVisitor {

	private static final Logger LOGGER = LoggerFactory.getLogger(RestoreDataVisitor.class);
	/**
	 * Used for the per-entry "restored" info messages, so they can be filtered apart from warnings
	 * and errors.
	 */
	private static final Marker DETAIL = Markers.DETAIL;

	private final RestoreItemDataLookup restoreItemDataLookup;
	private final MountOutput mountOutput;
	private final RestoreAccumulator statistics;
	private final CancellationToken cancellationToken;
	private final StringResource strRes;
	private final RestoreItemDeserializer restoreItemDeserializer;
	/**
	 * When true, createDigest builds a MessageDigest that is handed to the deserializer with each
	 * payload item.
	 */
	private final boolean compareHash;
	private final boolean restoreExtra;
	/**
	 * When true, a directory is created at its listing start marker even if no child ever asks for
	 * it.
	 */
	private final boolean restoreEmpty;
	/**
	 * Passed to every create call; it also lets final metadata be written at the end marker for a
	 * directory that already existed.
	 */
	private final boolean overwrite;

	/**
	 * Nodes whose end marker has not been seen yet, keyed by index path; entries are removed in
	 * the end-marker visit.
	 */
	private final Map<TreePath, ActiveNode> activeNodes = Maps.newHashMap();

	RestoreDataVisitor(RestoreItemDataLookup restoreItemDataLookup, MountOutput mountOutput,
			RestoreAccumulator statistics, CancellationToken cancellationToken, StringResource strRes, boolean compareHash, boolean restoreExtra,
			boolean restoreEmpty, boolean overwrite) {
		this.restoreItemDataLookup = restoreItemDataLookup;
		this.mountOutput = mountOutput;
		this.statistics = statistics;
		this.cancellationToken = cancellationToken;
		this.strRes = strRes;
		// The deserializer shares this visitor's lookup, statistics and cancellation token, so its
		// progress and errors land in the same counters.
		this.restoreItemDeserializer = new RestoreItemDeserializer(strRes, cancellationToken, restoreItemDataLookup, statistics);
		this.compareHash = compareHash;
		this.restoreExtra = restoreExtra;
		this.restoreEmpty = restoreEmpty;
		this.overwrite = overwrite;
	}

	/**
	 * A metadata failure only counts as a warning and leaves the directory counted as restored;
	 * interruption is rethrown so cancellation still stops the run.
	 */
	private void restoreMeta(NodeOutput output) throws InterruptedIOException {
		try {
			output.writeMeta();
		} catch (InterruptedIOException ex) {
			throw ex;
		} catch (IOException ex) {
			statistics.getExecution().addWarning();
			LOGGER.warn(strRes.format("restore.extra.data.failed", output.getPath(), IOExceptionUtils.getReason(strRes, ex)), ex);
		}
	}

	/**
	 * Same policy as restoreMeta, used for the metadata written when a node's end marker arrives.
	 */
	private void restoreFinalMeta(NodeOutput output) throws InterruptedIOException {
		try {
			output.writeFinalMeta();
		} catch (InterruptedIOException ex) {
			throw ex;
		} catch (IOException ex) {
			statistics.getExecution().addWarning();
			LOGGER.warn(strRes.format("restore.extra.data.failed", output.getPath(), IOExceptionUtils.getReason(strRes, ex)), ex);
		}
	}

	/**
	 * Error states are resolved first, so items that are skipped return before restoreParents and
	 * never cause their parent directory to be created on their behalf.
	 */
	public void visit(IndexItemCommonEntry indexItemEntry) {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(strRes.format("restoring", indexItemEntry.getPath().getDisplayPath(File.separator)));
			}
			Hash hash = indexItemEntry.getThumbprint().getHash();
			switch (indexItemEntry.getState()) {
				case ADDED_SCAN_ERROR:
				case UNCHANGED_SCAN_ERROR:
				case ADDED_PROCESS_ERROR:
				case CHANGED_PROCESS_ERROR: {
					// A NONE hash leaves no data to write, so the errored item is counted as an
					// item error and skipped.
					if (hash.getType() == HashType.NONE) {
						statistics.getExecution().addItemError(indexItemEntry.getPath());
						LOGGER.error(strRes.format("item.could.not.be.restored", mountOutput.getItemOutputPath(indexItemEntry.getPath())
								.getFinalTreePath().getDisplayPath(File.separator)));
						return;
					} else {
						// Otherwise the hash still holds content, so the item is restored with a
						// warning that it came from an older backup.
						statistics.getExecution().addWarning();
						LOGGER.warn(strRes.format("0.has.been.restored.from.an.older.backup",
								mountOutput.getItemOutputPath(indexItemEntry.getPath()).getFinalTreePath().getDisplayPath(File.separator)));
					}
					break;
				}
				case SERVER_ERROR: {
					// Counted both as an error and as skipped bytes, using the thumbprint size.
					statistics.getExecution().addItemError(indexItemEntry.getPath());
					statistics.getExecution().addSkippedItem(indexItemEntry.getThumbprint().getSize());
					LOGGER.error(strRes.format("an.error.has.been.encountered.with.this.item.on.the.storage" + "server",
							mountOutput.getItemOutputPath(indexItemEntry.getPath()).getFinalTreePath().getDisplayPath(File.separator)));
					return;
				}
				default:
					break;
			}
			// Parents are created only once the item is known to go ahead.
			restoreParents(indexItemEntry);
			switch (hash.getType()) {
				case NONE:
					// Parents have been created but no item output is made for a NONE hash.
					return;
				case EMBEDDED:
					restoreEmbeddedItem(indexItemEntry, hash);
					return;
				case MD5:
				case SHA256:
				case COMPOUND:
					restorePayloadItem(indexItemEntry, hash);
					return;
				default:
					throw new IllegalStateException("unknown hash type: " + hash.getType());
			}
		} catch (InterruptedIOException ex) {
			// visit cannot throw checked exceptions, so interruption travels out wrapped as an
			// unchecked exception.
			throw new PayloadInterruptedException(ex);
		}
	}

	/**
	 * Returns null when the item must be skipped; each null path has already counted the skip, so
	 * callers just return.
	 */
	private ItemWriter createItemWriter(final IndexItemCommonEntry indexItemEntry, ItemOutput itemOutput)
			throws InterruptedIOException {
		try {
			return itemOutput.createWriter(overwrite);
		} catch (FileAlreadyExistsException ex) {
			LOGGER.warn(strRes.format("this.item.already.exists.skipping",
					itemOutput.getOutputPath().getFinalTreePath().getDisplayPath(File.separator)));
			statistics.getExecution().addWarning();
			statistics.getExecution().addSkippedItem(indexItemEntry.getThumbprint().getSize());
			return null;
		} catch (InterruptedIOException ex) {
			throw ex;
		} catch (IOException e) {
			logError(itemOutput, e);

			statistics.getExecution().addItemError(indexItemEntry.getPath());
			statistics.getExecution().addSkippedItem(indexItemEntry.getThumbprint().getSize());
			return null;
		}
	}

	private void logError(ItemOutput itemOutput, IOException e) {
		// A message containing "[1314]" selects the privilege-specific message key; any other
		// failure, or a null message, uses the generic key.
		boolean privilegeError = e.getMessage() != null && e.getMessage().contains("[1314]");
		String key = privilegeError ? "this.item.could.not.be.created.privilege.skipping" : "this.item.could.not.be.created.skipping";
		LOGGER.error(strRes.format(key, itemOutput.getOutputPath().getFinalTreePath().getDisplayPath(File.separator), IOExceptionUtils.getReason(strRes, e)), e);
	}



	/**
	 * The hash data itself is the item content, so no lookup is needed. Progress tracking starts
	 * only after a writer exists and is reset in a finally block even on failure.
	 */
	private void restoreEmbeddedItem(IndexItemCommonEntry item, Hash hash) throws InterruptedIOException {
		ItemOutputPath itemPath = mountOutput.getItemOutputPath(item.getPath());
		ItemOutput itemOutput = mountOutput.createItem(itemPath, item.getThumbprint().getSize(), item.getDataFormat(), item.getLastModified(), item.getExtra(), restoreExtra);
		ItemWriter writer = createItemWriter(item, itemOutput);
		if (writer == null) {
			return;
		}
		statistics.getExecution().startCurrent(item.getPath(), item.getThumbprint().getSize());
		try {
			try (ItemWriter resourceWriter = writer) {
				// Checked once before writing starts; RestoreDataWriter then checks again after
				// every write.
				if (cancellationToken.isCancelled()) {
					throw new RestoreCancelledException(strRes, cancellationToken);
				}
				resourceWriter.start();
				try (RestoreDataWriter restoreDataWriter = createRestoreDataWriter(resourceWriter)) {
					// Offset 0 means the whole hash data array is written.
					restoreDataWriter.write(hash.getData(), 0);
					restoreDataWriter.commit();
				}
				// Runs after the inner try-with-resources has closed the writer through
				// RestoreDataWriter.close, and before the item is counted.
				restoreItemMetaPostClose(writer, item.getPath());
			} finally {
				statistics.getExecution().resetCurrent();
			}
			// Reached only if writing, commit and close all finished without an exception.
			statistics.getExecution().addItem(item.getPath(), item.getThumbprint().getSize());
			LOGGER.info(DETAIL, strRes.format("restored", itemOutput.getOutputPath().getFinalTreePath().getDisplayPath(File.separator)));
		} catch (FileAlreadyExistsException ex) {
			LOGGER.warn(strRes.format("this.item.already.exists.skipping", itemOutput.getOutputPath().getFinalTreePath().getDisplayPath(File.separator)));
			statistics.getExecution().addWarning();
			statistics.getExecution().addSkippedItem(item.getThumbprint().getSize());
		} catch (InterruptedIOException ex) {
			throw ex;
		} catch (IOException e) {
			LOGGER.error(strRes.format("could.not.restore.item.0.1", itemOutput.getOutputPath().getFinalTreePath().getDisplayPath(File.separator),
					e.getMessage()), e);
			statistics.getExecution().addItemError(item.getPath());
			statistics.getExecution().addSkippedItem(item.getThumbprint().getSize());
		}
	}



	/**
	 * Bytes written are forwarded to addCurrentPosition, advancing the progress of the item
	 * started with startCurrent.
	 */
	private RestoreDataWriter createRestoreDataWriter(ItemWriter itemWriter) {
		return new RestoreDataWriter(strRes, cancellationToken, statistics.getExecution()::addCurrentPosition, itemWriter);
	}

	/**
	 * Wraps an ItemWriter so callers can hand over whole buffers or chunks; closing it closes the
	 * wrapped writer.
	 */
	static class RestoreDataWriter implements Closeable {

		interface BytesWrittenStatistics {
			void addBytesWritten(int bytes);
		}

		private final StringResource strRes;
		private final CancellationToken cancellationToken;
		private final BytesWrittenStatistics bytesWrittenStatistics;
		private final ItemWriter writer;

		RestoreDataWriter(StringResource strRes, CancellationToken cancellationToken, BytesWrittenStatistics bytesWrittenStatistics, ItemWriter writer) {
			this.strRes = strRes;
			this.cancellationToken = cancellationToken;
			this.bytesWrittenStatistics = bytesWrittenStatistics;
			this.writer = writer;
		}

		ItemOutputPath getPath() {
			return writer.getPath();
		}

		void write(Chunk chunk) throws IOException {
			write(chunk.getData(), chunk.getDataOffset(), chunk.getDataLength());
		}

		void write(byte[] data, int offset) throws IOException {
			// Writes from offset to the end of the array, e.g. a 10-byte array with offset 4
			// writes 6 bytes.
			int lengthToWrite = data.length - offset;
			write(data, offset, lengthToWrite);
		}

		/**
		 * writer.write may accept fewer bytes than offered, so the loop advances offset and
		 * shrinks length by what was taken; e.g. 100 bytes written as 60 then 40 takes two passes,
		 * reporting 60 and 40. A zero or negative length writes nothing.
		 */
		void write(byte[] data, int offset, int length) throws IOException {
			while (length > 0) {
				int wrote = writer.write(data, offset, length);
				offset += wrote;
				length -= wrote;
				bytesWrittenStatistics.addBytesWritten(wrote);
				// Checked after each partial write, so cancellation takes effect in the middle of
				// a large item.
				if (cancellationToken.isCancelled()) {
					throw new RestoreCancelledException(strRes, cancellationToken);
				}
			}
		}

		void commit() throws IOException {
			writer.commit();
		}

		@Override
		public void close() throws IOException {
			writer.close();
		}
	}

	public void visit(IndexLinkCommonEntry entry) {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(strRes.format("restoring", entry.getPath().getDisplayPath(File.separator)));
			}
			visitNodeLink(entry);
		} catch (InterruptedIOException ex) {
			throw new PayloadInterruptedException(ex);
		}
	}

	/**
	 * Links with scan errors were never backed up; they are counted by link type and skipped
	 * without creating parents.
	 */
	private void visitNodeLink(IndexLinkCommonEntry entry) throws InterruptedIOException {
		IndexEntryState state = entry.getState();
		if (state == IndexEntryState.ADDED_SCAN_ERROR || state == IndexEntryState.UNCHANGED_SCAN_ERROR) {
			switch (entry.getLinkType()) {
			case NODE:
				statistics.getExecution().addNodeLinkError(entry.getPath());
				statistics.getExecution().addSkippedNodeLink();
				break;
			case ITEM:
				statistics.getExecution().addItemLinkError(entry.getPath());
				statistics.getExecution().addSkippedItemLink();
				break;
			default:
				throw new AssertionError("Unimplemented link type " + entry.getLinkType());
			}
			LOGGER.error(strRes.format("this.link.has.not.been.backed.up.and.cannot.be.restored", mountOutput.getNodeOutputPath(entry.getPath())));
			return;
		}
		restoreParents(entry);
		switch (entry.getLinkType()) {
		case NODE:
			// An empty Optional means the mount produced no link output, and nothing is counted
			// for this entry.
			Optional<LinkOutput> lo = mountOutput
					.createNodeLink(entry.getPath(), entry.getLastModified(), entry.getExtra(), restoreExtra);
			if (lo.isPresent()) {
				processNodeLink(entry, lo.get());
			}
			break;
		case ITEM:
			lo = mountOutput.createItemLink(entry.getPath(), entry.getLastModified(), entry.getExtra(), restoreExtra);
			if (lo.isPresent()) {
				processItemLink(entry, lo.get());
			}
			break;
		default:
			throw new AssertionError("Unimplemented link type " + entry.getLinkType());
		}
	}

	/**
	 * Same flow as processItemLink but updates the node-link counters.
	 */
	private void processNodeLink(IndexLinkCommonEntry entry, LinkOutput link) throws InterruptedIOException {
		try {
			link.create(overwrite);
			statistics.getExecution().addNodeLink(entry.getPath());
			LOGGER.info(DETAIL, strRes.format("restored", link.getOutputPath().getDisplayPath(File.separator)));
		} catch (FileAlreadyExistsException ex) {
			statistics.getExecution().addWarning();
			statistics.getExecution().addSkippedNodeLink();
			LOGGER.warn(strRes.format("this.link.already.exists.skipping", link.getOutputPath().getDisplayPath(File.separator)));
		} catch (InterruptedIOException ex) {
			throw ex;
		} catch (IOException ex) {
			statistics.getExecution().addNodeLinkError(entry.getPath());
			statistics.getExecution().addSkippedNodeLink();
			LOGGER.error(strRes.format("could.not.restore.link.for", link.getOutputPath().getDisplayPath(File.separator), ex.getMessage()), ex);
		}
	}

	/**
	 * Same flow as processNodeLink but updates the item-link counters.
	 */
	private void processItemLink(IndexLinkCommonEntry entry, LinkOutput link) throws InterruptedIOException {
		try {
			link.create(overwrite);
			statistics.getExecution().addItemLink(entry.getPath());
			LOGGER.info(DETAIL, strRes.format("restored", link.getOutputPath().getDisplayPath(File.separator)));
		} catch (FileAlreadyExistsException ex) {
			statistics.getExecution().addWarning();
			statistics.getExecution().addSkippedItemLink();
			LOGGER.warn(strRes.format("this.link.already.exists.skipping", link.getOutputPath().getDisplayPath(File.separator)));
		} catch (InterruptedIOException ex) {
			throw ex;
		} catch (IOException ex) {
			statistics.getExecution().addItemLinkError(entry.getPath());
			statistics.getExecution().addSkippedItemLink();
			LOGGER.error(strRes.format("could.not.restore.link.for", link.getOutputPath().getDisplayPath(File.separator), ex.getMessage()), ex);
		}
	}

	/**
	 * Only the direct parent is looked up, but restoreNode calls back into restoreParents, so a
	 * chain of pending ancestors is created top down. E.g. for item a/b/c with a and a/b pending:
	 * restoreNode(a/b) first restores a, then creates a/b.
	 */
	private void restoreParents(IndexEntry child) throws InterruptedIOException {
		Optional<TreePath> parent = child.getPath().getParent();
		if (parent.isPresent()) {
			ActiveNode activeNode = activeNodes.get(parent.get());
			// The processed flag keeps a directory from being created again for each later child.
			if (activeNode != null && !activeNode.processed) {
				restoreNode(activeNode);
			}
		}
	}

	private void restoreNode(ActiveNode activeNode) throws InterruptedIOException {
		// Checked once per directory created.
		if (cancellationToken.isCancelled()) {
			throw new RestoreCancelledException(strRes, cancellationToken);
		}
		restoreParents(activeNode.nodeEntry);
		TreePath nodePath = activeNode.nodeEntry.getPath();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(strRes.format("restoring", nodePath.getDisplayPath(File.separator)));
		}
		IndexEntryState state = activeNode.nodeEntry.getState();
		if (state == IndexEntryState.UNCHANGED_SCAN_ERROR || state == IndexEntryState.ADDED_SCAN_ERROR) {
			statistics.getExecution().addWarning();
			LOGGER.warn(strRes.format("0.has.been.restored.from.an.older.backup", mountOutput.getNodeOutputPath(nodePath)));
		}
		Optional<NodeOutput> nodeOptional = mountOutput
				.createNode(nodePath, nodePath, activeNode.nodeEntry.getLastModified(), activeNode.startMarkerEntry.getExtra(), restoreExtra);
		try {
			if (nodeOptional.isPresent()) {
				processNode(activeNode, nodePath, nodeOptional.get());
			}
		} finally {
			// Set in finally so a failed or declined directory is not retried for every later
			// child.
			activeNode.processed = true;
		}
	}

	private void processNode(ActiveNode activeNode, TreePath nodePath, NodeOutput node) throws InterruptedIOException {
		try {
			node.create(overwrite);
			statistics.getExecution().addNode(nodePath);
			restoreMeta(node);
		} catch (FileAlreadyExistsException ex) {
			statistics.getExecution().addWarning();
			statistics.getExecution().addSkippedNode();
			LOGGER.warn(strRes.format("this.directory.already.exists.skipping", node.getPath()));
			// Remembered so the end marker skips final metadata for a directory that already
			// existed, unless overwrite is on.
			activeNode.exists = true;
		} catch (InterruptedIOException ex) {
			throw ex;
		} catch (IOException ex) {
			statistics.getExecution().addNodeError(nodePath);
			statistics.getExecution().addSkippedNode();
			LOGGER.error(strRes.format("could.not.restore.directory.for", node.getPath(), ex.getMessage()), ex);
		}
	}

	/**
	 * Requests a fresh NodeOutput for the node's path and writes only its final metadata; the
	 * directory itself was handled earlier in processNode.
	 */
	private void restoreNodeFinal(IndexNodeCommonEntry entry) throws InterruptedIOException {
		Optional<NodeOutput> node = mountOutput
				.createNode(entry.getPath(), entry.getPath(), entry.getLastModified(), entry.getExtra(), restoreExtra);

		if (node.isPresent()) {
			restoreFinalMeta(node.get());
		}
	}

	public void visit(IndexNodeCommonEntry indexNodeEntry) {
		// Only recorded here; creation waits for a child or for the listing start marker.
		activeNodes.put(indexNodeEntry.getPath(), new ActiveNode(indexNodeEntry));
	}

	@Override
	public void visit(IndexNodeListingStartMarkerEntry entry) {
		try {
			ActiveNode node = activeNodes.get(entry.getPath());
			if (node != null) {
				node.startMarkerEntry = entry;
				// With restoreEmpty the directory is created now, even if it turns out to have no
				// children.
				if (restoreEmpty) {
					restoreNode(node);
				}
			}
		} catch (InterruptedIOException ex) {
			throw new PayloadInterruptedException(ex);
		}
	}

	@Override
	public void visit(IndexNodeListingEndMarkerEntry entry) {
		// Do nothing.
	}

	@Override
	public void visit(IndexNodeEndMarkerEntry entry) {
		// Removing the node also ends lookups by later entries, so it cannot be created after its
		// end marker.
		ActiveNode node = activeNodes.remove(entry.getPath());
		if (null != node && (!node.exists || overwrite)) {
			try {
				restoreNodeFinal(node.nodeEntry);
			} catch (InterruptedIOException ex) {
				throw new PayloadInterruptedException(ex);
			}
		}
	}

	private static class ActiveNode {
		/**
		 * The node's own index entry; startMarkerEntry is filled in later by the listing start
		 * visit.
		 */
		final IndexNodeCommonEntry nodeEntry;
		IndexNodeListingStartMarkerEntry startMarkerEntry;
		/**
		 * Set when creation found the directory already present.
		 */
		boolean exists;
		boolean processed;

		ActiveNode(IndexNodeCommonEntry nodeEntry) {
			this.nodeEntry = nodeEntry;
		}
	}

	/**
	 * Returns null when hash comparison is off or the algorithm is unavailable; with comparison
	 * on, any hash type other than COMPOUND throws IllegalArgumentException.
	 */
	private MessageDigest createDigest(Hash hash) {
		if (this.compareHash) {
			Preconditions.checkArgument(hash.getType() == HashType.COMPOUND, "Thumb print hash type expected to be of type {}", hash.getType());
			try {
				return MessageDigest.getInstance(hash.getType().algorithm);
			} catch (NoSuchAlgorithmException ex) {
				LOGGER.warn(strRes.format("unknown.hash.algorithm", hash), ex);
			}
		}

		return null;
	}

	/**
	 * Empty when the writer was skipped or failed to start; on a start failure the writer is
	 * closed first and the failure is counted as an item error.
	 */
	private Optional<ItemWriter> startedWriter(final IndexItemCommonEntry indexItemEntry, final ItemOutput itemOutput) throws InterruptedIOException {
		ItemWriter writer = createItemWriter(indexItemEntry, itemOutput);
		if (writer != null) {
			try {
				writer.start();
			} catch (InterruptedIOException e) {
				closeWriterAfterIOException(writer, e);
				// The writer is closed before interruption propagates so it is not left open.
				throw e;
			} catch (IOException e) {
				closeWriterAfterIOException(writer, e);

				logError(itemOutput, e);

				statistics.getExecution().addItemError(indexItemEntry.getPath());
				statistics.getExecution().addSkippedItem(indexItemEntry.getThumbprint().getSize());
				return Optional.empty();
			}
		}
		return Optional.ofNullable(writer);
	}

	/**
	 * A close failure is attached as suppressed to the original exception rather than replacing
	 * it.
	 */
	private void closeWriterAfterIOException(ItemWriter writer, IOException e1) {
		try {
			writer.close();
		} catch (IOException e2) {
			e1.addSuppressed(e2);
		}
	}

	/**
	 * Payload content is fetched through the deserializer, which needs restoreItemDataLookup to be
	 * open.
	 */
	private void restorePayloadItem(IndexItemCommonEntry item, Hash hash) throws InterruptedIOException {
		ItemOutputPath itemPath = mountOutput.getItemOutputPath(item.getPath());
		ItemOutput itemOutput = mountOutput.createItem(itemPath, item.getThumbprint().getSize(), item.getDataFormat(),
				item.getLastModified(), item.getExtra(), restoreExtra);

		if (!restoreItemDataLookup.isOpen()) {
		    // This path counts an item error but adds no skipped bytes.
		    statistics.getExecution().addItemError(item.getPath());
		    LOGGER.error(strRes.format("this.item.cannot.be.restored.no.data.available", itemPath.getFinalTreePath().getDisplayPath(File.separator)));
		    return;
		}
		Optional<ItemWriter> itemWriter = startedWriter(item, itemOutput);
		if (!itemWriter.isPresent()) {
			return;
		}
		statistics.getExecution().startCurrent(item.getPath(), item.getThumbprint().getSize());
		try {
			try (ItemWriter resourceWriter = itemWriter.get()) {
				if (cancellationToken.isCancelled()) {
					throw new RestoreCancelledException(strRes, cancellationToken);
				}
				try (RestoreDataWriter restoreDataWriter = createRestoreDataWriter(resourceWriter)) {
					// May be null; it is passed to the deserializer as is.
					MessageDigest entryDigest = createDigest(hash);
					restoreItemDeserializer.deserialize(restoreDataWriter, item, hash, entryDigest, itemOutput);
				}
				// Runs after RestoreDataWriter has closed the writer.
				restoreItemMetaPostClose(resourceWriter, item.getPath());
			} finally {
				statistics.getExecution().resetCurrent();
			}
		} catch (InterruptedIOException e) {
			throw e;
		} catch (IOException e) {
			LOGGER.error(strRes.format("could.not.restore.item.0.1", itemPath.getFinalTreePath().getDisplayPath(File.separator), e.getMessage()), e);
			statistics.getExecution().addItemError(item.getPath());
			statistics.getExecution().addSkippedItem(item.getThumbprint().getSize());
		}
	}

	/**
	 * Errors here are only warnings. The method declares no checked exception, so interruption is
	 * wrapped at once instead of being rethrown.
	 */
	private void restoreItemMetaPostClose(ItemWriter writer, TreePath path) {
        try {
            writer.postClose();
        } catch (InterruptedIOException ex) {
            throw new PayloadInterruptedException(ex);
        } catch (IOException ex) {
            statistics.getExecution().addWarning();
            LOGGER.warn(strRes.format("restore.extra.data.failed", path.getDisplayPath(File.separator),
            IOExceptionUtils.getReason(strRes, ex)), ex);
        }
    }

}
