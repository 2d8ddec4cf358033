/*
 * Adds a set of meta streams, supplied by the parser, in front of the ordinary backup streams of a
 * file item. readStream hands these out first and then falls back to the inherited stream switch.
 * The inherited readMeta goes through readStream, so these meta streams are folded into the result
 * along with the backup ones.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ItemMetaStream;
import com.jalvelio.scan.ItemStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.Optional;

/**
 * {@link BackupOperatorItemInput} whose {@link #readStream()} yields the parser's meta streams
 * before the backup streams.
 */
class BackupOperatorItemInputWithMetaStreams extends BackupOperatorItemInput {
	
	/**
	 * Obtained once in the constructor, after the superclass has already created the read context
	 * from the same parser.
	 */
	private final Iterator<ItemMetaStream> metaStreamIterator;
	
	BackupOperatorItemInputWithMetaStreams(StringResource strRes, TreePath path, BackupOperatorParserToBackupItem parser, InstantDataStubFactory instantDataStubFactory) throws IOException {
		super(strRes, path, parser, instantDataStubFactory);
		this.metaStreamIterator = parser.getMetaStreamIterator();
	}
	
	@Override
	public Optional<ItemStream> readStream() throws IOException {
		// Once the iterator is exhausted, every later call goes straight to the backup streams.
		if (metaStreamIterator.hasNext())
			return Optional.of(metaStreamIterator.next());
		
		return super.readStream();
	}

}
