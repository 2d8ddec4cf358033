/*
 * Turns the raw streams produced by a BackupReadContext into ItemStream wrappers and folds their
 * metadata into an ExtraMap. Each readStream call takes one stream from the context and picks a
 * wrapper by its id. It attaches a fresh failure handler that logs with this entry's path.
 * readMeta repeatedly calls the overridable readStream until it comes back empty, so subclass
 * filtering or extra streams apply to it too. Every stream is closed after it is seen. close
 * releases the context; subclasses close their own parser after that.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.format.HexFormat;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.DiskStream;
import com.jalvelio.scan.ItemMetaStream;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.MetaInput;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.StreamInput;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads streams from a file or directory entry opened in backup semantics.
 */
abstract class BackupOperatorInput implements StreamInput, MetaInput {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(BackupOperatorInput.class);
	/**
	 * Separator used only to build the entry's full path for log messages.
	 */
	private static final String PATH_JOINER = File.separator;
	
	final StringResource strRes;
	final TreePath path;
	/**
	 * Owned by this input and closed in close(); it is the only source of backup streams for
	 * readStream.
	 */
	final BackupReadContext context;
	
	BackupOperatorInput(StringResource strRes, TreePath path, BackupReadContext context) {
		this.strRes = strRes;
		this.path = path;
		this.context = context;
	}
	
	@Override
	public MetaResult readMeta() throws IOException {
		ExtraMap emap = ExtraMap.empty();
		int fails = 0;
		
		// Exits only when readStream returns empty. For example, a data stream, then a security
		// stream, then nothing: the data stream is just closed, the security stream is applied,
		// and the loop ends.
		for(;;) {
			Optional<ItemStream> stream = readStream();
			if (!stream.isPresent())
				break;
			
			try (ItemStream s = stream.get()) {
				// Non-meta streams are closed unread by the try-with-resources, which lets the
				// context move past them.
				if (s.isMeta()) {
					ItemMetaStream m = (ItemMetaStream)s;
					MetaResult r = m.applyTo(emap);
					fails += r.getFailureCount();
					// applyTo returns the map to continue with, so emap is replaced each time, and
					// failures from each stream add up to the returned count.
					emap = r.getExtraMap();
				}
			}
		}
		
		return new MetaResult(emap, fails);
	}

	/**
	 * @return the next stream, or empty if no streams remain.
	 */
	@Override
	public Optional<ItemStream> readStream() throws IOException {
		BackupOperatorStream stream = context.nextStream();
		// A null from the context is the end of this entry's streams, and it maps to an empty
		// Optional.
		if (stream == null)
			return Optional.empty();
		
		// stream ids follow the Win32 BACKUP_* stream types
		switch (stream.getId()) {
		// Only id 1 becomes a readable data stream. Ids 3, 8, 7 and 2 become meta streams stored
		// under the given key, and id 4 becomes an alternate-data marker. Ids 5, 6, 10, 9 and any
		// other id become unsupported meta streams that only carry a logging handler.
		case 1:
			return Optional.of(new Win32ItemDataStream(newDataFailureHandler(), stream));
		case 3:
			return Optional.of(new Win32ItemMetaStream(newSecurityDescriptorFailureHandler(), "WIN32_SECURITY_DESCRIPTOR", stream));
		case 8:
			return Optional.of(new Win32ItemMetaStream(newReparseDataFailureHandler(), "WIN32_REPARSE_POINT", stream));
		case 4:
			return Optional.of(new Win32TagAlternateDataStream(newAlternateDataFailureHandler(), "ALTERNATE_DATA_STREAM_MARKER", stream));
		
		case 7:
			return Optional.of(new Win32ItemMetaStream(newObjectIdFailureHandler(), "WIN32_OBJECT_ID", stream));
		
		case 2:
			return Optional.of(new Win32ItemMetaStream(newExtendedAttributesFailureHandler(), "WIN32_EA_DATA", stream));
		
		case 5:
			return Optional.of(new Win32UnsupportedItemMetaStream(newLinkFailureHandler(), stream));
		case 6:
			return Optional.of(new Win32UnsupportedItemMetaStream(newPropertyDataFailureHandler(), stream));
		case 10:
			return Optional.of(new Win32UnsupportedItemMetaStream(newTxfsDataFailureHandler(), stream));
		case 9:
			return Optional.of(new Win32UnsupportedItemMetaStream(newSparseBlockFailureHandler(), stream));
		default:
			return Optional.of(new Win32UnsupportedItemMetaStream(newUnknownFailureHandler(), stream));
		}
	}
	
