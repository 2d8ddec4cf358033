/*
 * Builds a Swing editor for filters that have a name and a spec. It shows a list on the left, name
 * and spec fields on the right, and buttons that forward user actions to FiltersUiController.
 * Package-level methods such as setModel, edit, created, updated, delete and setNameError update
 * the list, the fields and the error labels. The root panel is a CardLayout that shows a status
 * card (loading or problem) until setModel supplies filters and switches to the content card. Each
 * show call places the same root panel in a new modal dialog and registers an exit hook that hides
 * and disposes it. Text edits in either field recompute whether Save is enabled and hide stale
 * errors.
 */
package com.jalvelio.ui.filters;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.UiInfoPanel;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.images.UiImages;
import com.google.common.collect.Lists;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Spring creates this view eagerly at context startup rather than on first use, so the
 * constructor's controller.setView call happens when the application starts.
 */
@Lazy(false)
@Component
public class FiltersUiView {
    /**
     * Card names select which of the two children of rootPanel is visible: the editor content or
     * the status panel.
     */
    private static final String CARD_LOADED = "LOADED";
    private static final String CARD_STATUS = "STATUS";
    private final StringResource strRes;
    private final FiltersUiController controller;

    private final CardLayout rootPanelCardLayout;
    private final JPanel rootPanel;
    private final JList<FilterUiModel> filterList;

    private final JButton deleteButton;
    private final JButton saveButton;
    private final JTextField nameTextField;
    private final JLabel nameErrorLabel;
    private final JTextArea specTextArea;
    private final JLabel specErrorLabel;
    private final UiInfoPanel statusPanel;
    private final UiBusyProperty busy;

    /**
     * Actions that exit runs once and then discards; show adds one per dialog it opens.
     */
    private final List<Runnable> exitHooks = Lists.newArrayList();

