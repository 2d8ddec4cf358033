package com.jalvelio.restore;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.scan.Volume;

public interface RestoreRegistryItemTracker {
	/**
	 * Receives the item tracker of the previous level and returns the tracker to use for this
	 * volume and mount path.
	 */
	RestoreItemTracker filter(StorageSystem storageSystem, Volume volume, TreePath mountPath,
			RestoreAtRebootItemTracker previousLevel) ;
}
