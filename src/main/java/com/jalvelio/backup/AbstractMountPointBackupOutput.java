/*
 * Writes the per-mount backup index files and caches into a mount output. Each index output is
 * built as a stack: a chunk index, a data-pack channel that applies LZ4 compression and the backup
 * key, a hashing wrapper that feeds the caller's digest, and a strict index writer. The header is
 * written before the output is returned. Every channel and security service created along the way
 * goes into the two shared lists. close() releases them all, closing the closeables first and the
 * security services in a finally block. Interim indexes are read back through a data-pack input
 * channel that uses the same magic value and backup key.
 */
package com.jalvelio.backup;

import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.cache.BufferedSeekableByteChannelCacheDataOutput;
import com.jalvelio.cache.CacheHeader;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.common.Closeables;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.Runnables;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.channel.EmptySeekableByteChannel;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.datapack.channel.ChunkIndex;
import com.jalvelio.datapack.channel.DataPackInputChannel;
import com.jalvelio.datapack.channel.DataPackOutputChannel;
import com.jalvelio.datapack.compression.Lz4ChunkCompression;
import com.jalvelio.disk.BackupMountOutput;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.indexio.ExtraKeyInfo;
import com.jalvelio.indexio.IndexDataOutput;
import com.jalvelio.indexio.IndexDataOutputChannel;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.indexio.IndexWriter;
import com.jalvelio.indexio.SequentialIndexDataInput;
import com.jalvelio.indexio.StrictIndexOutput;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMountPointBackupOutput
	implements MountPointBackupOutput
{
	private static final Logger LOGGER = LoggerFactory.getLogger( AbstractMountPointBackupOutput.class );

	/**
	 * One security service per index output created here; close() closes these after the
	 * closeables.
	 */
	protected final List<SecurityService> securityServicesList = Lists.newArrayList();
	/**
	 * Holds the resources opened here, including the index outputs already returned to callers;
	 * close() closes all of them.
	 */
	protected final List<Closeable> closeableList = Lists.newArrayList();

	private final UUID mountId;

	protected final SecurityServiceProvider securityServiceProvider;
	protected final BackupMountOutput mountOutput;
	protected final SecureKey backupKey;
	private final UUID accountId;
	private final boolean caseSensitive;
	private final long backupDateInSeconds;
	private final UUID backupSetId;
	private final ImmutableList<BackupSetInfo> backupSetInfoList;
	private final ExtraDataKeyFilter extraDataKeyFilter;
	private final StringResource strRes;

	public AbstractMountPointBackupOutput(
		UUID mountId,
		SecurityServiceProvider securityServiceProvider,
		BackupMountOutput mountOutput,
		UUID accountId,
		SecureKey backupKey,
		boolean caseSensitive,
		long backupDateInSeconds,
		UUID backupSetId,
		ImmutableList<BackupSetInfo> backupSetInfoList,
		ExtraDataKeyFilter extraDataKeyFilter,
		StringResource strRes
	)
	{
		this.mountId = mountId;
		this.securityServiceProvider = securityServiceProvider;
		this.mountOutput = mountOutput;
		this.accountId = accountId;
		this.backupKey = backupKey;
		this.caseSensitive = caseSensitive;
		this.backupDateInSeconds = backupDateInSeconds;
		this.backupSetId = backupSetId;
		this.backupSetInfoList = backupSetInfoList;
		this.extraDataKeyFilter = extraDataKeyFilter;
		this.strRes = strRes;
	}

	public UUID getMountId()
	{
		return mountId;
	}

	/**
	 * Main index: written to the index output with an empty suffix, with a real chunk-index
	 * channel, and with the optional header customizer applied.
	 */
	public IndexOutput openIndexWriter( TreePath indexPath, Optional<IndexHeaderCustomizer> indexHeaderCustomizerOptional, MessageDigest digest )
		throws IOException
	{
		return createIndexOutput(
			indexPath,
			indexHeaderCustomizerOptional,
			mountOutput.openIndexOutput( "" ),
			mountOutput.openIndexChunkOutput(),
			IndexWriter.builder()::build,
			digest
		);
	}

	/**
	 * Pre-index: no header customizer, an empty channel in place of the chunk index, and a writer
	 * built with the pre-index item id check.
	 */
	public IndexOutput openPreIndexWriter( TreePath indexPath, MessageDigest digest )
		throws IOException
	{
		return createIndexOutput(
			indexPath,
			Optional.empty(),
			mountOutput.openPreIndexOutput(),
			new EmptySeekableByteChannel(), // Chunkindex is not used for pre-index
			IndexWriter.builder().itemIdCheck( IndexWriter.ItemIdCheck.newPreIndexCheck() )::build,
			digest
		);
	}

	/**
	 * Opens the index output with the given suffix and reads it using the same IndexHeader magic
	 * value and backup key that createIndexOutput writes with, through a new security service from
	 * the provider.
	 */
	public IndexSequentialReader getInterimIndexReader( String inputIndexSuffix )
		throws IOException
	{
		return new IndexSequentialReader(
			new SequentialIndexDataInput(
				extraDataKeyFilter,
				new DataPackInputChannel(
					IndexHeader.MAGIC,
					mountOutput.openIndexOutput( inputIndexSuffix ),
					backupKey,
					securityServiceProvider.create()
				),
				strRes
			)
		);
	}

	private IndexOutput createIndexOutput(
		TreePath indexPath,
		Optional<IndexHeaderCustomizer> indexHeaderCustomizerOptional,
		SeekableByteChannel indexOutputChannel,
		SeekableByteChannel chunkIndexOutputChannel,
		Function<IndexDataOutput, IndexOutput> indexOutputFactory,
		MessageDigest digest
	)
		throws IOException
	{
		// Each index output gets its own security service, which is recorded so close() can
		// release it.
		SecurityService encryptionService = securityServiceProvider.create();
		securityServicesList.add( encryptionService );

		// Registered for closing, together with the hashing channel and the index output created
		// below.
		ChunkIndex chunkIndex = new ChunkIndex( chunkIndexOutputChannel );
		closeableList.add( chunkIndex );

		DataPackOutputChannel outputChannel = new DataPackOutputChannel(
			IndexHeader.MAGIC,
			indexOutputChannel,
			new Lz4ChunkCompression(),
			backupKey,
			encryptionService,
			chunkIndex
		);

		// The hashing channel sits above the data-pack channel, so the digest is computed over the
		// index bytes before they are compressed and encrypted.
		HashingSeekableByteChannel hashingOutputChannel = new HashingSeekableByteChannel(
			outputChannel,
			digest
		);
		closeableList.add( hashingOutputChannel );

		StrictIndexOutput indexOutput = new StrictIndexOutput( indexOutputFactory.apply(
			new IndexDataOutputChannel(
				hashingOutputChannel
			)
		) );
		closeableList.add( indexOutput );

		// These are the base extra-data keys declared in every header, with each flag passed to
		// ExtraKeyInfo as written. They are kept in a set, so a customizer key that is equal to
		// one of these adds no duplicate.
		Set<ExtraKeyInfo> keys = Sets.newHashSet(
			new ExtraKeyInfo( "WIN32_FILE_BASIC_INFO", false ),
			new ExtraKeyInfo( "WIN32_REPARSE_POINT", false ),
			new ExtraKeyInfo( "WIN32_REPARSE_ID_MICROSOFT", false ),
			new ExtraKeyInfo( "WIN32_REPARSE_ID_OTHER", false ),
			new ExtraKeyInfo( "WIN32_HARD_LINK_ID", false ),
			new ExtraKeyInfo( "WIN32_SECURITY_DESCRIPTOR", true ),
			new ExtraKeyInfo( "WIN32_EA_DATA", false ),
			new ExtraKeyInfo( "WIN32_OBJECT_ID", false ),
			new ExtraKeyInfo( "UNIX_SECURITY_INFO", false ),
			new ExtraKeyInfo( "LINUX_ATTR_INFO", false ),
			new ExtraKeyInfo( "LINUX_XATTR_INFO", false ),
			new ExtraKeyInfo( "LINUX_SWAPFILE_INFO", false ),
			new ExtraKeyInfo( "UNIX_SYMLINK_INFO", false ),
			new ExtraKeyInfo( "UNIX_DEVICE_INFO", false ),
			new ExtraKeyInfo( "UNIX_FIFO_INFO", false ),
			new ExtraKeyInfo( "UNIX_HARDLINK_INFO", false ),
			new ExtraKeyInfo( "ALTERNATE_DATA_STREAM_MARKER", false ),
			new ExtraKeyInfo( "SYMLINK_MARKER", false )
		);

		ExtraMap extraMap;
		// A customizer adds its own keys to the base set and supplies the header's extra map;
		// without a customizer the map is empty.
		if( indexHeaderCustomizerOptional.isPresent() )
		{
			IndexHeaderCustomizer indexHeaderCustomizer = indexHeaderCustomizerOptional.get();
			keys.addAll( indexHeaderCustomizer.getKeys() );
			extraMap = indexHeaderCustomizer.getData();
		}
		else
		{
			extraMap = ExtraMap.empty();
		}

		// The header records the os.name system property of the JVM running the backup, along with
		// this mount's ids, date and backup-set data.
		IndexHeader indexHeader = new IndexHeader(
			mountId,
			accountId,
			"filename",
			caseSensitive,
			indexPath,
			backupDateInSeconds,
			System.getProperty( "os.name" ),
			ImmutableList.of( "STANDARD" ),
			ImmutableList.copyOf( keys ),
			extraMap,
			backupSetId,
			backupSetInfoList
		);

		// The header is written before the output is returned, so anything the caller writes goes
		// after it.
		indexOutput.writeHeader( indexHeader );

		return indexOutput;
	}

	/**
	 * Only the raw channel is registered for closing. The buffered writer gets a header carrying
	 * the mount id before it is returned.
	 */
	public CacheWriter openCacheWriter( String outputCacheSuffix )
		throws IOException
	{
		SeekableByteChannel channel = mountOutput.openCacheOutput( outputCacheSuffix );
		closeableList.add( channel );

		CacheWriter cache = new CacheWriter(
			new BufferedSeekableByteChannelCacheDataOutput( channel )
		);

		CacheHeader cacheHeader = new CacheHeader( mountId );
		cache.writeHeader( cacheHeader );

		return cache;
	}

	public void deleteEmptyOutput()
		throws IOException
	{
		// Closes everything this class opened before the mount output deletes its empty output.
		close();
		mountOutput.deleteEmptyOutput();
	}

	public void close()
		throws IOException
	{
		LOGGER.debug( "Closing mount point backup output " + mountId );
		try
		{
			Closeables.close( closeableList );
		}
		finally
		{
			// Because this runs in a finally block, the security services are closed even when
			// closing a closeable throws.
			Runnables.runAll( securityServicesList, s -> s::close );
		}
	}

	/**
	 * This is the path of the index with an empty suffix, the same one openIndexWriter writes.
	 */
	public Path getIndexPath()
	{
		return mountOutput.getIndexPath( "" );
	}
}
