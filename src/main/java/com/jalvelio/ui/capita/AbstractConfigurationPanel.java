/*
 * Base for configuration panels that lay out their own controls in build and react to property
 * changes as PropertyChangeListeners. It holds a file-chooser factory and a shared button size.
 * Its helpers turn text edits and toggle changes into ChangeListener callbacks, let the user pick
 * a directory into a text field, and show errors in modal dialogs.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.validation.ValidationException;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

abstract class AbstractConfigurationPanel extends JPanel implements PropertyChangeListener {
	protected final FileChooserFactory fileChooserFactory;
	/**
	 * 80 by 25 pixels, kept per instance for subclasses to apply to their buttons.
	 */
	final Dimension preferredButtonSize = new Dimension(80, 25);

	protected AbstractConfigurationPanel(final FileChooserFactory fileChooserFactory) {
		super();
		this.fileChooserFactory = fileChooserFactory;
	}

	abstract void build();

	/**
	 * Insert, remove and attribute changes all go through changedUpdate, so every kind of edit
	 * reaches the listener the same way. The event source is the text component, not the document.
	 * Only the document present now is watched, and a component with a null document gets no
	 * listener at all.
	 */
	protected static void addChangeListener(final JTextComponent component, final ChangeListener changeListener) {
		final DocumentListener documentListener = new DocumentListener() {
			final JTextComponent cmp = component;

			@Override
			public void insertUpdate(final DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
				// invokeLater runs the callback on the event dispatch thread after the document
				// has finished notifying, so the listener can read or change the text without
				// doing it mid-mutation.
				SwingUtilities.invokeLater(() -> changeListener.stateChanged(new ChangeEvent(cmp)));
			}
		};
		final Document document = component.getDocument();
		if (document != null) {
			document.addDocumentListener(documentListener);
		}
	}

	/**
	 * Runs the listener synchronously for every item event, whether it reports a selection or a
	 * deselection.
	 */
	protected static void addChangeListener(final JToggleButton component, final ChangeListener changeListener) {
		component.addItemListener((final ItemEvent e) -> {
			changeListener.stateChanged(new ChangeEvent(component));
		});
	}

	/**
	 * Opens a directories-only chooser and writes the chosen absolute path into the field. If the
	 * user cancels, the field is left unchanged.
	 */
	void chooseDirectory(final JTextField txtField) {
		final JFileChooser fileChooser = fileChooserFactory.createFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		// Canonicalising resolves relative segments such as "..", so the chooser starts at the
		// real directory.
		final String currentDir = fixPath(txtField.getText());
		if (currentDir != null && !currentDir.trim().isEmpty()) {
			final File directory = new File(currentDir);
			if (directory.exists()) {
				// A path with no parent, such as a filesystem root, is not preselected, and the
				// chooser keeps its default start.
				if (directory.getParentFile() != null) {
					fileChooser.setSelectedFile(directory);
				}
			}
		}
		final int selection = fileChooser.showOpenDialog(this);
		if (selection == JFileChooser.APPROVE_OPTION) {
			txtField.setText(fileChooser.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * Falls back to the input string unchanged when canonicalisation throws an IOException.
	 */
	private String fixPath(final String path) {
		try {
			return new File(path).getCanonicalPath();

		} catch (final IOException e) {
			return path;
		}
	}

	void handleException(final ValidationException e) {
		// An exception that does not ask for a dialog is dropped here without any message.
		if (e.showDialogBox()) {
			JOptionPane.showMessageDialog(this, e.getMessage(), e.getTitle(), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * The title is always "Error" and the dialog blocks until it is dismissed.
	 */
	void showMessage(final String message) {
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

}
