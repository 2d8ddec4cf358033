/*
 * Lets the user pick a folder either by typing into a text field or through a directories-only
 * file chooser opened by the adjacent button. Every edit to the field's document is republished as
 * a bound property change named FOLDER_NAME_PROPERY, carrying the previous and current text.
 * Owners can therefore listen with addPropertyChangeListener instead of reaching into the field. A
 * chosen directory is written back into the same field, so it travels through that listener path
 * too. The chooser starts at the typed folder when it exists.
 */
package com.jalvelio.ui.snapshot;

import com.jalvelio.common.StringResource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class FolderBrowsePanel extends JPanel implements ActionListener {

	public static final String FOLDER_NAME_PROPERY = "browsepanel.foldername";
	private final StringResource stringResource;
	private JButton browseButton;
	private File currentDirectory = new File("");
	private JTextField folderField;
	/**
	 * Last text reported in a property change; it becomes the old value of the next event.
	 */
	private String oldVal = "";
	private final Supplier<JFileChooser> fileChooserFactory;

	FolderBrowsePanel(StringResource stringResource, Supplier<JFileChooser> fileChooserFactory) {
		setLayout(new MigLayout("fillx, ins 0"));
		this.stringResource = stringResource;
		this.fileChooserFactory = fileChooserFactory;

		folderField = new JTextField();
		folderField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent e) {
				changed();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				changed();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changed();
			}

			private void changed() {

				// Component.firePropertyChange drops events whose old and new values are equal, so
				// attribute-only changedUpdate calls with unchanged text notify no one.
				firePropertyChange(FOLDER_NAME_PROPERY, oldVal, folderField.getText());
				// Updated only after firing, so listeners receive the previous text as the old
				// value.
				oldVal = folderField.getText();
			}
		});
		folderField.addActionListener(FolderBrowsePanel.this);
		add(folderField, "grow, pushx");

		browseButton = new JButton(stringResource.getString("ui.folder.browse.browse"));
		browseButton.setActionCommand("Browse");
		browseButton.setMnemonic(KeyEvent.VK_B);
		browseButton.addActionListener(this);
		add(browseButton, "");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The text field also reports Enter here, but only the button's events open the chooser.
		if (e.getSource() == browseButton) {
			JFileChooser chooser = setupChooser();

			if (chooser.showOpenDialog(SwingUtilities.getWindowAncestor(this)) == JFileChooser.APPROVE_OPTION) {
				File selectedDir = chooser.getSelectedFile();
				if (selectedDir != null) {
					updateFolderPath(selectedDir.getAbsolutePath());
				}
			}
		}
	}

	String getFolderPath() {
		return folderField.getText() != null ? folderField.getText().trim() : "";
	}

	void setFolderPath(String folderPath) {
		folderField.setText(folderPath);
	}

	private JFileChooser setupChooser() {
		JFileChooser chooser = fileChooserFactory.get();
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		// The starting point follows the typed text: an existing file opens its parent folder and
		// an existing directory opens itself. Anything else falls back to currentDirectory, which
		// this class never reassigns.
		File currentDir = chooser.getFileSystemView().createFileObject(folderField.getText());

		if (currentDir.exists()) {
			if (currentDir.isFile()) {
				chooser.setCurrentDirectory((currentDir.getParentFile()));
			} else {
				chooser.setCurrentDirectory(currentDir);
			}
		} else {
			chooser.setCurrentDirectory(currentDirectory);
		}
		chooser.setMultiSelectionEnabled(false);
		chooser.setApproveButtonText(stringResource.getString("ui.folder.browse.approve"));
		chooser.setDialogTitle(stringResource.getString("ui.folder.browse.title"));
		return chooser;
	}

	/**
	 * Sets the folder text field to the given path.
	 *
	 * @param path The path to use.
	 */
	private void updateFolderPath(String path) {
		folderField.setText(path);
	}

	@Override
	public void setEnabled(boolean enabled) {
		browseButton.setEnabled(enabled);
		folderField.setEnabled(enabled);
	}
}
