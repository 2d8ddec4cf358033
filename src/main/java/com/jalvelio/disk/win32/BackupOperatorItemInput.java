package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.HardLink;
import com.jalvelio.scan.ItemInput;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a file's {@link MetaInput} and {@link ItemInput} entities,
 * all bound to the same input data (rooted in the same file, or hard link to said file), from
 * streams opened in backup semantics.
 *
 * Initialize with {@link BackupOperatorParserToBackupItem}.
 */
class BackupOperatorItemInput extends BackupOperatorInput implements ItemInput {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(BackupOperatorItemInput.class);
	private static final String PATH_JOINER = File.separator;

	private final InstantDataStubFactory instantDataStubFactory;
	private final BackupOperatorParserToBackupItem parser;
	
	
	/**
	 * Takes its read context from the parser, so it can throw before any field is set.
	 */
	BackupOperatorItemInput(StringResource strRes, TreePath path, BackupOperatorParserToBackupItem parser, InstantDataStubFactory instantDataStubFactory) throws IOException {
		super(strRes, path, parser.newReadContext());
		
		this.instantDataStubFactory = instantDataStubFactory;
		this.parser = parser;
	}
	
	@Override
	public Optional<InstantDataStub> getStub() {
		return parser.getStubInfo().map(instantDataStubFactory::create);
	}

	@Override
	public Optional<HardLink> readHardLink() {
		// Read failures are logged and treated as no hard link, so the scan goes on.
		try {
			FileStandardInformation std = parser.readFileStandardInfo();
			// Only entries with more than one link are reported; the file id identifies the shared
			// target.
			if (std.getNumberOfLinks() > 1) {
				FileInternalInformation internalInfo = parser.readFileInternalInfo();
				long index = internalInfo.getFileId();
				return Optional.of(new Win32HardLink(index));
			}
		} catch (IOException e) {
			// Irregular condition, so warn
			LOGGER.warn(strRes.format("could.not.read.hardlink.count.on.0", path.getFullPath(PATH_JOINER)), e);
		}
		
		return Optional.empty();
	}
	

	@Override
	public void close() throws IOException {
		// The parser is closed even if closing the context throws.
		try {
			super.close();
		} finally {
			parser.close();
		}
	}
}
