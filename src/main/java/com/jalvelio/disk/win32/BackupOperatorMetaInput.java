/*
 * Exposes only the metadata of an entry read in backup semantics. readStream passes each stream to
 * the supplied visitor. That visitor closes data streams, reports them and returns true, so the
 * loop fetches the next stream. It returns false for meta streams, so only meta streams or an
 * empty result come out. close shuts the context first and then the parser.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ItemMetaStream;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.MetaResult;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Optional;

/**
 * Holds a file or directory entry's {@link MetaInput} entity, bound to the same input 
 * data from streams opened in backup semantics.
 *
 * Initialize with {@link BackupOperatorParserToBackupStreams}
 */
class BackupOperatorMetaInput extends BackupOperatorInput {
	
	private final BackupOperatorParserToBackupStreams parser;
	private final BackupOperatorItemDataStreamSkipped dataStreamSkipped;
	
	BackupOperatorMetaInput(StringResource strRes, TreePath path, BackupOperatorParserToBackupStreams parser, BackupOperatorItemDataStreamSkipped dataStreamSkipped) {
		super(strRes, path, parser.newReadContext());
		
		this.parser = parser;
		this.dataStreamSkipped = dataStreamSkipped;
	}
	
	/**
	 * Overridden to immediately close any data streams.
	 */
	@Override
	public Optional<ItemStream> readStream() throws IOException {
		// Keeps pulling until a meta stream appears or the streams run out, so any number of
		// consecutive data streams are skipped in a single call.
		for(;;) {
			Optional<ItemStream> stream = super.readStream();
			if (!stream.isPresent() || !stream.get().accept(dataStreamSkipped))
				return stream;
		}
	}
	
	@Override
	public MetaResult readMeta() throws IOException {
		ExtraMap emap = ExtraMap.empty();
		int fails = 0;
		
		for(;;) {
			Optional<ItemStream> stream = readStream();
			if (!stream.isPresent())
				break;
			
			try (ItemStream s = stream.get()) {
				// Throws IllegalStateException if a data stream gets this far, which holds as long
				// as readStream's filtering is not bypassed by an override.
				Preconditions.checkState(s.isMeta(), "data stream must be skipped");
				ItemMetaStream m = (ItemMetaStream)s;
				MetaResult r = m.applyTo(emap);
				fails += r.getFailureCount();
				emap = r.getExtraMap();
			}
		}
		
		return new MetaResult(emap, fails);
	}
	
	@Override
	public void close() throws IOException {
		// The finally block makes sure the parser is closed even when closing the read context
		// throws.
		try {
			super.close();
		} finally {
			parser.close();
		}
	}
	
}
