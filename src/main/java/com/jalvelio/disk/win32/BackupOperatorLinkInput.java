/*
 * Reads a symbolic link's metadata from backup streams. It reuses BackupOperatorMetaInput's
 * filtering, so any data stream on the link is closed unread, with a warning, and only meta
 * streams reach readMeta.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.LinkInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a symbolic link's {@link MetaInput} and {@link LinkInput} entities.
 */
class BackupOperatorLinkInput extends BackupOperatorMetaInput implements LinkInput {

	private static final Logger LOGGER = LoggerFactory.getLogger(BackupOperatorContainerInput.class);

	BackupOperatorLinkInput(StringResource strRes, TreePath path, BackupOperatorParserToBackupNodeLink parser) {
		super(strRes, path, parser,
				new BackupOperatorItemDataStreamSkipped() {
					@Override
					void dataStreamSkipped() {
						// Called once for each data stream that is skipped on the link entry.
						LOGGER.warn(strRes.getString("unsupported.data.stream.on.link.entry.skipping"));
					}
				});
	}	
}
