/*
 * Detail panel for adding a network volume, registered under the network's add-volume detail key.
 * The master-detail view uses that key to pick this panel, then binds it to the selected network
 * entry. The UI is the shared AddNetworkVolumeUiView.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.UiText;
import com.jalvelio.ui.networks.AddNetworkVolumeUiView;
import com.jalvelio.ui.tt.TreeTableUiDetailKey;
import com.jalvelio.ui.tt.TreeTableUiDetailView;
import com.jalvelio.ui.tt.TreeTableUiTreeEntry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class FilesUiAddNetworkVolumeDetailView implements TreeTableUiDetailView {

    private final AddNetworkVolumeUiView view;

    @Autowired
    public FilesUiAddNetworkVolumeDetailView(AddNetworkVolumeUiView view) {
        this.view = view;
    }

    @Override
    public TreeTableUiDetailKey getKey() {
        return FilesUiNetwork.ADD_NETWORK_VOLUME_DETAIL_KEY;
    }

    @Override
    public UiText getTitle() {
        return UiText.resource("ui.add.network.volume.heading.add");
    }

    @Override
    public java.awt.Component getUI() {
        return view.getUI();
    }

    @Override
    public void setModel(TreeTableUiTreeEntry source) {
        // The cast assumes the key routes only network entries here; any other entry type throws
        // ClassCastException.
        FilesUiNetwork network = (FilesUiNetwork) source;
        view.attach(network.getPath(), network);
        // Cancel is enabled only when the network already has children, so a first volume cannot
        // be cancelled out of.
        view.setCancelEnabled(!network.isLeaf());
    }

}
