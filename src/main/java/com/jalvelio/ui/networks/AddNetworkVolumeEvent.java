/*
 * An event posted on the EventBus that carries the tree path of a newly added network volume.
 */
package com.jalvelio.ui.networks;

import com.jalvelio.common.treepath.TreePath;

public class AddNetworkVolumeEvent {

	private final TreePath path;

	AddNetworkVolumeEvent(TreePath path) {
		this.path=path;
	}	
	
	public TreePath getPath() {
		return path;
	}	
}
