/*
 * Location editor for a path that may be local or a network share with credentials. It wraps a
 * network path panel view. setup loads the stored model into the view, enables it and listens to
 * four fields. Each edit rebuilds a model from the view contents and reports to the consumer
 * whether that model both differs from the stored one and validates. acceptChanges makes the
 * view's saved model the new stored one, and cancelChanges reloads the stored one into the view.
 */
package com.jalvelio.ui.folders;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.snapshot.NetworkPathPanelModel;
import com.jalvelio.ui.snapshot.NetworkPathPanelView;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.JPanel;

public class NetworkFileLocationEditor implements NewFileLocationEditor
{

    private final NetworkPathPanelView.ThatDiscardsAbsentCredentials networkPathPanelView;
    private final Consumer<Boolean> inputTextValidationStateConsumer;
    /**
     * Non-final because acceptChanges replaces it. It is the baseline that edits are compared
     * against and the source that cancelChanges restores.
     */
    private NetworkPathPanelView.ThatDiscardsAbsentCredentials.Model networkPathPanelModel;

    NetworkFileLocationEditor(UiStyles uiStyles, StringResource strRes, UiImages uiImages, FileChooserFactory fileChooserFactory, Color backgroundColor, boolean networkShareSupported, CredentialsUiFactory credentialsFactory, NetworkPathPanelView.ThatDiscardsAbsentCredentials.Model networkPathPanelModel, Consumer<Boolean> inputTextValidationStateConsumer)
    {

        this.networkPathPanelModel = networkPathPanelModel;
        this.inputTextValidationStateConsumer = inputTextValidationStateConsumer;
        // The view is given a fixed heading resource in plain font and a null status-view factory.
        this.networkPathPanelView = NetworkPathPanelView.thatDiscardsAbsentCredentials(uiStyles, strRes, uiImages, fileChooserFactory, backgroundColor, NetworkPathPanelView.staticUiModelBuilder()
                .withHeadingLabelResourceString("ui.network.file.location.editor.heading").withHeadingLabelFontStyle(Font.PLAIN).create(), NetworkPathPanelView.nullStatusViewFactory(), networkShareSupported, credentialsFactory);
    }

    @Override
    public void setup(ChangeFileLocationView.UiModel folderModel)
    {
        networkPathPanelView.load(folderModel.isProfiled(), networkPathPanelModel);
        networkPathPanelView.enableControls(true);
        // Listeners are attached after load, so the initial population is set up before any change
        // callbacks are registered.
        addChangeListeners();
    }

    private void addChangeListeners()
    {
        networkPathPanelView.addPropertyChangeListener(NetworkPathPanelView.Property.LOCAL_PATH, this::uiContentsChanged);
        networkPathPanelView.addPropertyChangeListener(NetworkPathPanelView.Property.NETWORK_PATH, this::uiContentsChanged);
        networkPathPanelView.addPropertyChangeListener(NetworkPathPanelView.Property.CREDENTIALS_USERNAME, this::uiContentsChanged);
        networkPathPanelView.addPropertyChangeListener(NetworkPathPanelView.Property.CREDENTIALS_PASSWORD, this::uiContentsChanged);
    }

    private void uiContentsChanged(PropertyChangeEvent propertyChangeEvent)
    {
        // Any previous error display is cleared before the new contents are judged.
        networkPathPanelView.resetError();
        NetworkPathPanelModel contentModel = networkPathPanelView.createPathPanelModelFromContents();
        // Because of short-circuiting, validation runs only when the contents differ from the
        // stored model. Unchanged contents always report false, even when valid.
        boolean changesMayBeApplied = hasChanged(contentModel) && uiContentsIsValid(contentModel);
        inputTextValidationStateConsumer.accept(changesMayBeApplied);
    }

    private boolean uiContentsIsValid(NetworkPathPanelModel contentModel)
    {
        return networkPathPanelView.validateOnChange(contentModel);
    }

    private boolean hasChanged(NetworkPathPanelModel contentModel)
    {
        // Change detection depends entirely on the model type's equals.
        return !networkPathPanelModel.equals(contentModel);
    }

    @Override
    public void setEnabled(boolean state)
    {
        networkPathPanelView.enableControls(state);
    }

    @Override
    public Optional<CredentialsModel> getCredentials()
    {
        return getModel().getCredentials();
    }

    private NetworkPathPanelModel getModel()
    {
        NetworkPathPanelModel viewModel = networkPathPanelView.getModel();
        // Falls back to the stored model when the view has no model of its own.
        return viewModel != null ? viewModel : networkPathPanelModel;
    }

    @Override
    public String getLocation()
    {
        return getModel().getPath();
    }

    @Override
    public void cancelChanges(ChangeFileLocationView.UiModel uiModel)
    {
        // Only the profiled flag is read from the given model. The contents come from the stored
        // panel model, not from uiModel's path.
        networkPathPanelView.load(uiModel.isProfiled(), networkPathPanelModel);
    }

    @Override
    public void updateModelWithChanges(ChangeFileLocationView.UiModel uiModel)
    {
        // The path comes from getModel, but the network flag and credentials come from the stored
        // model. Those two reflect edits only after acceptChanges has replaced it. Absent
        // credentials are passed as null.
        uiModel.setPath(getLocation());
        uiModel.setIsNetworkPath(networkPathPanelModel.isNetworkPath());
        uiModel.setCredentials(networkPathPanelModel.getCredentials().orElse(null));
    }

    @Override
    public void addUiComponentsTo(JPanel resultPanel)
    {
        resultPanel.add(networkPathPanelView.getUI(), "span, grow, wrap");

    }

    @Override
    public void acceptChanges()
    {
        // Contents are saved into the view's model first, so the following getModel returns the
        // edited values.
        networkPathPanelView.saveContentsToPanelModel();
        networkPathPanelModel = networkPathPanelView.getModel();
    }

    @Override
    public boolean isNetworkPath()
    {
        return networkPathPanelModel.isNetworkPath();
    }
}
