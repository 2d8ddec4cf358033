/*
 * Pairs a restore controller with its panel: load asks the controller for a model of the given
 * backup and installs it in the panel, and getSelectionModel builds a selection from the loaded
 * container's state editor.
 */
package com.jalvelio.ui.files;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.basic.BasicSelectionModel;

import javax.swing.JComponent;

class FilesUiRestoreSource {

    private final FilesUiRestoreController controller;
    private FilesUiPanel panel;
    private FilesUiContainer container;

    public FilesUiRestoreSource(FilesUiRestoreController controller,
                                FilesUiPanel panel) {
        this.controller = controller;
        this.panel = panel;
    }

    public JComponent getUI() {
        return panel.getUI();
    }

    public void load(BackupInfo backupInfo,
                     BackupInfoExtended backupInfoExtended) {
        FilesUiContainer container = controller.createModel(backupInfo, backupInfoExtended);

        // The panel receives the model before the field is updated, so getSelectionModel sees the
        // new container only after setModel returns.
        panel.setModel(container);
        this.container = container;
    }

    public BasicSelectionModel getSelectionModel() {
        // Before the first load there is no container, so an empty selection is returned instead
        // of failing.
        if (container == null) {
            return BasicSelectionModel.EMPTY;
        }
        return container.getStateModel().getEditor().build();
    }

}
