/*
 * Builds the Swing panel for choosing where and how files are restored, and moves values between
 * its widgets and a RestoreSetupModel. Button and link clicks are only passed on to a
 * RestoreSetupUICallback, and the UI changes itself only through its package-level setters. After
 * bind stores the model, three visitors walk the model's LocationParameter tree. BindVisitor
 * copies parameter values into widgets, SaveVisitor copies widget state back, and
 * LocationChangedVisitor enables the widgets of the selected location choice and disables the
 * rest. Edits to the path field and changes to the original-location button rerun that enabling
 * pass and then notify the callback.
 */
package com.jalvelio.ui.restore.setup;

import com.jalvelio.common.StringResource;
import com.jalvelio.shared.flags.BetaFeatureFlag;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.settings.RestoreFoldersMode;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

class RestoreSetupUI {

    private final JTextField restorePathTextField;

    private final JButton browseRestoreButton;

    /**
     * Only this button of the destination pair is kept as a field; the two share a group, so its
     * selection alone tells which destination is chosen.
     */
    private final JRadioButton originalTargetRadioButton;

    /**
     * Reads as a clickable link; setShowAdvancedOptions switches its text between the show and
     * hide strings.
     */
    private final JLabel showAdvancedOptionsLinkLabel;

    /**
     * Starts hidden, and mainPanel uses MigLayout hidemode 3, so while hidden it takes no space.
     */
    private final JPanel advancedOptionsPanel;

    private final JCheckBox overwriteCheckBox;

    private final JCheckBox verifyCheckBox;

    private final JButton restoreButton;

    private final JPanel content;

    private final JCheckBox restorePermissionsCb;

    private final JCheckBox restoreEmptyDirectoriesCb;

    private final RestoreSetupUICallback callback;

    private final StringResource strRes;

    /**
     * Holds the folder-mode radio buttons and translates between them and a FoldersModeParameter.
     */
    private final FoldersModeUI foldersModeUI;

    /**
     * Null until bind runs; save, restoreTargetChanged and the LocationChangedVisitor set methods
     * all read it, so bind must come first.
     */
    private RestoreSetupModel model;

    RestoreSetupUI(final RestoreSetupUICallback callback, StringResource strRes,
                   final UiDeveloperMode featureFlags) {
        this.callback = callback;
        this.strRes = strRes;
        restorePermissionsCb = new JCheckBox(strRes.getString("ui.restore.file.and.folder.permissions"));
        restoreEmptyDirectoriesCb = new JCheckBox(strRes.getString("ui.restore.empty.folders"));

        foldersModeUI = new FoldersModeUI(strRes, featureFlags);

        JPanel destinationPanel = new JPanel();
        destinationPanel.setLayout(new MigLayout("fillx", "[fill]"));
        destinationPanel.add(new JLabel(strRes.getString("ui.restore.save.files.in")), "wrap");

        JRadioButton restoreFolderRb = new JRadioButton(strRes.getString("ui.restore.folder.custom.location"));

        restorePathTextField = new JTextField(30);
        // Every kind of document change, including setText from setRestorePath or BindVisitor,
        // reruns restoreTargetChanged and so the enabling pass over the model.
        restorePathTextField.getDocument()
                            .addDocumentListener(new DocumentListener() {

                                @Override
                                public void insertUpdate(DocumentEvent e) {
                                    restoreTargetChanged();
                                }

                                @Override
                                public void removeUpdate(DocumentEvent e) {
                                    restoreTargetChanged();
                                }

                                @Override
                                public void changedUpdate(DocumentEvent e) {
                                    restoreTargetChanged();
                                }

                            });

        browseRestoreButton = new JButton();
        browseRestoreButton.setActionCommand("Browse");
        browseRestoreButton.setAction(new AbstractAction(strRes.getString("ui.restore.browse")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                callback.browseClicked();
            }

        });
        browseRestoreButton.setMnemonic('B');

        originalTargetRadioButton = new JRadioButton(strRes.getString("ui.restore.original.location"));