    /**
     * Builds every component, lays them out, wires the listeners and only then hands itself to the
     * controller, so the controller receives a view whose fields and listeners are all in place.
     */
    @Autowired
    public FiltersUiView(StringResource strRes,
                         UiImages uiImages,
                         UiPreconditions uiPreconditions,
                         FiltersUiController controller) {
        super();
        this.strRes = strRes;
        this.controller = controller;
        final JLabel infoLabel = new JLabel(strRes.getString("ui.filters.edit.info"));
        final JLabel selectFilterLabel = new JLabel(strRes.getString("ui.filters.edit.select"));
        this.filterList = new JList<>(new DefaultListModel<>());
        final JScrollPane filterListScrollPane = new JScrollPane(filterList,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {
            @Override
            public Dimension getPreferredSize() {
                // Pins the preferred width at 200 while keeping the height the list asks for, so
                // long entries do not widen the dialog; with no horizontal scrollbar they are cut
                // off instead.
                return new Dimension(200, super.getPreferredSize().height);
            }
        };
        final JLabel nameLabel = new JLabel(strRes.getString("ui.filters.edit.name"));
        this.nameErrorLabel = new JLabel();
        this.nameErrorLabel.setForeground(Color.orange);
        this.nameErrorLabel.setVisible(false);
        this.nameTextField = new JTextField();
        final JLabel specLabel = new JLabel(strRes.getString("ui.filters.edit.spec"));
        this.specErrorLabel = new JLabel();
        this.specErrorLabel.setForeground(Color.orange);
        this.specErrorLabel.setVisible(false);
        this.specTextArea = new JTextArea();
        final JScrollPane specTextAreaScrollPane = new JScrollPane(specTextArea,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(200, super.getPreferredSize().height);
            }
        };
        final JButton addNewButton = new JButton(strRes.getString("ui.filters.edit.add.new"));
        this.deleteButton = new JButton(strRes.getString("ui.filters.edit.delete"));
        this.saveButton = new JButton(strRes.getString("ui.filters.edit.save"));
        final JButton cancelButton = new JButton(strRes.getString("ui.filters.edit.cancel"));
        final JButton okButton = new JButton(strRes.getString("ui.filters.edit.ok"));
        // Four columns, where the list and the editor fields grow and a 20px gap separates the two
        // pairs. There are eight rows: info, name, name error, spec (growing), spec error,
        // buttons, separator and OK/Cancel, with 20px below the info line and 10px before the
        // separator and before the last row.
        final JPanel contentPanel = new JPanel(
                new MigLayout("ins 10", "[][grow]20[][grow]", "[]20[][][grow][][]10[]10[]"));
        contentPanel.setBackground(Color.white);
        contentPanel.add(infoLabel, "sx 6, wrap");
        // Spanning four rows lets the list and its label sit beside the name, name error, spec and
        // spec error rows.
        contentPanel.add(selectFilterLabel, "sy 4, top");
        contentPanel.add(filterListScrollPane, "sy 4, grow");
        contentPanel.add(nameLabel, "right");
        contentPanel.add(nameTextField, "grow, wrap");
        // skip 2 puts the error label under the text field column; hidemode 0 lays out the label
        // as if it were visible, so showing an error does not shift the rows.
        contentPanel.add(nameErrorLabel, "skip 2, hidemode 0, wrap");
        contentPanel.add(specLabel, "top, right");
        contentPanel.add(specTextAreaScrollPane, "grow, wrap");
        contentPanel.add(specErrorLabel, "skip 2, hidemode 0, wrap");
        // Add New and Delete share the cell under the list through split 2; sg puts every button
        // in one size group, so they all get the same width.
        contentPanel.add(addNewButton, "skip, split 2, sg, right");
        contentPanel.add(deleteButton, "sg");
        contentPanel.add(saveButton, "skip, sg, right, wrap");
        contentPanel.add(new JSeparator(), "growx, sx 4, wrap");
        contentPanel.add(cancelButton, "span 4, sg, right, split");
        contentPanel.add(okButton, "sg");

        this.statusPanel = new UiInfoPanel(strRes, uiImages);
        // The loading status is the first thing the panel shows, until setModel switches to the
        // content card.
        statusPanel.showLoading();
        this.rootPanelCardLayout = new CardLayout();
        this.rootPanel = new JPanel(rootPanelCardLayout);
        rootPanel.setBackground(Color.white);
        rootPanel.add(statusPanel.getUI(), CARD_STATUS);
        rootPanel.add(contentPanel, CARD_LOADED);
        rootPanelCardLayout.show(rootPanel, CARD_STATUS);
        this.busy = new UiBusyProperty(uiPreconditions, rootPanel);

        filterList.addListSelectionListener(this::listSelectionChanged);
        addNewButton.addActionListener(this::onAddNew);
        deleteButton.addActionListener(this::onDelete);
        saveButton.addActionListener(this::onSave);
        cancelButton.addActionListener(this::onCancel);
        okButton.addActionListener(this::onOk);
        nameTextField.getDocument().addDocumentListener(new DocumentChangedListener());
        specTextArea.getDocument().addDocumentListener(new DocumentChangedListener());
        // Escape pressed anywhere inside the panel goes to the same controller.cancel as the
        // Cancel button and the window close box.
        rootPanel.registerKeyboardAction(this::onCancel,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        controller.setView(this);
    }

    /**
     * Runs on every document change in either field, including changes made by clear and edit, so
     * field errors from a previous attempt vanish as soon as the text changes.
     */
    private void onTextChanged() {
        updateSaveButtonState();
        clearErrors();
    }

    private void updateSaveButtonState() {
        // Save needs both fields non-empty; the text is not trimmed, so a name of a single space
        // already counts.
        final boolean enabled = !nameTextField.getText().isEmpty() && !specTextArea.getText().isEmpty();
        saveButton.setEnabled(enabled);
    }

    private void register(Runnable exitHook) {
        exitHooks.add(exitHook);
    }

    /**
     * Hooks run in the order they were registered and are then cleared, so a second exit does not
     * hide or dispose an already closed dialog again.
     */
    void exit() {
        exitHooks.forEach(Runnable::run);
        exitHooks.clear();
    }

    private void listSelectionChanged(ListSelectionEvent event) {
        // getSelectedValue is null when nothing is selected; this listener also fires for
        // selection changes made in code, for example by clear, created or edit.
        controller.select(filterList.getSelectedValue(), false);
    }

    private void onAddNew(ActionEvent event) {
        // Add New goes through the same controller entry point as list selection, with no filter
        // and a true flag.
        controller.select(null, true);
    }

    private void onDelete(ActionEvent event) {
        // Deletion goes ahead only on Yes; No or closing the confirmation box leaves the list
        // untouched.
        final int answer = JOptionPane.showConfirmDialog(rootPanel,
                strRes.getString("ui.filters.delete.confirmation"),
                strRes.getString("ui.confirmation.required"), JOptionPane.YES_NO_OPTION);
        if (answer == JOptionPane.YES_OPTION) {
            controller.delete(filterList.getSelectedValue());
        }
    }

    private void onSave(ActionEvent event) {
        // Passes the selected filter, or null when none is selected, together with the untrimmed
        // text of both fields.
        controller.save(filterList.getSelectedValue(), nameTextField.getText(), specTextArea.getText());
    }

    private void onCancel(ActionEvent event) {
        controller.cancel();
    }

    /**
     * Overload for the window close box, which show wires here because the dialog's default close
     * action is disabled.
     */
    private void onCancel(WindowEvent event) {
        controller.cancel();
    }

    private void onOk(ActionEvent event) {
        controller.ok(filterList.getSelectedValue(), nameTextField.getText(), specTextArea.getText());
    }

    /**
     * Setting the texts to empty fires the document listeners, which disables Save; the selection
     * is cleared first, so the selection listener reports null to the controller.
     */
    public void clear(boolean requestFocus) {
        filterList.getSelectionModel().clearSelection();
        nameTextField.setText("");
        specTextArea.setText("");
        clearErrors();
        if (requestFocus) {
            nameTextField.requestFocus();
        }
    }

    void clearErrors() {
        nameErrorLabel.setText("");
        nameErrorLabel.setVisible(false);
        specErrorLabel.setText("");
        specErrorLabel.setVisible(false);
    }


    /**
     * Resets to the loading card before opening, so a problem or list left from an earlier opening
     * is not shown before setModel runs. Every call creates a new JDialog and moves rootPanel into
     * it as the content pane.
     */
    public void show(EditFiltersRequestEvent event) {
        statusPanel.showLoading();
        rootPanelCardLayout.show(rootPanel, CARD_STATUS);
        final Window owner = UiUtilities.getWindowAncestor(event.getSource());
        final JDialog dialog = new JDialog(owner);
        dialog.setTitle(strRes.getString("ui.filters.edit.title"));
        dialog.setContentPane(rootPanel);
        dialog.pack();
        // The packed size becomes the minimum, so the user cannot shrink the dialog below what the
        // layout needs.
        dialog.setMinimumSize(dialog.getSize());
        // The close box does not hide the dialog by itself; windowClosing routes it to
        // controller.cancel like the other cancel paths.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.setLocationRelativeTo(owner);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onCancel(e);
            }
        });
        // Registered before setVisible because a modal dialog's setVisible(true) blocks until the
        // dialog is hidden; exit is then what closes and releases it.
        register(() -> {
            dialog.setVisible(false);
            dialog.dispose();
        });
        dialog.setModal(true);
        dialog.setVisible(true);
    }

    public java.awt.Component getUI() {
        return rootPanel;
    }

    public void setBusy(boolean busy) {
        this.busy.set(busy);
    }

    /**
     * Installs a new DefaultListModel rather than filling the old one. delete, created and updated
     * cast getModel to that class, so the list model must stay a DefaultListModel. An empty
     * iterable still switches to the content card, with an empty list.
     */
    public void setModel(Iterable<FilterUiModel> filters) {
        final DefaultListModel<FilterUiModel> model = new DefaultListModel<>();
        for (FilterUiModel filter : filters) {
            model.addElement(filter);
        }
        filterList.setModel(model);
        rootPanelCardLayout.show(rootPanel, CARD_LOADED);
    }

    void delete(FilterUiModel filter) {
        @SuppressWarnings("unchecked")
        final DefaultListModel<FilterUiModel> model = (DefaultListModel<FilterUiModel>) filterList.getModel();
        // removeElement drops the first element equal to the argument and does nothing if none
        // matches.
        model.removeElement(filter);
        nameTextField.requestFocus();
    }

    void setDeleteEnabled(boolean enabled) {
        deleteButton.setEnabled(enabled);
    }

    /**
     * Selects the filter and scrolls it into view. This fires the selection listener again when
     * the selection actually changes, and setting the texts refreshes the Save state.
     */
    void edit(FilterUiModel filter, boolean requestFocus) {
        filterList.setSelectedValue(filter, true);
        nameTextField.setText(filter.getName());
        specTextArea.setText(filter.getSpec());
        clearErrors();
        if (requestFocus) {
            nameTextField.requestFocus();
        }
    }

    void setNameError(UiText message) {
        nameErrorLabel.setText(message.toText(strRes));
        nameErrorLabel.setVisible(true);
    }

    void setSpecError(UiText message) {
        specErrorLabel.setText(message.toText(strRes));
        specErrorLabel.setVisible(true);
    }

    /**
     * Clears the field errors and switches back to the status card, so the problem text replaces
     * the whole editor until setModel shows the content again.
     */
    void setProblem(UiText text) {
        clearErrors();
        statusPanel.setProblem(text);
        rootPanelCardLayout.show(rootPanel, CARD_STATUS);
    }

    /**
     * Appends the filter, deselects, scrolls so the new last entry is visible, then empties the
     * fields for the next entry and focuses the name field.
     */
    public void created(FilterUiModel filter) {
        @SuppressWarnings("unchecked")
        final DefaultListModel<FilterUiModel> model = (DefaultListModel<FilterUiModel>) filterList.getModel();
        model.addElement(filter);
        filterList.clearSelection();
        filterList.ensureIndexIsVisible(model.indexOf(filter));
        clear(true);
    }

    void updated(FilterUiModel filter) {
        @SuppressWarnings("unchecked")
        final DefaultListModel<FilterUiModel> model = (DefaultListModel<FilterUiModel>) filterList.getModel();
        // The position is found by equals, so the filter must already be in the list; if it is
        // not, indexOf returns -1 and setElementAt throws ArrayIndexOutOfBoundsException.
        model.setElementAt(filter, model.indexOf(filter));
    }

    /**
     * One instance is attached to each field; all three document event kinds lead to the same
     * onTextChanged.
     */
    private class DocumentChangedListener implements DocumentListener {

        @Override
        public void insertUpdate(DocumentEvent e) {
            onTextChanged();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            onTextChanged();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            onTextChanged();
        }
    }
}
