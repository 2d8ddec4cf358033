/*
 * Exposes a directory opened in backup semantics as both metadata and a list of child entries.
 * Stream handling comes from BackupOperatorMetaInput, which drops data streams with a warning and
 * folds the remaining meta streams into an ExtraMap. readMeta then adds the directory's basic
 * information. readEntry walks a directory stream that the constructor opens once from the same
 * parser that also supplies the read context.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.ScanEntry;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a directory's {@link MetaInput} and {@link ContainerInput} entities, bound to the same input
 * data (rooted in the same directory) from streams opened in backup semantics.
 *
 * Initialize with {@link BackupOperatorParserToTraverseContainer}
 */
class BackupOperatorContainerInput extends BackupOperatorMetaInput implements ContainerInput {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(BackupOperatorContainerInput.class);

	private final BackupOperatorParserToTraverseContainer parser;
	private final Win32DirectoryStream directoryEntries;
	
	BackupOperatorContainerInput(StringResource strRes, TreePath path, BackupOperatorParserToTraverseContainer parser) {
		super(strRes, path, parser,
			new BackupOperatorItemDataStreamSkipped() {
				@Override
				void dataStreamSkipped() {
					// Logs a warning each time a data stream is found on a directory entry; the
					// visitor then closes that stream and reading moves on.
					LOGGER.warn(strRes.getString("unsupported.data.stream.on.node.entry.skipping"));
				}
			});
		
		this.parser = parser;
		this.directoryEntries = parser.newDirectoryStream();
	}
	
	@Override
	public MetaResult readMeta() throws IOException {
		MetaResult result = super.readMeta();
		// super.readMeta has already drained every backup stream at this point; the basic
		// information comes from a separate parser query, and a failure there throws IOException
		// instead of being added to the failure count.
		ExtraMap map = result.getExtraMap().put("WIN32_FILE_BASIC_INFO", parser.readFileBasicInfo().toExtraData());
		return new MetaResult(map, result.getFailureCount());
	}

	@Override
	public ScanEntry readEntry() throws IOException {
		// A null return tells the caller that no child entries remain; repeated calls after the
		// end keep returning null.
		return directoryEntries.hasNext() ? directoryEntries.next() : null;
	}

}
