/*
 * Wraps three editable working folders (data directory, logs directory and local-copy path) behind
 * one WorkingFolderModel interface and bundles them into a WorkingFoldersModel. Each adapter has
 * its own Acceptor, and the caller's ModelVisitor hands it the UiSettings and LocalCopyUiModel it
 * needs. The visitor runs once per adapter while that adapter is being built, so a single create
 * call invokes it three times. The two directory adapters read and write through a
 * DirectorySetting over UiSettings. The local-copy adapter rebuilds the LocalCopyTransferModel for
 * every change.
 */
package com.jalvelio.ui.folders;

import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.localcopy.LocalCopyTransferModel;
import com.jalvelio.ui.options.models.LocalCopyUiModel;
import com.jalvelio.ui.settings.DataDirectorySetting;
import com.jalvelio.ui.settings.DirectorySetting;
import com.jalvelio.ui.settings.LogsDirectorySetting;
import com.jalvelio.ui.settings.UiSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WorkingFoldersModelFactory {

  /**
   * Callback that supplies models. visit must call acceptModel on the given Acceptor before it
   * returns, because the adapters store whatever arrives at that moment. Nothing is requested
   * later.
   */
  public interface ModelVisitor {

    void visit(Acceptor acceptor);

    /**
     * Both methods default to doing nothing, so each adapter overrides only the model kinds it
     * uses, and extra models the visitor offers are ignored.
     */
    interface Acceptor {
      default void acceptModel(UiSettings uiSettings) {}

      default void acceptModel(LocalCopyUiModel localCopyUiModel) {}
    }
  }

  private final DataDirectorySetting dataDirectorySetting;
  private final LogsDirectorySetting logsDirectorySetting;

  @Autowired
  WorkingFoldersModelFactory(
      DataDirectorySetting dataDirectorySetting, LogsDirectorySetting logsDirectorySetting) {
    this.dataDirectorySetting = dataDirectorySetting;
    this.logsDirectorySetting = logsDirectorySetting;
  }

  /**
   * Builds the adapters in argument order: data, logs, then local copy. The visitor is therefore
   * called for data first.
   */
  public WorkingFoldersModel create(ModelVisitor modelVisitor) {
    return new WorkingFoldersModel(
        createFolderModelWithUiSettingsSource(modelVisitor, dataDirectorySetting),
        createFolderModelWithUiSettingsSource(modelVisitor, logsDirectorySetting),
        createLocalCopyFolderModel(modelVisitor));
  }

  private WorkingFolderModel createLocalCopyFolderModel(ModelVisitor modelVisitor) {
    return new WorkingFolderModel() {
      // Initialised during construction of the anonymous model. init calls the visitor
      // synchronously and returns the acceptor, so the assignments to uiSettings and
      // localCopyUiModel happen before any method can run. This acceptor needs both models:
      // getPath and the setters use localCopyUiModel, and isProfiled uses uiSettings.
      final ModelVisitor.Acceptor modelContainer =
          new ModelVisitor.Acceptor() {

            @Override
            public void acceptModel(UiSettings settings) {
              uiSettings = settings;
            }

            @Override
            public void acceptModel(LocalCopyUiModel model) {
              localCopyUiModel = model;
            }

            public ModelVisitor.Acceptor init(ModelVisitor modelVisitor) {
              modelVisitor.visit(this);
              return this;
            }
          }.init(modelVisitor);

      // These fields are declared after modelContainer and have no initialiser, so the values set
      // during visit survive. Adding "= null" here would reset them after the visitor ran. If the
      // visitor never supplies a model, the field stays null and the methods that use it throw
      // NullPointerException.
      UiSettings uiSettings;
      LocalCopyUiModel localCopyUiModel;

      @Override
      public String getPath() {
        return localCopyUiModel.getLocalModel().getPath();
      }

      @Override
      public void setPath(String s) {
        // The builder is seeded from the current local model with only the path changed. The built
        // result then replaces the model in localCopyUiModel, and the other fields carry over from
        // the seed. setIsNetworkPath and setCredentials follow the same pattern.
        LocalCopyTransferModel.Builder builder =
            new LocalCopyTransferModel.Builder(localCopyUiModel.getLocalModel());
        builder.path(s);
        localCopyUiModel.setLocalModel(builder.build());
      }

      @Override
      public boolean isProfiled() {
        // Profiled status for the local copy is looked up in UiSettings under a fixed key, not in
        // the local model.
        return uiSettings.isProfiled("localcopy.path");
      }

      @Override
      public void setIsNetworkPath(boolean b) {
        LocalCopyTransferModel.Builder builder =
            new LocalCopyTransferModel.Builder(localCopyUiModel.getLocalModel());
        builder.networkPath(b);
        localCopyUiModel.setLocalModel(builder.build());
      }

      @Override
      public void setCredentials(CredentialsModel credentialsModel) {
        LocalCopyTransferModel.Builder builder =
            new LocalCopyTransferModel.Builder(localCopyUiModel.getLocalModel());
        builder.credentials(credentialsModel);
        localCopyUiModel.setLocalModel(builder.build());
      }
    };
  }

  private WorkingFolderModel createFolderModelWithUiSettingsSource(
      ModelVisitor modelVisitor, DirectorySetting directorySetting) {
    return new WorkingFolderModel() {

      // Same capture-on-construction pattern as the local-copy adapter, but it keeps only
      // UiSettings. A LocalCopyUiModel offered by the visitor falls to the no-op default.
      final ModelVisitor.Acceptor modelContainer =
          new ModelVisitor.Acceptor() {

            @Override
            public void acceptModel(UiSettings settings) {
              uiSettings = settings;
            }

            public ModelVisitor.Acceptor init(ModelVisitor modelVisitor) {
              modelVisitor.visit(this);
              return this;
            }
          }.init(modelVisitor);

      UiSettings uiSettings;

      public String getPath() {
        return directorySetting.getValue(uiSettings);
      }

      public void setPath(String path) {
        directorySetting.setValue(uiSettings, path);
      }

      public boolean isProfiled() {
        return directorySetting.isProfiled(uiSettings);
      }

      // Directory settings carry only a path, so both network flag and credentials calls always
      // throw. Callers must only use these on the local-copy adapter.
      public void setIsNetworkPath(boolean b) {
        throw new UnsupportedOperationException(
            "NetworkPath not supported by settings associated with this model");
      }

      public void setCredentials(CredentialsModel model) {
        throw new UnsupportedOperationException(
            "Credentials not supported by settings associated with this model");
      }
    };
  }
}
