package com.jalvelio.ui.folders;

import com.jalvelio.dto.credentials.CredentialsModel;

import java.awt.Component;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.JPanel;

/**
 * Contract shared by the plain and network location editors used in the change-location dialog.
 */
interface NewFileLocationEditor
{
    /**
     *  Set up the location editor elements from the data in the provided folder model.
     * @param folderModel the folder model.
     */
    void setup(final ChangeFileLocationView.UiModel folderModel);
    void setEnabled(final boolean state);
    /**
     * By default there are no credentials; only editors that handle credentials override this.
     */
    default Optional<CredentialsModel> getCredentials()
    {
        return Optional.empty();
    }
    String getLocation();

    /**
     * Discard the edits, restoring the editor contents from the stored location.
     *
     * @param model The top-level model.
     */
    void cancelChanges(ChangeFileLocationView.UiModel model);
    /**
     * Update the provided top-level model with the edited location data.
     * @param model The top-level model to be updated.
     */
    void updateModelWithChanges(ChangeFileLocationView.UiModel model);
    void addUiComponentsTo(JPanel resultPanel);

    /**
     * Hook for editors that keep their own stored state, such as the network editor.
     */
    default void acceptChanges()
    {
        // do nothing
    }
    boolean isNetworkPath();

    interface Factory
    {
        /**
         * Supplies a NewFileLocationEditor implementation.
         */
        NewFileLocationEditor create(Component fileLocationBrowseActionParent, Consumer<Boolean> inputTextValidationStateConsumer);
    }
}
