/*
 * Opens a mount's index file and reads its entries through an iterator. create binds a mount path,
 * index file path and key into an Input. getEntries opens the index channel, wraps it in a
 * data-pack channel built with the key and a security service, then in a sequential index reader,
 * and iterates its entries. Input holds the single open channel and the lazily created security
 * service, and close releases both; read failures surface as unchecked exceptions with a formatted
 * message that names the index path.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.datapack.channel.DataPackInputChannel;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.index.IndexHeaderUtil;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.indexio.SequentialIndexDataInput;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.collect.AbstractIterator;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SimpleMountService {

	private static final    Logger LOGGER = LoggerFactory.getLogger(SimpleMountService.class);

	private final StringResource                strRes;
	private final SecurityServiceProvider       securityServiceProvider;
	private final FileService                   fileService;



	@Autowired
	SimpleMountService(
			StringResource strRes,
			SecurityServiceProvider securityServiceProvider,
			FileService fileService
	) {
		this.strRes = strRes;
		this.securityServiceProvider = securityServiceProvider;
		this.fileService = fileService;
	}



	public Input create(TreePath mountPath, Path indexPath, SecureKey key) {
		return new Input(mountPath, indexPath, key);
	}



	class Input implements AutoCloseable {

		private final TreePath mountPath;
		private final Path indexPath;
		private final SecureKey key;
		/**
		 * Created on first use and reused by every later getEntries call until close.
		 */
		private SecurityService securityService = null;
		/**
		 * Only the most recently opened index channel is held; opening a new one closes the
		 * previous one first.
		 */
		private SeekableByteChannel indexChannel = null;

		Input(TreePath mountPath, Path indexPath, SecureKey key) {
			this.mountPath = mountPath;
			this.indexPath = indexPath;
			this.key = key;
		}

		public TreePath getPath() {
			return mountPath;
		}

		/**
		 * Synchronized so that concurrent callers share one security service rather than each
		 * creating its own.
		 */
		private synchronized SecurityService createSecurityService() {
			if (securityService != null) {
				return securityService;
			}

			SecurityService securityService = securityServiceProvider.create();
			this.securityService = securityService;

			return securityService;
		}

		/**
		 * Each call closes the old channel first, so an iterator from an earlier getEntries call
		 * loses its channel once getEntries is called again; if that close fails, the field is
		 * still cleared and the IOException is wrapped in MountIndexReadException without opening
		 * a new channel.
		 */
		private synchronized SeekableByteChannel openIndexChannel() {
			try {
				if (indexChannel != null) {
					try {
						indexChannel.close();
					} finally {
						indexChannel = null;
					}
				}

				SeekableByteChannel channel = fileService.newByteChannel(
						indexPath, StandardOpenOption.READ);
				indexChannel = channel;
				return channel;
			} catch (IOException ex) {
				throw new MountIndexReadException(indexPath, ex);
			}
		}

		/**
		 * Each call reads through a freshly opened channel, replacing any channel an earlier call
		 * opened.
		 */
		public IndexEntryIterator getEntries() {
			DataPackInputChannel dataPackInputChannel = new DataPackInputChannel(
					IndexHeader.MAGIC, openIndexChannel(), key,
					createSecurityService());
			IndexSequentialReader reader = new IndexSequentialReader(
					new SequentialIndexDataInput(ExtraDataKeyFilter.DEFAULT,
												 dataPackInputChannel, strRes));
			return new MountIndexEntryIterator(indexPath, reader);
		}

		/**
		 * A failure to close the channel is only logged; the finally block closes the security
		 * service even if the channel close or the logging throws.
		 */
		@Override
		public synchronized void close() {
			try {
				if (indexChannel != null) {
					try {
						indexChannel.close();
					} catch (IOException ex) {
						LOGGER.warn(strRes.format(
								"stublet.could.not.close.mount.index.0",
								indexPath, ex.getMessage()), ex);
					}
				}
			} finally {
				if (securityService != null) {
					securityService.close();
				}
			}
		}

		/**
		 * Iteration ends when readEntry returns null; an IOException while reading becomes
		 * MountIndexReadException, since iterator methods cannot throw checked exceptions.
		 */
		private class MountIndexEntryIterator extends AbstractIterator<IndexEntry> implements IndexEntryIterator {
			private final Path indexPath;
			private final IndexSequentialReader reader;

			MountIndexEntryIterator(Path indexPath, IndexSequentialReader reader) {
				this.indexPath = indexPath;
				this.reader = reader;
			}

			@Override
			protected IndexEntry computeNext() {
				try {
					IndexEntry entry = reader.readEntry();
					return entry != null ? entry : endOfData();
				} catch (IOException ex) {
					throw new MountIndexReadException(indexPath, ex);
				}
			}

			@Override
			public int getIndexLastModifiedResolution() {
				return IndexHeaderUtil.getIndexLastModifiedResolution(reader);
			}
		}

		/**
		 * An inner class so it can use the enclosing service's strRes to format its message from
		 * the index path and the cause's message.
		 */
		private class MountIndexReadException extends RuntimeException {

			MountIndexReadException(Path path, IOException e) {
				super(strRes.format("stublet.could.not.read.mount.index.0", path, e.getMessage()), e);
			}
		}
	}
}
