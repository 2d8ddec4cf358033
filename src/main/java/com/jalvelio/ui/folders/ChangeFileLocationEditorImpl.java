/*
 * Spring component that opens a modal, resizable dialog for changing the location of one working
 * folder. edit and editNetworkShareableLocation differ only in the location-editor factory they
 * build: a local editor checked by a FileLocationValidator, or a network editor bound to a network
 * path model. Both wrap the folder chosen by the option in an adapter, and editImpl then builds
 * the view and dialog, sizes it and shows it.
 */
package com.jalvelio.ui.folders;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.GenericTaskProgressView;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.snapshot.NetworkPathPanelView;
import com.jalvelio.ui.tasks.TaskLogModelFactory;
import com.google.common.eventbus.EventBus;

import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ChangeFileLocationEditorImpl implements ChangeFileLocationEditor {
    private final StringResource strRes;
    private final UiImages uiImages;
    private final UiStyles uiStyles;
    private final EventBus eventBus;
    private final FileChooserFactory fileChooserFactory;
    private final TaskLogModelFactory taskLogModelFactory;
    private final GenericTaskProgressView.ControllerAttacher<ChangeLocationUiModel> moveLocationsControllerAttacher;
    private final CredentialsUiFactory credentialsUiFactory;

    @Autowired
    ChangeFileLocationEditorImpl(StringResource strRes,
                                 UiImages uiImages,
                                 UiStyles uiStyles,
                                 EventBus eventBus, FileChooserFactory fileChooserFactory,
                                 TaskLogModelFactory taskLogModelFactory,
                                 GenericTaskProgressView.ControllerAttacher<ChangeLocationUiModel> moveLocationsControllerAttacher,
                                 CredentialsUiFactory credentialsUiFactory) {
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.uiStyles = uiStyles;
        this.eventBus = eventBus;
        this.fileChooserFactory = fileChooserFactory;
        this.taskLogModelFactory = taskLogModelFactory;
        this.moveLocationsControllerAttacher = moveLocationsControllerAttacher;
        this.credentialsUiFactory = credentialsUiFactory;
    }

    @Override
    public void edit(java.awt.Component parent, UiSettings settings, WorkingFoldersModel foldersModel, WorkingFolderOption option) {
        // The adapter is created first because the factory's validator captures it.
        final UiModelAdapter modelAdapter = createAdapterModelFrom(foldersModel, option);
        final NewFileLocationEditor.Factory newFileLocationEditorFactory = (ui, changeEnabledState) ->
                new NonNetworkFileLocationEditor(ui, strRes,
                        fileChooserFactory, new FileLocationValidator(modelAdapter), changeEnabledState);
        editImpl(parent, modelAdapter, option, newFileLocationEditorFactory);
    }

    @Override
    public void editNetworkShareableLocation(java.awt.Component parent,
                                             UiSettings settings,
                                             NetworkPathPanelView.ThatDiscardsAbsentCredentials.Model networkPathPanelModel,
                                             WorkingFoldersModel foldersModel,
                                             WorkingFolderOption option) {
        final UiModelAdapter modelAdapter = createAdapterModelFrom(foldersModel, option);
        NewFileLocationEditor.Factory newFileLocationEditorFactory =
                (ui, changeEnabledState) -> new NetworkFileLocationEditor(uiStyles, strRes, uiImages, fileChooserFactory,
                parent.getBackground(), true, credentialsUiFactory, networkPathPanelModel, changeEnabledState);
        editImpl(parent, modelAdapter, option, newFileLocationEditorFactory);
    }

    /**
     * Each adapter method passes straight through to the WorkingFolderModel picked by the option,
     * so path, network flag and credentials changes land on that object.
     */
    private UiModelAdapter createAdapterModelFrom(WorkingFoldersModel foldersModel, WorkingFolderOption option) {
        final WorkingFolderModel folderModel = getWorkingFolderModel(foldersModel, option);
        return new UiModelAdapter() {
            @Override
            public String getPath() {
                return folderModel.getPath();
            }

            @Override
            public void setPath(String path) {
                folderModel.setPath(path);
            }

            @Override
            public void setIsNetworkPath(boolean isNetworkPath) {
                folderModel.setIsNetworkPath(isNetworkPath);
            }

            @Override
            public void setCredentials(CredentialsModel value) {
                folderModel.setCredentials(value);
            }

            @Override
            public boolean isProfiled() {
                return folderModel.isProfiled();
            }

            @Override
            public WorkingFolderOption getOption() {
                return option;
            }
        };
    }

    private WorkingFolderModel getWorkingFolderModel(WorkingFoldersModel model, WorkingFolderOption option) {
        // Only the logs, data and local backup copy options map to a folder; any other option
        // throws IllegalArgumentException before any dialog is built.
        switch (option) {
            case EDIT_LOGS:
                return model.getLogsFolder();
            case EDIT_DATA:
                return model.getDataFolder();
            case EDIT_LOCAL_BACKUP_COPY:
                return model.getLocalCopyFolder();
            default:
                throw new IllegalArgumentException("Unhandled option: " + option);
        }
    }

    public void editImpl(java.awt.Component parent, UiModelAdapter modelAdapter, WorkingFolderOption option,
                         NewFileLocationEditor.Factory newFileLocationEditorFactory) {
        // Nearest JDialog that contains parent, or null if parent is not inside one.
        JDialog parentDialog = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, parent);
        final ChangeFileLocationView view = new ChangeFileLocationView(eventBus,
                modelAdapter,
                moveLocationsControllerAttacher,
                taskLogModelFactory, strRes, option, uiImages, uiStyles, newFileLocationEditorFactory);
        final ChangeFileLocationDialog dialog = new ChangeFileLocationDialog(uiImages, view, parentDialog);
        dialog.setResizable(true);
        // Because the dialog is modal, setVisible(true) below blocks until it closes.
        dialog.setModal(true);
        setSize(dialog);
        dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(parent));
        dialog.setVisible(true);
    }

    /**
     * Example: a preferred width of 500 gives a minimum of 500 and a width of 600, while 1000
     * gives 700 for both. A preferred width of 300 gives a minimum of 400 and a width of 360, and
     * Window enlarges a size below its minimum, so the dialog opens 400 wide. The height is the
     * preferred height in both sizes.
     */
    void setSize(ChangeFileLocationDialog dialog) {
        final int MAX_MIN_WIDTH = 400;
        final int MAX_INITIAL_WIDTH = 700;
        final Dimension preferredSize = dialog.getPreferredSize();
        int minWidth = Math.max(MAX_MIN_WIDTH, Math.min(preferredSize.width, MAX_INITIAL_WIDTH));
        int width = Math.min((int) (preferredSize.width * 1.2), MAX_INITIAL_WIDTH);
        dialog.setMinimumSize(new Dimension(minWidth, preferredSize.height));
        dialog.setSize(new Dimension(width, preferredSize.height));
    }

    /**
     * Joins the view's model and the validator's model, so one anonymous object can serve both.
     */
    private interface UiModelAdapter extends ChangeFileLocationView.UiModel, FileLocationValidator.UiModel {
    }

}