        // Grouping makes selecting one destination deselect the other; the custom-location button
        // starts selected.
        ButtonGroup bg = new ButtonGroup();
        bg.add(restoreFolderRb);
        bg.add(originalTargetRadioButton);
        restoreFolderRb.setSelected(true);
        bg.setSelected(restoreFolderRb.getModel(), true);

        destinationPanel.add(originalTargetRadioButton, "growx 0, wrap");
        // split 3 puts the custom-location button, path field and browse button on one row, with
        // both buttons kept from growing horizontally.
        destinationPanel.add(restoreFolderRb, "split 3, growx 0");
        destinationPanel.add(restorePathTextField, "");
        destinationPanel.add(browseRestoreButton, "growx 0, wrap");

        // Added after the initial selection so construction does not trigger it before a model
        // exists. A ChangeListener fires on every button model change, including rollover and
        // press, so restoreTargetChanged may run several times per click and must give the same
        // result each time. Choosing the custom button deselects this one, so this single listener
        // covers both choices.
        originalTargetRadioButton.addChangeListener(e -> restoreTargetChanged());

        foldersModeUI.addToPanel(destinationPanel);

        advancedOptionsPanel = new JPanel();
        // hidemode 3 makes the checkboxes hidden by toggleFeatures take no space.
        advancedOptionsPanel.setLayout(new MigLayout("hidemode 3, fillx, ins 10", "[fill]"));
        advancedOptionsPanel.add(new JLabel(strRes.getString("ui.restore.advanced.options")), "wrap");
        advancedOptionsPanel.add(restorePermissionsCb, "wrap");
        advancedOptionsPanel.add(restoreEmptyDirectoriesCb, "wrap");
        overwriteCheckBox = new JCheckBox(strRes.getString("ui.restore.overwrite.files"));
        advancedOptionsPanel.add(overwriteCheckBox, "wrap");
        verifyCheckBox = new JCheckBox(strRes.getString("ui.restore.verify.files"));
        advancedOptionsPanel.add(verifyCheckBox, "wrap");

        advancedOptionsPanel.setVisible(false);