	/**
	 * Each handler factory captures strRes and path. The wrapper calls the handler with its
	 * DiskStream, and the handler logs that the stream was skipped for this entry.
	 */
	private Consumer<DiskStream> newDataFailureHandler() {
		return new Consumer<DiskStream>() {
			@Override
			public void accept(DiskStream stream) {
				LOGGER.warn(strRes.format("skipping.stream.data.on.0", path.getFullPath(PATH_JOINER)));
			}
		};
	}
	
	private Consumer<DiskStream> newSecurityDescriptorFailureHandler() {
		return new Consumer<DiskStream>() {
			@Override
			public void accept(DiskStream stream) {
				LOGGER.warn(strRes.format("skipping.stream.security.data.on.0", path.getFullPath(PATH_JOINER)));
			}
		};
	}
	
	private Consumer<DiskStream> newReparseDataFailureHandler() {
		return new Consumer<DiskStream>() {
			@Override
			public void accept(DiskStream stream) {
				LOGGER.warn(strRes.format("skipping.stream.reparse.data.on.0", path.getFullPath(PATH_JOINER)));
			}
		};
	}
	
	private Consumer<DiskStream> newExtendedAttributesFailureHandler() {
		return new Consumer<DiskStream>() {
			@Override
			public void accept(DiskStream stream) {
				LOGGER.warn(strRes.format("skipping.stream.ea.data.on.0", path.getFullPath(PATH_JOINER)));
			}
		};
	}
	
	private Consumer<DiskStream> newObjectIdFailureHandler() {
		return new Consumer<DiskStream>() {
			@Override
			public void accept(DiskStream stream) {
				LOGGER.warn(strRes.format("skipping.stream.object.id.on.0", path.getFullPath(PATH_JOINER)));
			}
		};
	}
	
	/**
	 * Unlike the other handlers, this one logs at debug level and names the specific alternate
	 * stream.
	 */
	private Consumer<DiskStream> newAlternateDataFailureHandler() {
		return new Consumer<DiskStream>() {
			@Override
			public void accept(DiskStream stream) {
				LOGGER.debug(strRes.format("skipping.stream.alternate.data.0.on.1", stream.getName(), path.getFullPath(PATH_JOINER)));
			}
		};
	}
	
	private Consumer<DiskStream> newLinkFailureHandler() {
		return new Consumer<DiskStream>() {
			@Override
			public void accept(DiskStream stream) {
				LOGGER.warn(strRes.format("skipping.stream.link.on.0", path.getFullPath(PATH_JOINER)));
			}
		};
	}
	
	private Consumer<DiskStream> newPropertyDataFailureHandler() {
		return new Consumer<DiskStream>() {
			@Override
			public void accept(DiskStream stream) {
				LOGGER.warn(strRes.format("skipping.stream.property.data.on.0", path.getFullPath(PATH_JOINER)));
			}
		};
	}

	private Consumer<DiskStream> newSparseBlockFailureHandler() {
		return new Consumer<DiskStream>() {
			@Override
			public void accept(DiskStream stream) {
				LOGGER.warn(strRes.format("skipping.stream.sparse.block.on.0", path.getFullPath(PATH_JOINER)));
			}
		};
	}
	
	private Consumer<DiskStream> newTxfsDataFailureHandler() {
		return new Consumer<DiskStream>() {
			@Override
			public void accept(DiskStream stream) {
				LOGGER.warn(strRes.format("skipping.stream.txfs.data.on.0", path.getFullPath(PATH_JOINER)));
			}
		};
	}
	
	/**
	 * Unknown ids are logged in hex next to the path, because no message key exists for them.
	 */
	private Consumer<DiskStream> newUnknownFailureHandler() {
		return new Consumer<DiskStream>() {
			@Override
			public void accept(DiskStream stream) {
				LOGGER.warn(strRes.format("skipping.stream.0.on.1", HexFormat.toHexString(stream.getId()), path.getFullPath(PATH_JOINER)));
			}
		};
	}
	
	
	/**
	 * Closes only the read context; BackupOperatorMetaInput and BackupOperatorItemInput override
	 * this to close their parser in a finally block as well.
	 */
	public void close() throws IOException {
		context.close();
	}

}
