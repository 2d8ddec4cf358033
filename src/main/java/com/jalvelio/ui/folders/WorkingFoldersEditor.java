package com.jalvelio.ui.folders;

import com.jalvelio.ui.settings.UiSettings;

import java.awt.Component;

/**
 * Opens editing for the one folder chosen by locationType.
 */
public interface WorkingFoldersEditor
{
    void edit(Component parent, UiSettings uiSettings, WorkingFoldersModel model, WorkingFolderOption locationType /* move data, move logs or move local copy */);
}