        showAdvancedOptionsLinkLabel = new JLabel(strRes.getString("ui.restore.show.options"));
        showAdvancedOptionsLinkLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        showAdvancedOptionsLinkLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // The click only notifies the callback; the panel shows or hides only when
                // setShowAdvancedOptions is called.
                callback.toggleAdvancedOptions();
            }

        });

        JPanel labelPanel = new JPanel(new MigLayout());

        labelPanel.add(showAdvancedOptionsLinkLabel);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new MigLayout("hidemode 3, fillx", "[fill]"));
        mainPanel.add(destinationPanel, "wrap");
        mainPanel.add(advancedOptionsPanel, "grow, wrap");
        mainPanel.add(Box.createHorizontalBox(), "split");
        mainPanel.add(labelPanel, "growx 0");

        restoreButton = new JButton(strRes.getString("ui.restore"));
        restoreButton.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                callback.restoreClicked();
            }

        });
        // Takes the first character of the localized mnemonic string; an empty string there throws
        // StringIndexOutOfBoundsException.
        restoreButton.setMnemonic(strRes.getString("ui.restore.mnemonic").charAt(0));

        JButton cancelButton = new JButton(strRes.getString("ui.cancel"));
        cancelButton.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                callback.cancelClicked();
            }

        });
        cancelButton.setMnemonic(strRes.getString("ui.cancel.mnemonic").charAt(0));

        // push before the two columns moves the buttons to the right edge.
        JPanel buttons = new JPanel(new MigLayout("ins 10", "push[][]"));
        buttons.add(restoreButton);
        buttons.add(cancelButton);

        content = new JPanel(new MigLayout("fill", "[fill]"));
        content.add(mainPanel, "grow");
        // south docks the button row along the bottom of content.
        content.add(buttons, "south");

        // Registers this object so the Subscribe-annotated handleFeaturesChanged can receive later
        // flag changes; toggleFeatures then applies the flags in force now.
        featureFlags.register(this);
        toggleFeatures(featureFlags);
    }

    /**
     * Guava's EventBus can call a private Subscribe method, so this reapplies checkbox visibility
     * on each flag change.
     */
    @Subscribe
    private void handleFeaturesChanged(UiDeveloperMode.ChangeEvent event) {
        toggleFeatures(event.getFeatureFlags());
    }

    /**
     * Only visibility changes: a hidden checkbox is still bound and saved with its last value. The
     * folder-mode NONE button is placed once in FoldersModeUI and is not updated here.
     */
    private void toggleFeatures(UiDeveloperMode featureFlags) {
        restoreEmptyDirectoriesCb.setVisible(
                featureFlags.isFeatureEnabled(BetaFeatureFlag.RESTORE_EMPTY_DIRECTORIES));
        verifyCheckBox.setVisible(featureFlags.isFeatureEnabled(BetaFeatureFlag.RESTORE_VERIFY));
    }

    public JPanel getContent() {
        return content;
    }

    String getRestorePath() {
        return restorePathTextField.getText();
    }

    void setRestorePath(String text) {
        restorePathTextField.setText(text);
    }

    /**
     * True means the original location; false means the custom path in the text field.
     */
    boolean isOriginalTargetSelected() {
        return originalTargetRadioButton.isSelected();
    }

    /**
     * Calls visit(LocationParameter) directly on a fresh enabling visitor. That selects the
     * model's location choice from the radio button and enables or disables widgets to match, then
     * the callback is told. model is used without a check, so this needs a prior bind.
     */
    private void restoreTargetChanged() {
        LocationChangedVisitor visitor = new LocationChangedVisitor();
        visitor.visit(model.getLocationParameter());
        callback.restoreTargetChanged();
    }

    /**
     * Visibility of the advanced panel is the only record of whether options are shown.
     */
    boolean isShowAdvancedOptions() {
        return advancedOptionsPanel.isVisible();
    }

    void setShowAdvancedOptions(boolean show) {
        advancedOptionsPanel.setVisible(show);
        if (show) {
            showAdvancedOptionsLinkLabel.setText(strRes.getString("ui.restore.hide.options"));
        } else {
            showAdvancedOptionsLinkLabel.setText(strRes.getString("ui.restore.show.options"));
        }
    }

    void setRestoreButtonEnabled(boolean enabled) {
        restoreButton.setEnabled(enabled);
    }

    public void close() {

    }

    /**
     * The field is assigned before visiting because setting the path text during binding fires the
     * document listener, which reads model. The location parameter then dispatches a BindVisitor
     * that copies values into the widgets.
     */
    void bind(RestoreSetupModel model) {
        this.model = model;
        LocationParameter parameter = model.getLocationParameter();
        parameter.visit(new BindVisitor());
    }

    /**
     * Throws IllegalStateException if bind has not run; otherwise writes widget state into the
     * bound model through a SaveVisitor.
     */
    public void save() {
        Preconditions.checkState(model != null, "model required");
        LocationParameter parameter = model.getLocationParameter();
        parameter.visit(new SaveVisitor());
    }

    /**
     * Folder-mode radio buttons kept in a bidirectional map, so bind can find a button by mode and
     * save can find a mode by button.
     */
    private static class FoldersModeUI {

        /**
         * insets 0 22 0 0 indents the folder options from the left.
         */
        private final JPanel restoreFoldersSettingsPanel = new JPanel(new MigLayout("insets 0 22 0 0"));

        private final ButtonGroup folderrbGroup;

        private final JRadioButton minimalFolderRB = new JRadioButton();

        private final JRadioButton fullFolderRB = new JRadioButton();

        private final JRadioButton noPathRB = new JRadioButton();

        private final JLabel restoreModeFolderLabel;

        private final BiMap<RestoreFoldersMode, JRadioButton> modeMap;

        FoldersModeUI(StringResource strRes, UiDeveloperMode featureFlags) {
            // ImmutableBiMap rejects a duplicate mode or button at build time, which keeps lookups
            // one-to-one in both directions.
            ImmutableBiMap.Builder<RestoreFoldersMode, JRadioButton> builder = ImmutableBiMap.builder();
            builder.put(RestoreFoldersMode.MINIMAL, minimalFolderRB);
            builder.put(RestoreFoldersMode.FULL, fullFolderRB);
            builder.put(RestoreFoldersMode.NONE, noPathRB);
            modeMap = builder.build();

            folderrbGroup = new ButtonGroup();

            restoreModeFolderLabel = new JLabel(strRes.getString("ui.restore.folder.restore.into"));

            restoreFoldersSettingsPanel.add(restoreModeFolderLabel, "cell 0 0");
            restoreFoldersSettingsPanel.add(minimalFolderRB, "cell 1 0");
            restoreFoldersSettingsPanel.add(fullFolderRB, "cell 1 1");
            // The flag is read once, here. The NONE button stays in the map and the group even
            // when it is not placed, so bind can still select it.
            if (featureFlags.isFeatureEnabled(BetaFeatureFlag.RESTORE_FOLDERS_MODE)) {
                restoreFoldersSettingsPanel.add(noPathRB, "cell 1 2");
            }

            // Each button's label is its mode's text resolved against the string resource.
            modeMap.forEach((restoreFolderMode, radioButton) -> radioButton
                    .setText(restoreFolderMode.getText()
                                              .toText(strRes)));

            // Sharing one group allows at most one selected button; none is selected until bind
            // picks one.
            modeMap.values()
                   .forEach(folderrbGroup::add);
        }

        void addToPanel(JPanel panel) {
            panel.add(restoreFoldersSettingsPanel);
        }

        /**
         * Turns the whole folder-mode block, label included, on or off as one unit for
         * LocationChangedVisitor.
         */
        void setEnabled(boolean enabled) {
            fullFolderRB.setEnabled(enabled);
            minimalFolderRB.setEnabled(enabled);
            noPathRB.setEnabled(enabled);
            restoreModeFolderLabel.setEnabled(enabled);
        }

        /**
         * The parameter's value must be one of the three mapped modes; any other value, null
         * included, makes get return null and getModel throw NullPointerException.
         */
        @SuppressFBWarnings("NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
        void bind(FoldersModeParameter parameter) {
            folderrbGroup.setSelected(modeMap.get(parameter.getValue())
                                             .getModel(), true);
        }

        /**
         * Saves the mode of the selected button. If none is selected, for example before any bind,
         * fullFolderRB is used and the inverse lookup yields FULL.
         */
        void save(FoldersModeParameter parameter) {
            JRadioButton button = modeMap.values()
                                         .stream()
                                         .filter(AbstractButton::isSelected)
                                         .findFirst()
                                         .orElse(fullFolderRB);
            parameter.setValue(modeMap.inverse()
                                      .get(button));
        }
    }

    /**
     * Copies each parameter's value into its widget and leaves the backup date, type, path and
     * alternate-server parameters alone. Location nodes pass their children to visitAll.
     */
    private class BindVisitor implements RestoreParameterVisitor {

        @Override
        public void visit(OverwriteParameter overwriteParameter) {
            overwriteCheckBox.setSelected(overwriteParameter.isEnabled());
        }

        @Override
        public void visit(RestoreExtraParameter restoreExtraParameter) {
            restorePermissionsCb.setSelected(restoreExtraParameter.isEnabled());
        }

        @Override
        public void visit(RestoreEmptyDirectoriesParameter restoreEmptyDirectoriesParameter) {
            restoreEmptyDirectoriesCb.setSelected(restoreEmptyDirectoriesParameter.isEnabled());
        }

        @Override
        public void visit(FoldersModeParameter foldersModeParameter) {
            foldersModeUI.bind(foldersModeParameter);
        }

        @Override
        public void visit(VerifyFilesParameter verifyFilesParameter) {
            verifyCheckBox.setSelected(verifyFilesParameter.isEnabled());
        }

        @Override
        public void visit(RestorePathParameter restorePathParameter) {
            restorePathTextField.setText(restorePathParameter.getValue());
        }


        @Override
        public void visit(BackupDateParameter backupDateParameter) {

        }

        @Override
        public void visit(BackupTypeParameter backupTypeParameter) {

        }

        @Override
        public void visit(BackupPathParameter backupPathParameter) {

        }

        @Override
        public void visit(AlternateServerParameter alternateServerParameter) {

        }

        @Override
        public void visit(OriginalLocationParameter originalLocationParameter) {
            visitAll(originalLocationParameter.getAllParameters());
        }

        @Override
        public void visit(AlternateLocationParameter alternateLocationParameter) {
            visitAll(alternateLocationParameter.getAllParameters());
        }

        /**
         * Binds the children of every location choice, not only the selected one, then marks the
         * original-location button when that choice is selected.
         */
        @Override
        public void visit(LocationParameter parameter) {
            visitAll(parameter.getChoices());
            if (parameter.isOriginalLocationSelected()) {
                originalTargetRadioButton.setSelected(true);
            } else {
                originalTargetRadioButton.setSelected(false);
            }
        }

    }

    /**
     * Writes widget state back into each parameter and skips the same four parameter types as
     * BindVisitor.
     */
    private class SaveVisitor implements RestoreParameterVisitor {

        @Override
        public void visit(OverwriteParameter overwriteParameter) {
            overwriteParameter.setEnabled(overwriteCheckBox.isSelected());
        }

        @Override
        public void visit(RestoreExtraParameter restoreExtraParameter) {
            restoreExtraParameter.setEnabled(restorePermissionsCb.isSelected());
        }

        @Override
        public void visit(RestoreEmptyDirectoriesParameter restoreEmptyDirectoriesParameter) {
            restoreEmptyDirectoriesParameter.setEnabled(restoreEmptyDirectoriesCb.isSelected());
        }

        @Override
        public void visit(FoldersModeParameter foldersModeParameter) {
            foldersModeUI.save(foldersModeParameter);
        }

        @Override
        public void visit(VerifyFilesParameter verifyFilesParameter) {
            verifyFilesParameter.setEnabled(verifyCheckBox.isSelected());
        }

        @Override
        public void visit(RestorePathParameter restorePathParameter) {
            restorePathParameter.setValue(restorePathTextField.getText());
        }

        @Override
        public void visit(BackupDateParameter backupDateParameter) {

        }

        @Override
        public void visit(BackupTypeParameter backupTypeParameter) {

        }

        @Override
        public void visit(BackupPathParameter backupPathParameter) {

        }

        @Override
        public void visit(AlternateServerParameter alternateServerParameter) {

        }

        @Override
        public void visit(OriginalLocationParameter originalLocationParameter) {
            visitAll(originalLocationParameter.getAllParameters());
        }

        @Override
        public void visit(AlternateLocationParameter alternateLocationParameter) {
            visitAll(alternateLocationParameter.getAllParameters());
        }

        /**
         * Saves every choice's children from the shared widgets, then records the chosen location
         * from the original-location button.
         */
        @Override
        public void visit(LocationParameter parameter) {
            visitAll(parameter.getChoices());
            if (originalTargetRadioButton.isSelected()) {
                parameter.setSelected(parameter.getOriginalLocationParameter());
            } else {
                parameter.setSelected(parameter.getAlternateLocationParameter());
            }
        }

    }

    /**
     * The no-argument constructor builds an enabling visitor; the private one builds the disabling
     * visitor used inside visit(LocationParameter).
     */
    private class LocationChangedVisitor implements RestoreParameterVisitor {

        /**
         * Passed to setEnabled on each widget this visitor reaches.
         */
        private final boolean selected;

        LocationChangedVisitor() {
            this.selected = true;
        }

        private LocationChangedVisitor(boolean selected) {
            this.selected = selected;
        }

        @Override
        public void visit(OverwriteParameter overwriteParameter) {
            overwriteCheckBox.setEnabled(selected);
        }

        @Override
        public void visit(RestoreExtraParameter restoreExtraParameter) {
            restorePermissionsCb.setEnabled(selected);
        }

        @Override
        public void visit(RestoreEmptyDirectoriesParameter restoreEmptyDirectoriesParameter) {
            restoreEmptyDirectoriesCb.setEnabled(selected);
        }

        @Override
        public void visit(FoldersModeParameter foldersModeParameter) {
            foldersModeUI.setEnabled(selected);
        }

        @Override
        public void visit(VerifyFilesParameter verifyFilesParameter) {
            verifyCheckBox.setEnabled(selected);
        }

        /**
         * The path field and browse button are turned on or off together.
         */
        @Override
        public void visit(RestorePathParameter restorePathParameter) {
            restorePathTextField.setEnabled(selected);
            browseRestoreButton.setEnabled(selected);
        }

        @Override
        public void visit(BackupDateParameter backupDateParameter) {

        }

        @Override
        public void visit(BackupTypeParameter backupTypeParameter) {

        }

        @Override
        public void visit(BackupPathParameter backupPathParameter) {

        }

        @Override
        public void visit(AlternateServerParameter alternateServerParameter) {

        }

        @Override
        public void visit(OriginalLocationParameter originalLocationParameter) {
            visitAll(originalLocationParameter.getAllParameters());
        }

        @Override
        public void visit(AlternateLocationParameter alternateLocationParameter) {
            visitAll(alternateLocationParameter.getAllParameters());
        }

        /**
         * Order matters. The selected choice is updated first, so the selected set below matches
         * the radio button. Everything outside that choice is then disabled, and last the selected
         * choice is visited by this enabling visitor. Example: with the original button on, the
         * alternate choice and those of its parameters not also under the original choice are
         * disabled, and the original choice's parameters are enabled. A parameter shared by both
         * choices is in the selected set, so it is never disabled.
         */
        @Override
        public void visit(LocationParameter locationParameter) {
            if (isOriginalTargetSelected()) {
                locationParameter.setSelected(locationParameter.getOriginalLocationParameter());
            } else {
                locationParameter.setSelected(locationParameter.getAlternateLocationParameter());
            }
            LocationChangedVisitor disableVisitor = new LocationChangedVisitor(false);
            disableVisitor.visitAll(getNonSelectedRestoreParameterSet());

            locationParameter.getSelected()
                             .visit(this);
        }

        /**
         * Guava view of all parameters minus those of the selected choice, built from sets
         * computed on each call.
         */
        private Sets.SetView<RestoreParameter> getNonSelectedRestoreParameterSet() {
            return Sets.difference(getAllRestoreParameterSet(), getSelectedRestoreParameterSet());
        }

        /**
         * Hash set of each location choice and its parameters, so a parameter reached through two
         * choices appears once.
         */
        private Set<RestoreParameter> getAllRestoreParameterSet() {
            Set<RestoreParameter> allParameters = Sets.newHashSet();
            for (LocationChoiceParameter parameter : model.getLocationParameter()
                                                          .getChoices()) {
                allParameters.add(parameter);
                allParameters.addAll(parameter.getAllParameters());
            }

            return allParameters;
        }

        /**
         * Reads the selection just set in visit(LocationParameter), so it must run after that
         * update.
         */
        private Set<RestoreParameter> getSelectedRestoreParameterSet() {
            LocationChoiceParameter selected = model.getLocationParameter()
                                                    .getSelected();
            Set<RestoreParameter> selectedParameters = Sets.newHashSet();
            selectedParameters.add(selected);
            selectedParameters.addAll(selected.getAllParameters());
            return selectedParameters;
        }

    }

}
