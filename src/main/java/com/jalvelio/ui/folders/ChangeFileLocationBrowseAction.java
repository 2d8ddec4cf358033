/*
 * Swing action that opens a file chooser limited to directories, starting from the path currently
 * in a text field. When the user approves, it writes the chosen folder's absolute path back into
 * that field.
 */
package com.jalvelio.ui.folders;

import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.filechooser.FileChooserUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

class ChangeFileLocationBrowseAction extends AbstractAction {
    private final Component fileChooserParent;
    private final FileChooserFactory fileChooserFactory;
    private final JTextField targetFolderField;

    ChangeFileLocationBrowseAction(Component fileChooserParent, FileChooserFactory fileChooserFactory,
            String actionName, JTextField targetFolderField) {
        super(actionName);
        this.fileChooserParent = fileChooserParent;
        this.fileChooserFactory = fileChooserFactory;
        this.targetFolderField = targetFolderField;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        chooseFolder();
    }

    private void chooseFolder() {
        JFileChooser chooser = fileChooserFactory.createFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Hands the field's current text to the chooser as its starting selection, so browsing
        // begins near the location already entered.
        FileChooserUtils.selectFile(chooser, targetFolderField.getText());
        int choice = chooser.showOpenDialog(fileChooserParent);
        // Cancel, or a chooser error, returns something other than APPROVE_OPTION and leaves the
        // field as it was.
        if (choice == JFileChooser.APPROVE_OPTION) {
            targetFolderField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }
}
