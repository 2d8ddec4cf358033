/*
 * Builds the SIMS backup form, with one checkbox and location row for the shared directory and one
 * for DMS, each with a browse button. Ticking a checkbox enables its row and reports the choice to
 * CapitaViewController, and edits to either location field are pushed there as full text.
 * Controller events flow back into the fields and checkboxes. Save asks the controller to save; on
 * a ValidationException it shows the error and focuses the first empty, enabled location field. A
 * saveSimsConfigurationError event shows the inline error, which a new save or Cancel hides.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.validation.ValidationException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Renders the SIMS options configuration form: checkboxes to include shared and DMS data, plus location inputs with a
 * chooser. It supports save and cancel behaviors, shows inline errors, and relies on CapitaViewController for
 * validation and persistence.
 */
class SimsConfigurationPanel extends AbstractConfigurationPanel implements PropertyChangeListener {

  private final CapitaViewController controller;
  private final StringResource strRes;
  private JTextField dmsLocationTxtField;
  private JTextField simsLocationTxtField;
  private JCheckBox includeSharedDirChkBox;
  private JCheckBox includeDmsChkBox;
  private JLabel errorLabel;

  SimsConfigurationPanel(
          StringResource strRes,
          CapitaViewController controller,
          FileChooserFactory fileChooserFactory) {
    super(fileChooserFactory);
    this.strRes = strRes;
    this.controller = controller;
    build();
  }

