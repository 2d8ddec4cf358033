/*
 * Gathers the narrower parser roles used by the backup-semantics inputs into one closeable
 * interface over a single file handle. It adds direct information queries that each may throw
 * IOException, and newReadContext, which the input constructors call to get their stream source.
 */
package com.jalvelio.disk.win32;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

/**
 * Helper interface to parse input opened in backup semantics.
 * 
 * Internal use only.
 */
interface BackupOperatorParser
	extends Closeable, BackupOperatorParserToIdentifyReparseNode, 
	BackupOperatorParserToIdentifyReparseItem, BackupOperatorParserToBackupNodeLink, 
	BackupOperatorParserToIdentifyEntry {

	SafeFileHandle getHandle();
	
	FileBasicInformation readFileBasicInfo() throws IOException;
	
	FileAttributeTagInformation readFileAttributeTagInfo() throws IOException;
	
	FileInternalInformation readFileInternalInfo() throws IOException;
	
	FileStandardInformation readFileStandardInfo() throws IOException;
	
	Iterator<FileStreamInformation> readFileStreamInfo() throws IOException;
	
	/**
	 * The input constructors each call this once, and the resulting context is closed by
	 * BackupOperatorInput.close.
	 */
	BackupReadContext newReadContext();
	
	@Override
	void close() throws IOException;
	
}
