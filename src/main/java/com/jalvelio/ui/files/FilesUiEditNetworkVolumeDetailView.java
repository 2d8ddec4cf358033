/*
 * Detail view that shows the edit-network-volume form for a network tree node. It registers under
 * FilesUiNetwork's edit key and hands its component over from EditNetworkVolumeUiView.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.UiText;
import com.jalvelio.ui.networks.EditNetworkVolumeUiView;
import com.jalvelio.ui.networks.NetworkVolumeUiModel;
import com.jalvelio.ui.tt.TreeTableUiDetailKey;
import com.jalvelio.ui.tt.TreeTableUiDetailView;
import com.jalvelio.ui.tt.TreeTableUiTreeEntry;
import com.google.common.base.Preconditions;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FilesUiEditNetworkVolumeDetailView implements TreeTableUiDetailView {
	private final EditNetworkVolumeUiView view;
	
	@Autowired
	public FilesUiEditNetworkVolumeDetailView(final EditNetworkVolumeUiView view) {
		this.view = view;
	}
	
	@Override
	public TreeTableUiDetailKey getKey() {
		return FilesUiNetwork.EDIT_NETWORK_VOLUME_DETAIL_KEY;
	}
	
	@Override
	public UiText getTitle() {
		return UiText.resource("ui.add.network.volume.heading.edit");
	}
	
	@Override
	public java.awt.Component getUI() {
		return view.getUI();
	}
	
	@Override
	public void setModel(TreeTableUiTreeEntry source) {
		// Any entry other than a FilesUiNode fails this cast, and a node whose type is not NETWORK
		// fails the state check with IllegalStateException.
		FilesUiNode node = (FilesUiNode) source;
		
		Preconditions.checkState(node.getType() == FilesUiNode.Type.NETWORK, "Only network nodes allowed");
		
		// The form is seeded only with the path's name; the remaining fields start as false or
		// empty.
		NetworkVolumeUiModel model = new NetworkVolumeUiModel(
				node.getPath().getName(),
				false,
				Optional.empty(),
				Optional.empty());
		
		// The view is attached to the node's path and to the node itself before it receives the
		// model.
		view.attach(node.getPath(), node);
		view.setModel(model);
	}
}