  @Override
  void build() {
    // propertyChange uses the fields created below, so the controller must not fire events until
    // build() has returned.
    controller.addPropertyChangeListener(this);
    setLayout(new MigLayout("ins 0, fillx"));
    setBackground(Color.WHITE);
    final JPanel sectionPanel = new JPanel(new MigLayout("ins 0"));
    sectionPanel.setBackground(Color.WHITE);
    final var headingLabel = new JLabel(strRes.getString("capita.backup" + ".configuration"));
    headingLabel.setFont(headingLabel.getFont().deriveFont(Font.BOLD, 16));
    final var sharedDirLabel = new JLabel(strRes.getString("capita.sims" + ".shared.dir"));
    final var dmsLabel = new JLabel(strRes.getString("capita.sims" + ".dms.dir"));
    // Both section labels get the same style, size 16 and bold, derived from their own fonts. Each
    // font's attributes are copied into a HashMap before the two entries are set.
    Font font = sharedDirLabel.getFont();
    Map<TextAttribute, Object> attributes = new HashMap<>(sharedDirLabel.getFont()
            .getAttributes());
    attributes.put(TextAttribute.SIZE, 16);
    attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
    sharedDirLabel.setFont(font.deriveFont(attributes));
    font = dmsLabel.getFont();
    attributes = new HashMap<>(font.getAttributes());
    attributes.put(TextAttribute.SIZE, 16);
    attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
    dmsLabel.setFont(font.deriveFont(attributes));
    // The text is fixed here; only its visibility changes later.
    errorLabel = new JLabel(strRes.getString("capita" + ".save.failed"));
    errorLabel.setForeground(CapitaUI.COLOR_ERROR);
    errorLabel.setVisible(false);
    includeDmsChkBox = new JCheckBox(strRes.getString("capita" + ".sims" + ".backup" + ".dms"));
    includeDmsChkBox.setBackground(Color.WHITE);
    includeSharedDirChkBox = new JCheckBox(strRes.getString("capita" + ".sims" + ".backup" + ".sims"));
    includeSharedDirChkBox.setBackground(Color.WHITE);
    final var simsLocationLbl = new JLabel(strRes.getString("capita.location" + ".label"));
    simsLocationTxtField = new JTextField(50);
    final JButton simsBrowseButton = new JButton(strRes.getString("capita.btn" + ".browse"));
    simsBrowseButton.setMinimumSize(preferredButtonSize);
    simsBrowseButton.addActionListener(e -> chooseDirectory(simsLocationTxtField));
    final var dmsLocationLbl = new JLabel(strRes.getString("capita.location" + ".label"));
    dmsLocationTxtField = new JTextField(50);
    final JButton dmsBrowseButton = new JButton(strRes.getString("capita.btn" + ".browse"));
    dmsBrowseButton.setMinimumSize(preferredButtonSize);
    dmsBrowseButton.addActionListener(e -> chooseDirectory(dmsLocationTxtField));
    // New checkboxes start unselected, so both location rows start disabled until a box is ticked
    // or a controller event selects it.
    simsLocationLbl.setEnabled(includeSharedDirChkBox.isSelected());
    simsLocationTxtField.setEnabled(includeSharedDirChkBox.isSelected());
    simsBrowseButton.setEnabled(includeSharedDirChkBox.isSelected());
    // Keeps the row's label, field and browse button enabled exactly when the box is ticked, and
    // sends that state to the controller.
    includeSharedDirChkBox.addItemListener(e -> {
      final boolean selected = e.getStateChange() == ItemEvent.SELECTED;
      simsLocationLbl.setEnabled(selected);
      simsLocationTxtField.setEnabled(selected);
      simsBrowseButton.setEnabled(selected);
      controller.setSharedPathSelected(selected, false);
    });
    dmsLocationLbl.setEnabled(includeDmsChkBox.isSelected());
    dmsLocationTxtField.setEnabled(includeDmsChkBox.isSelected());
    dmsBrowseButton.setEnabled(includeDmsChkBox.isSelected());
    includeDmsChkBox.addItemListener(e -> {
      final boolean selected = e.getStateChange() == ItemEvent.SELECTED;
      dmsLocationLbl.setEnabled(selected);
      dmsLocationTxtField.setEnabled(selected);
      dmsBrowseButton.setEnabled(selected);
      controller.setDmsPathSelected(selected, false);
    });
    // Wire listeners: view changes -> controller
    addChangeListener(simsLocationTxtField, c -> controller.setSimsSharedPath(simsLocationTxtField.getText(), false));
    addChangeListener(dmsLocationTxtField, c -> controller.setDmsPath(dmsLocationTxtField.getText(), false));
    // These change listeners send the checkbox's current state on any checkbox change, as the item
    // listeners above do.
    addChangeListener(includeSharedDirChkBox, c -> controller.setSharedPathSelected(includeSharedDirChkBox.isSelected(), false));
    addChangeListener(includeDmsChkBox, c -> controller.setDmsPathSelected(includeDmsChkBox.isSelected(), false));
    final JButton saveBtn = new JButton(strRes.getString("capita" + ".btn" + ".save"));
    saveBtn.setMinimumSize(preferredButtonSize);
    // Example: with the shared box ticked and its field holding only spaces, that field is cleared
    // and focused, and the DMS field is not checked. The DMS field is considered only when the
    // shared field is filled or disabled, so at most one field gets focus.
    saveBtn.addActionListener(c -> {
      try {
        controller.saveSimsConfiguration();
      } catch (ValidationException e) {
        handleException(e);
        if (simsLocationTxtField.getText()
                .trim()
                .isEmpty() && simsLocationTxtField.isEnabled()) {
          // Clearing removes the whitespace so the field shows as truly empty.
          simsLocationTxtField.setText("");
          simsLocationTxtField.requestFocus();
        } else if (dmsLocationTxtField.getText()
                .trim()
                .isEmpty() && dmsLocationTxtField.isEnabled()) {
          dmsLocationTxtField.setText("");
          dmsLocationTxtField.requestFocus();
        }
      }
    });
    final JButton cancelBtn = new JButton(strRes.getString("capita" + ".btn" + ".cancel"));
    cancelBtn.setMinimumSize(preferredButtonSize);
    // Hides the inline error first, then leaves the rest of cancel to the controller.
    cancelBtn.addActionListener(c -> {
      errorLabel.setVisible(false);
      controller.cancelSimsConfiguration();
    });
    sectionPanel.add(sharedDirLabel, "span, gaptop 25, wrap");
    sectionPanel.add(includeSharedDirChkBox, "gapleft 15, gaptop 5, span, wrap");
    sectionPanel.add(simsLocationLbl, "gapleft 75, gaptop 5");
    sectionPanel.add(simsLocationTxtField, "pushx, grow");
    sectionPanel.add(simsBrowseButton, "al right, wrap");
    sectionPanel.add(dmsLabel, "gaptop 25, wrap");
    sectionPanel.add(includeDmsChkBox, "gapleft 15, gaptop 5, span, wrap");
    sectionPanel.add(dmsLocationLbl, "gapleft 75, gaptop 5");
    sectionPanel.add(dmsLocationTxtField, "pushx, grow");
    sectionPanel.add(dmsBrowseButton, "al right, wrap");
    // hidemode 3 takes the hidden error label out of the layout, so the rows below close up.
    sectionPanel.add(errorLabel, "span, gaptop 10, al right, hidemode 3, wrap");
    sectionPanel.add(new JSeparator(), "gaptop 25, span, grow, wrap");
    // cell 1 9 pins Cancel to column 1 of row 9, and Save takes the next cell of that row.
    sectionPanel.add(cancelBtn, "gaptop 25, gapright 20, cell 1 9, " + "al right");
    sectionPanel.add(saveBtn, "wrap");
    // Caps the form at 800 pixels wide; the 10000 height is large enough not to limit it.
    sectionPanel.setMaximumSize(new Dimension(800, 10000));
    add(headingLabel, "gaptop 10, gapleft 5, span, wrap");
    add(new JSeparator(), "gapleft 5, gapright 5, span, grow, wrap");
    add(sectionPanel, "gapleft 80, gapright 10, grow, span, wrap");
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    final String propertyName = evt.getPropertyName();
    if ("simsDmsPath".equals(propertyName)) {
      dmsLocationTxtField.setText((String) evt.getNewValue());
    } else if ("simsSharedPath".equals(propertyName)) {
      simsLocationTxtField.setText((String) evt.getNewValue());
    } else if ("simsSharedPathSelected".equals(propertyName)) {
      // setSelected fires the checkbox's item listener when the state changes, so the row's
      // enablement also follows values set by the controller.
      includeSharedDirChkBox.setSelected((boolean) evt.getNewValue());
    } else if ("simsDmsPathSelected".equals(propertyName)) {
      includeDmsChkBox.setSelected((boolean) evt.getNewValue());
    } else if ("saveSimsConfiguration".equals(propertyName)) {
      // The start of a save hides any old error, while the end of a save leaves the label as it
      // is.
      final Boolean saving = (boolean) evt.getNewValue();
      if (saving) {
        errorLabel.setVisible(false);
      }
    } else if ("saveSimsConfigurationError".equals(propertyName)) {
      // The label keeps its fixed save-failed text; only its visibility changes.
      errorLabel.setVisible(true);
    }
  }
}
