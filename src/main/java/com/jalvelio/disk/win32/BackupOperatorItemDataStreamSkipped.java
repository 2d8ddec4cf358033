package com.jalvelio.disk.win32;

import com.jalvelio.scan.ItemDataStream;
import com.jalvelio.scan.ItemMetaStream;
import com.jalvelio.scan.ItemStreamBooleanVisitor;

import java.io.IOException;

/**
 * Safely skips unnecessary data streams.
 */
abstract class BackupOperatorItemDataStreamSkipped implements ItemStreamBooleanVisitor {

	/**
	 * Invoked when a data stream has been skipped
	 */
	abstract void dataStreamSkipped();
	
	/**
	 * Returning true tells the caller the stream was consumed; it is closed here after logging.
	 */
	@Override
	public boolean visit(ItemDataStream f) throws IOException {
		dataStreamSkipped();
		f.close();
		return true;
	}

	/**
	 * Meta streams are left open and handed back to the caller.
	 */
	@Override
	public boolean visit(ItemMetaStream f) {
		return false;
	}
	
}
