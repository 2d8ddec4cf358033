/*
 * Builds the Swing options page for archiving settings: a master checkbox, a lag-duration spinner
 * counted in days, and two folder lists for inclusions and exclusions, each with its own checkbox
 * and add, edit and remove buttons. load copies the ArchivingUiModel into the widgets, and
 * enableControls recomputes which widgets are enabled from the checkbox states. validateUiModel
 * checks the spinner before deferring to the model, and saveContentsToUiModel writes the widgets
 * back. Adding or editing a folder opens a directory-only chooser, checks asynchronously that the
 * folder exists, and only then lets an ItemCallback change the list model. Both folder panels
 * share one set of handlers, which tell the panels apart by comparing the event source with the
 * fields.
 */
package com.jalvelio.ui.options.pages;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiInfoLabel;
import com.jalvelio.ui.archiving.ArchivingUiService;
import com.jalvelio.ui.components.CustomJSpinner;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.options.AbstractOptionPageFactory;
import com.jalvelio.ui.options.AbstractOptionsPage;
import com.jalvelio.ui.options.OptionPageId;
import com.jalvelio.ui.options.OptionPanelFactory;
import com.jalvelio.ui.options.models.ArchivingUiModel;
import com.jalvelio.ui.validation.ValidationException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXHyperlink;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchivingPage extends AbstractOptionsPage
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ArchivingPage.class);
	/**
	 * Kept alongside the superclass copy because performFolderExistsValidation sends its
	 * folder-existence check through it.
	 */
	private final AsyncRequestService asyncRequestService;
	private final StringResource strRes;
	private final ArchivingUiModel archivingModel;
	private final FileChooserFactory fileChooserFactory;
	private final JCheckBox archivingEnabledCheckBox;
	/**
	 * Holds the spinner bounds; validateUiModel reads its minimum to build the error text.
	 */
	private final SpinnerNumberModel lagDurationModel;
	private final CustomJSpinner<Integer> lagDurationSpinner;
	private final JCheckBox folderInclusionsCheckBox;
	private final JList folderInclusionsList;
	/**
	 * Backing models for the two lists, holding absolute path strings; load fills them from
	 * archivingModel and saveContentsToUiModel copies them back.
	 */
	private final DefaultListModel<String> folderInclusionsModel = new DefaultListModel<>();
	private final JButton folderInclusionsAddButton;
	private final JButton folderInclusionsEditButton;
	private final JButton folderInclusionsRemoveButton;
	private final JCheckBox folderExclusionsCheckBox;
	private final JList folderExclusionsList;
	private final DefaultListModel<String> folderExclusionsModel = new DefaultListModel<>();
	private final JButton folderExclusionsAddButton;
	private final JButton folderExclusionsEditButton;
	private final JButton folderExclusionsRemoveButton;

	private ArchivingPage(AsyncRequestService asyncRequestService, StringResource strRes,
		ArchivingUiModel archivingModel, FileChooserFactory fileChooserFactory)
	{
		super(asyncRequestService);
		this.asyncRequestService = asyncRequestService;
		this.strRes = strRes;
		this.archivingModel = archivingModel;
		this.fileChooserFactory = fileChooserFactory;

		// A single filling column, so each section stretches to the page width.
		setLayout(new MigLayout("fillx, ins 0", "[fill]"));

		SectionPanel sectionPanel = new SectionPanel(strRes, "ui.archiving.section.title", new MigLayout("fillx, ins 0", "", ""));
		JXHyperlink link = new JXHyperlink();
		link.setURI(URI.create(strRes.getString("ui.archiving.url")));
		link.setText(strRes.getString("ui.archiving.faq.title"));
		link.setForeground(Color.DARK_GRAY);
		sectionPanel.addToHeaderPanel(link, BorderLayout.EAST);

		ContainerFlow<SectionPanel> settingsPanel = ContainerFlow.flow(sectionPanel);

		settingsPanel.add(new UiInfoLabel(strRes.format("ui.archiving.note")), "growx, wrap");
		settingsPanel.add(new JLabel(strRes.format("ui.archiving.stub.backed.up.files")), "gaptop 10, wrap");
		// Toggling the master checkbox calls enableControls, which re-enables or disables the
		// spinner and both folder panels together.
		archivingEnabledCheckBox = settingsPanel.add(new JCheckBox(strRes.format("ui.archiving.not.accessed.in.last")), "wrap");
		archivingEnabledCheckBox.addActionListener(e -> enableControls());

		JPanel lagDurationPanel = new JPanel(new MigLayout("ins 0"));
		{
			// Initial value 60, minimum 14, maximum 10000, step 1.
			lagDurationModel = new SpinnerNumberModel(60, 14, 10000, 1);
			lagDurationSpinner = new CustomJSpinner<>(lagDurationModel);
			JSpinner spinner = lagDurationSpinner.getComponent();
			// The spinner starts disabled and stays so until enableControls sees the master
			// checkbox selected.
			spinner.setEnabled(false);
			spinner.setValue(60);
			lagDurationPanel.add(spinner, "gapleft 21");
			lagDurationPanel.add(new JLabel(strRes.format("ui.archiving.days")), "wrap");
		}
		settingsPanel.add(lagDurationPanel, "wrap");

		folderInclusionsCheckBox = new JCheckBox(strRes.format("ui.archiving.located.in.these.folders"));
		folderInclusionsList = new JList<>(folderInclusionsModel);
		folderInclusionsAddButton = new JButton(strRes.format("ui.archiving.add"));
		folderInclusionsEditButton = new JButton(strRes.format("ui.archiving.edit"));
		folderInclusionsRemoveButton = new JButton(strRes.format("ui.archiving.remove"));
		
		// The same helper wires both folder panels, each time with its own checkbox, list and
		// buttons.
		addFolderPanel(settingsPanel, folderInclusionsCheckBox, folderInclusionsList, folderInclusionsAddButton,
			folderInclusionsEditButton, folderInclusionsRemoveButton);

		folderExclusionsCheckBox = new JCheckBox(strRes.format("ui.archiving.not.located.in.these.folders"));
		folderExclusionsList = new JList<>(folderExclusionsModel);
		folderExclusionsAddButton = new JButton(strRes.format("ui.archiving.add"));
		folderExclusionsEditButton = new JButton(strRes.format("ui.archiving.edit"));
		folderExclusionsRemoveButton = new JButton(strRes.format("ui.archiving.remove"));

		addFolderPanel(settingsPanel, folderExclusionsCheckBox, folderExclusionsList, folderExclusionsAddButton,
			folderExclusionsEditButton, folderExclusionsRemoveButton);

		add(settingsPanel.done(), "growx, wrap");
	}

	private void addFolderPanel(ContainerFlow<SectionPanel> settingsPanel, JCheckBox checkBox, JList list, JButton addButton, JButton editButton, JButton removeButton)
	{
		// The panel checkbox starts disabled; enableControls enables it only while archiving is
		// switched on.
		checkBox = settingsPanel.add(checkBox, "gaptop 10, wrap");
		checkBox.setEnabled(false);
		checkBox.addActionListener(e -> enableControls());

		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Enter and double-click on the list both route to editButtonAction, the same handler as
		// the Edit button.
		addListEditActions(list);

		// Every selection change re-evaluates which buttons are usable, so Edit and Remove follow
		// the selection.
		addButtonListSelectionRules(list, checkBox, addButton, editButton, removeButton);

		// Both panels register the same handlers; each handler picks its list model by comparing
		// the event source with the button fields.
		addButton.addActionListener(this::addButtonAction);
		editButton.addActionListener(this::editButtonAction);
		removeButton.addActionListener(this::removeButtonAction);

		JPanel foldersPanel = new JPanel(new MigLayout("fillx, ins 0", "[grow][]", "[top]"));
		{
			foldersPanel.add(new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED)
			{
				@Override
				public Dimension getPreferredSize()
				{
					// Uses the minimum width as the preferred width so long folder paths do not
					// push the layout wider; growx then stretches the pane to the space available.
					return new Dimension(super.getMinimumSize().width, super.getPreferredSize().height);
				}
			}, "gapleft 21, growx");

			JPanel buttonPanel = new JPanel(new MigLayout("ins 0 5 0 10", "[fill]", ""));
			{
				buttonPanel.add(addButton, "wrap");
				buttonPanel.add(editButton, "wrap");
				buttonPanel.add(removeButton);
			}
			foldersPanel.add(buttonPanel, "wrap");
		}
		settingsPanel.add(foldersPanel, "growx, wrap");
	}


	private void addListEditActions(JList list)
	{
		// handle keyboard entry
		final String editActionKey = "edit";
		// Binds Enter in the list's default input map to the edit action key, so it fires while
		// the list has focus.
		list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), editActionKey);
		list.getActionMap().put(editActionKey, new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The event source here is the list itself, which editButtonAction accepts
				// alongside the Edit button.
				editButtonAction(e);
			}
		});
		// handle mouse click
		list.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Only double clicks edit; a single click just changes the selection.
				if (e.getClickCount() == 2)
				{
					Action action = list.getActionMap().get(editActionKey);
					if (action != null)
					{
						// Builds an event whose source is the list so editButtonAction resolves
						// the matching list and model.
						action.actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, ""));
					}
				}
			}
		});
	}

	private void addButtonListSelectionRules(JList list, JCheckBox checkBox, JButton addButton, JButton editButton,
		JButton removeButton)
	{
		list.addListSelectionListener(e ->
		{
			ruleAddButton(checkBox, addButton);
			ruleEditAndRemoveButton(list, checkBox, editButton, removeButton);
		});
	}

	private void ruleAddButton(JCheckBox checkBox, JButton addButton)
	{
		// enable add folder button
		addButton.setEnabled(archivingEnabledCheckBox.isSelected() && checkBox.isSelected());
	}

	private void ruleEditAndRemoveButton(JList list, JCheckBox checkBox, JButton editButton, JButton removeButton)
	{
		// enable edit and remove buttons
		boolean enable = archivingEnabledCheckBox.isSelected() && checkBox.isSelected();
		// With no selected entry, Edit and Remove stay disabled even when both checkboxes are on.
		boolean validSelection = list.getSelectedValuesList().size() > 0;
		editButton.setEnabled(enable && validSelection);
		removeButton.setEnabled(enable && validSelection);
	}

	@Override
	public void load()
	{
		// Only sets values; enabled states are left to enableControls.
		archivingEnabledCheckBox.setSelected(archivingModel.isEnabled());
		lagDurationSpinner.getComponent().setValue(archivingModel.getLagDurationInDays());

		folderInclusionsCheckBox.setSelected(archivingModel.isFolderInclusionsEnabled());
		// Clearing before refilling keeps a repeated load from appending duplicate entries.
		clearFolderModel(folderInclusionsModel);
		archivingModel.getFolderInclusions().forEach(folderInclusionsModel::addElement);

		folderExclusionsCheckBox.setSelected(archivingModel.isFolderExclusionsEnabled());
		clearFolderModel(folderExclusionsModel);
		archivingModel.getFolderExclusions().forEach(folderExclusionsModel::addElement);
	}

	private void clearFolderModel(DefaultListModel<String> listModel)
	{
		if (!listModel.isEmpty()) listModel.clear();
	}

	@Override
	public void enableControls()
	{
		boolean enabled = archivingEnabledCheckBox.isSelected();
		// The master checkbox state drives everything below: the spinner, both panel checkboxes,
		// lists and buttons.
		lagDurationSpinner.getComponent().setEnabled(enabled);

		enableFolderPanel(enabled, folderInclusionsList, folderInclusionsCheckBox, folderInclusionsAddButton,
			folderInclusionsEditButton, folderInclusionsRemoveButton);
		enableFolderPanel(enabled, folderExclusionsList, folderExclusionsCheckBox, folderExclusionsAddButton,
			folderExclusionsEditButton, folderExclusionsRemoveButton);
	}

	private void enableFolderPanel(boolean archivingEnabled, JList list, JCheckBox checkBox, JButton addButton,
		JButton editButton, JButton removeButton)
	{
		// The panel checkbox can be used only while archiving is enabled, whatever its own
		// selected state.
		checkBox.setEnabled(archivingEnabled);

		boolean enableFolderList = archivingEnabled && checkBox.isSelected();
		list.setEnabled(enableFolderList);
		if (!enableFolderList)
		{
			// A disabled list loses its selection, so no hidden entry stays selected for a later
			// edit or remove.
			list.clearSelection();
		}

		ruleAddButton(checkBox, addButton);
		ruleEditAndRemoveButton(list, checkBox, editButton, removeButton);
		// Runs after the button rules. Example: master unchecked, inclusions checkbox checked,
		// inclusions list empty, so the checkbox is unchecked; with one or more entries it stays
		// checked.
		ruleFolderCheckbox(archivingEnabled, list, checkBox);
	}

	private void ruleFolderCheckbox(boolean archivingEnabled, JList list, JCheckBox checkBox)
	{
		// uncheck folderCB if it's checked with an empty list when archivingEnabled goes false
		if (!archivingEnabled && checkBox.isSelected() && list.getModel().getSize() == 0)
		{
			checkBox.setSelected(false);
		}
	}

	@Override
	protected void validateUiModel() throws ValidationException
	{
		// An empty optional means the spinner could not yield a value. Focus moves back to it, and
		// the message quotes the model minimum, 14.
		if (!lagDurationSpinner.commitAndGetOptionalValue().isPresent())
		{
			lagDurationSpinner.getComponent().requestFocus();
			throw new ValidationException(strRes.getString("ui.archiving.invalid.accessed.days"),
				MessageFormat.format(strRes.getString("ui.archiving.accessed.days.must.be.x.or.more"), lagDurationModel.getMinimum()));
		}
		// The model's own checks run only once the spinner value has passed.
		archivingModel.validate();
	}

	@Override
	public void saveContentsToUiModel()
	{
		archivingModel.setEnabled(archivingEnabledCheckBox.isSelected());
		// If no value can be committed, the model keeps its previous lag duration instead of
		// receiving an empty one.
		lagDurationSpinner.commitAndGetOptionalValue().ifPresent(archivingModel::setLagDurationInDays);

		archivingModel.setFolderInclusionsEnabled(folderInclusionsCheckBox.isSelected());
		// toArray gives an Object array, so each element is cast back to String before the model
		// receives the list.
		archivingModel.setFolderInclusions(Arrays.stream(folderInclusionsModel.toArray()).map(String.class::cast).collect(Collectors.toList()));

		archivingModel.setFolderExclusionsEnabled(folderExclusionsCheckBox.isSelected());
		archivingModel.setFolderExclusions(Arrays.stream(folderExclusionsModel.toArray()).map(String.class::cast).collect(Collectors.toList()));
	}

	private void addButtonAction(ActionEvent event)
	{
		// display a file chooser dialog, in directory-only mode
		JFileChooser fileChooser = setupFileChooser(strRes, "ui.archiving.add", fileChooserFactory);

		// The dialog is modal; cancelling or closing it leaves the list unchanged.
		if (fileChooser.showOpenDialog(SwingUtilities.getWindowAncestor(this)) == JFileChooser.APPROVE_OPTION)
		{
			DefaultListModel<String> listModel;
			if (event.getSource() == folderInclusionsAddButton)
			{
				listModel = folderInclusionsModel;
			}
			else if (event.getSource() == folderExclusionsAddButton)
			{
				listModel = folderExclusionsModel;
			}
			else
			{
				throw new IllegalStateException(strRes.format("ui.archiving.error.unexpected.event.source.for.button.command.0", event.getActionCommand()));
			}

			// The list is not touched here; AddItemCallback adds the path only after the existence
			// check reports true.
			performFolderExistsValidation(fileChooser.getSelectedFile(), new AddItemCallback(fileChooser.getSelectedFile(), listModel));
		}
	}


	private void editButtonAction(ActionEvent event)
	{
		JList list;
		DefaultListModel<String> listModel;

		Object eventSource = event.getSource();
		// The source is either the Edit button or, via Enter or double-click, the list itself.
		if (eventSource == folderInclusionsEditButton || eventSource == folderInclusionsList)
		{
			list = folderInclusionsList;
			listModel = folderInclusionsModel;
		}
		else if (eventSource == folderExclusionsEditButton || eventSource == folderExclusionsList)
		{
			list = folderExclusionsList;
			listModel = folderExclusionsModel;
		}
		else
		{
			throw new IllegalStateException(strRes.format("ui.archiving.error.unexpected.event.source.for.button.command.0", event.getActionCommand()));
		}

		// nothing to edit without a selected entry
		if (list.getSelectedValue() == null)
		{
			return;
		}

		// display a file chooser dialog initialised with the current path
		JFileChooser fileChooser = setupFileChooser(strRes, "ui.archiving.edit", fileChooserFactory);
		// Preselects the current entry's path so the chooser opens on it.
		fileChooser.setSelectedFile(fileChooser.getFileSystemView().createFileObject((String) list.getSelectedValue()));

		if (fileChooser.showOpenDialog(SwingUtilities.getWindowAncestor(this)) == JFileChooser.APPROVE_OPTION)
		{
			// As with adding, the entry is replaced only inside EditItemCallback once the folder
			// is confirmed to exist.
			performFolderExistsValidation(fileChooser.getSelectedFile(), new EditItemCallback(fileChooser.getSelectedFile(), list, listModel));
		}
	}

	private void removeButtonAction(ActionEvent event)
	{
		if (event.getSource() == folderInclusionsRemoveButton)
		{
			removeFromListModel(folderInclusionsList, folderInclusionsModel);
		}
		else if (event.getSource() == folderExclusionsRemoveButton)
		{
			removeFromListModel(folderExclusionsList, folderExclusionsModel);
		}
		else
		{
			throw new IllegalStateException(strRes.format("ui.archiving.error.unexpected.event.source.for.button.command.0", event.getActionCommand()));
		}
	}


	private void removeFromListModel(JList list, DefaultListModel listModel)
	{
		// getSelectedIndex returns -1 when nothing is selected, in which case nothing is removed.
		int selectedIndex = list.getSelectedIndex();
		if (selectedIndex != -1)
		{
			listModel.remove(selectedIndex);
		}
	}

	private JFileChooser setupFileChooser(StringResource strRes, String textKey, FileChooserFactory fileChooserFactory)
	{
		// A new chooser is created for each add or edit, so no setting carries over between
		// dialogs.
		JFileChooser fileChooser = fileChooserFactory.createFileChooser();
		String dialogText = strRes.getString(textKey);
		fileChooser.setDialogTitle(dialogText);
		// The same resource key supplies both the dialog title and the approve button text, for
		// example Add or Edit.
		fileChooser.setApproveButtonText(dialogText);
		fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);
		return fileChooser;
	}

	private void performFolderExistsValidation(final File selectedFolder, ItemCallback successHandler)
	{
		// Shows a wait cursor until either the result handler or the failure handler resets it.
		setBusy(true);
		// The check returns false both when the folder is missing and when doesFolderExist throws,
		// so this flag tells the two apart; an AtomicBoolean is used because lambdas can only
		// capture effectively final locals.
		AtomicBoolean validationException = new AtomicBoolean();

		asyncRequestService.doRequestForObject(() ->
		{
			try
			{
				return archivingModel.doesFolderExist(selectedFolder);
			}
			catch (ArchivingUiService.ValidationException ex)
			{
				validationException.set(true);
				LOGGER.error(strRes.getString("ui.archiving.error.could.not.validate.folder"), ex);
				return false;
			}
		}, exists ->
		{
			setBusy(false);
			if (exists)
			{
				successHandler.call();
			}
			else if (!validationException.get())
			{
				showErrorMessage(strRes.getString("ui.archiving.error.folder.does.not.exist"));
			}
			else
			{
				showErrorMessage(strRes.getString("ui.archiving.error.could.not.validate.folder"));
			}
		}, e ->
		{
			setBusy(false);
			LOGGER.error(strRes.getString("ui.archiving.error.could.not.validate.folder"), e);
		});
	}

	private void showErrorMessage(String message)
	{
		JOptionPane.showMessageDialog(this, message, strRes.getString("ui.archiving.error"), JOptionPane.ERROR_MESSAGE);
	}

	private void setBusy(boolean busy)
	{
		setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Deferred list change that performFolderExistsValidation runs only after the folder is
	 * confirmed to exist.
	 */
	private interface ItemCallback
	{
		void call();
	}

	private class AddItemCallback implements ItemCallback
	{
		final File folder;
		final DefaultListModel<String> listModel;

		AddItemCallback(File folder, DefaultListModel<String> listModel)
		{
			this.folder = folder;
			this.listModel = listModel;
		}

		@Override
		public void call()
		{
			String folderPath = folder.getAbsolutePath();

			// Duplicates are found without regard to case: with "C:\Data" already listed, adding
			// "c:\data" shows the already-added error instead of a second entry.
			if (Arrays.stream(listModel.toArray()).map(String.class::cast).noneMatch(p -> p.equalsIgnoreCase(folderPath)))
			{
				listModel.addElement(folderPath);
			}
			else
			{
				showErrorMessage(strRes.getString("ui.archiving.error.folder.already.added"));
			}
		}
	}

	private class EditItemCallback implements ItemCallback
	{
		private final File folder;
		private final JList list;
		private final DefaultListModel<String> listModel;

		EditItemCallback(File folder, JList list, DefaultListModel<String> listModel)
		{
			this.folder = folder;
			this.list = list;
			this.listModel = listModel;
		}

		@Override
		public void call()
		{
			// The selection is read when the callback runs, after the asynchronous check, not when
			// the dialog was opened.
			int selectedIndex = list.getSelectedIndex();
			String folderPath = folder.getAbsolutePath();

			// Re-selecting exactly the current path changes nothing and shows no message.
			if (selectedIndex != -1 && !listModel.getElementAt(selectedIndex).equals(folderPath))
			{
				// Rejects a new path that matches any listed entry, ignoring case, and leaves the
				// selected entry unchanged.
				if (Arrays.stream(listModel.toArray()).map(String.class::cast).noneMatch(path -> path.equalsIgnoreCase(folderPath)))
				{
					listModel.setElementAt(folderPath, selectedIndex);
				}
				else
				{
					showErrorMessage(strRes.getString("ui.archiving.error.folder.already.added"));
				}
			}
		}
	}

	/**
	 * The constructor is private, so pages are created only through this factory; each createPanel
	 * call builds a new page from the same four dependencies.
	 */
	public static synchronized OptionPanelFactory getFactory(AsyncRequestService asyncRequestService, StringResource strRes,
		ArchivingUiModel archivingModel, FileChooserFactory fileChooserFactory)
	{
		// The factory carries the page id and the localized page title.
		return new AbstractOptionPageFactory(OptionPageId.ARCHIVING_PAGE, strRes.getString("ui.archiving.page.title"))
		{
			@Override
			public ArchivingPage createPanel()
			{
				return new ArchivingPage(asyncRequestService, strRes, archivingModel, fileChooserFactory);
			}
		};
	}
}
