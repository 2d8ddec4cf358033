/*
 * Contract for editing one working folder's location as a network-shareable path, given the parent
 * component, settings, panel model and target option.
 */
package com.jalvelio.ui.folders;

import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.snapshot.NetworkPathPanelView;

import java.awt.Component;

public interface NetworkShareableLocationEditor
{
    void editNetworkShareableLocation(Component parent, UiSettings uiSettings, NetworkPathPanelView.ThatDiscardsAbsentCredentials.Model networkPathPanelModel, WorkingFoldersModel model, WorkingFolderOption locationType /* move data, move logs or move local copy */);
}
