/*
 * Plain text-path editor with a browse button. Every document change runs the validator on the
 * field's text and reports pass or fail to the consumer. setup fills the field from the model and
 * locks both field and browse action for profiled folders. cancelChanges and
 * updateModelWithChanges copy the path between the model and the field.
 */
package com.jalvelio.ui.folders;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.filechooser.FileChooserFactory;

import java.awt.Component;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class NonNetworkFileLocationEditor implements NewFileLocationEditor
{
    private final StringResource stringResource;
    private final WorkingFolderValidator validator;
    private final Consumer<Boolean> inputTextValidationStateConsumer;
    private final JTextField workingFolderTextField;
    private final Action setWorkingFoldersAction;

    NonNetworkFileLocationEditor(Component fileLocationBrowseActionParent, StringResource stringResource, FileChooserFactory fileChooserFactory, WorkingFolderValidator validator, Consumer<Boolean> inputTextValidationStateConsumer)
    {
        this.stringResource = stringResource;
        this.validator = validator;
        this.inputTextValidationStateConsumer = inputTextValidationStateConsumer;
        workingFolderTextField = createWorkingFolderTextField();
        // The browse action receives the same text field the document listener watches.
        setWorkingFoldersAction = new ChangeFileLocationBrowseAction(fileLocationBrowseActionParent, fileChooserFactory,
                stringResource.getString("ui.text.browse"), workingFolderTextField);
    }

    private JTextField createWorkingFolderTextField()
    {
        JTextField workingFolderTextField = new JTextField();
        // Listening on the document rather than on key events means programmatic setText calls
        // from setup and cancelChanges also trigger validation. One setText can fire a removal and
        // then an insertion, so the consumer may get two results, and the last one matches the
        // final text.
        workingFolderTextField.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e) { validateContents();}

            @Override
            public void removeUpdate(DocumentEvent e) { validateContents(); }

            @Override
            public void changedUpdate(DocumentEvent e) { validateContents(); }

            void validateContents()
            {
                inputTextValidationStateConsumer.accept(textIsValid(workingFolderTextField.getText()));
            }

            private boolean textIsValid(String text)
            {
                try
                {
                    validator.validate(text);
                    return true;
                }
                catch (WorkingFolderValidationException e)
                {
                    return false;
                }
            }
        });
        return workingFolderTextField;
    }



    @Override
    public void setup(ChangeFileLocationView.UiModel folderModel)
    {
        workingFolderTextField.setText(folderModel.getPath());
        // Only the profiled case changes enabled state here. For a non-profiled folder, the field
        // and action keep whatever state they already had.
        if(folderModel.isProfiled())
        {
            String profilingTooltip = stringResource.getString("ui.change.location.dialog.tooltip.profiled");
            workingFolderTextField.setEnabled(false);
            workingFolderTextField.setToolTipText(profilingTooltip);
            setWorkingFoldersAction.setEnabled(false);
            setWorkingFoldersAction.putValue(Action.SHORT_DESCRIPTION, profilingTooltip);
        }
    }

    @Override
    public void setEnabled(boolean state)
    {
        // This sets the field and action directly, including after setup has locked them for a
        // profiled folder.
        workingFolderTextField.setEnabled(state);
        setWorkingFoldersAction.setEnabled(state);
    }

    @Override
    public String getLocation()
    {
        return workingFolderTextField.getText();
    }

    @Override
    public void cancelChanges(ChangeFileLocationView.UiModel model)
    {
        workingFolderTextField.setText(model.getPath());
    }

    @Override
    public void updateModelWithChanges(ChangeFileLocationView.UiModel model)
    {
        // The raw text is stored untrimmed, while the validator trims only for its unchanged-path
        // comparison.
        model.setPath(workingFolderTextField.getText());
    }

    @Override
    public void addUiComponentsTo(JPanel uiPanel)
    {
        // Label, growing text field and browse button share one row, and the button ends the row.
        uiPanel.add(new JLabel(stringResource.getString("ui.change.location.dialog.label.new")));
        uiPanel.add(workingFolderTextField, "grow");
        uiPanel.add(new JButton(setWorkingFoldersAction), "wrap");
    }

    @Override
    public boolean isNetworkPath()
    {
        return false;
    }
}
