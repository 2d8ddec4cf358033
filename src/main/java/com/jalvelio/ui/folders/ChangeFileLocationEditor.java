/*
 * Combines the working-folder and network-shareable-location editing contracts into one type.
 */
package com.jalvelio.ui.folders;

public interface ChangeFileLocationEditor extends WorkingFoldersEditor, NetworkShareableLocationEditor {
}
