/*
 * Fetches the SQL backup model over REST and builds the root and server tree from it, owning the
 * single SqlUiSelectionStateModel that all nodes share. The include-all strategy checks the
 * full-system backup feature and the default-include setting each time it is consulted. Selection
 * edits go to a selection service bound to "sql/selection", and forget goes to a mutation service
 * bound to "sql/model", each addressed by the node's path as a string array. The last built root
 * is kept so resetStateModel can drop its cached rules. The service also provides the offline
 * retention mode property, backed by a UI setting.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.model.FullSystemBackupModel;
import com.jalvelio.ui.model.IncludeAllDefaultStrategy;
import com.jalvelio.ui.rest.UiMutationService;
import com.jalvelio.ui.rest.UiSelectionService;
import com.jalvelio.ui.settings.UiDefaultIncludeSqlSetting;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.settings.UiVssEnabledSetting;
import com.jalvelio.ui.vss.VssUiOfflineMode;
import com.jalvelio.ui.vss.VssUiOfflineModeProperty;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SqlUiServerBackupService {
    private final UiPreconditions uiPreconditions;
    private final TreePathFactory treePathFactory;
    private final RestService restService;
    private final SqlUiModelIO sqlUiModelIO;
    private final SqlUiImages sqlUiImages;
    private final FullSystemBackupModel fullSystemBackupModel;
    private final UiSettings settings;
    private final UiVssEnabledSetting uiVssEnabledSetting;
    private final SqlUiSelectionStateModel stateModel;
    private final UiMutationService mutationService;
    private final UiSelectionService selectionService;
    private final VssUiOfflineModeProperty.Impl offlineModeProperty;
    private final UiDefaultIncludeSqlSetting uiDefaultIncludeSqlSetting;
    /**
     * Last root built by getSqlUiRoot; null until the first load.
     */
    private SqlUiRoot model;

    @Autowired
    SqlUiServerBackupService(UiPreconditions uiPreconditions, TreePathFactory treePathFactory, RestService restService, SqlUiModelIO sqlUiModelIO, SqlUiImages sqlUiImages, FullSystemBackupModel fullSystemBackupModel, UiMutationService.Factory mutationServiceFactory, UiSelectionService.Factory selectionServiceFactory, UiSettings settings, UiVssEnabledSetting uiVssEnabledSetting, SqlUiOfflineRetentionModeSetting offlineRetentionModeSetting, UiDefaultIncludeSqlSetting uiDefaultIncludeSqlSetting) {
        this.uiPreconditions = uiPreconditions;
        this.treePathFactory = treePathFactory;
        this.restService = restService;
        this.sqlUiModelIO = sqlUiModelIO;
        this.sqlUiImages = sqlUiImages;
        this.fullSystemBackupModel = fullSystemBackupModel;
        this.settings = settings;
        this.uiVssEnabledSetting = uiVssEnabledSetting;
        this.uiDefaultIncludeSqlSetting = uiDefaultIncludeSqlSetting;
        // The strategy gets a method reference, so shouldIncludeAll is evaluated when the state
        // model asks, not once at construction.
        this.stateModel = new SqlUiSelectionStateModel(treePathFactory.create(),new IncludeAllDefaultStrategy(this::shouldIncludeAll, treePathFactory.create()));
        this.mutationService = mutationServiceFactory.create("sql/model");
        this.selectionService = selectionServiceFactory.create("sql/selection");
        // DISABLED is passed with an accessor whose read and write go to the offline retention
        // setting stored in settings.
        this.offlineModeProperty = new VssUiOfflineModeProperty.Impl(uiPreconditions, VssUiOfflineMode.DISABLED, new VssUiOfflineModeProperty.Accessor() {
            @Override
            public VssUiOfflineMode read() {
                return offlineRetentionModeSetting.getValue(settings);
            }

            @Override
            public void write(VssUiOfflineMode mode) {
                offlineRetentionModeSetting.setValue(settings, mode);
            }
        });
    }

    private boolean shouldIncludeAll() {
        // True if the full-system backup feature is included or the default-include-SQL setting is
        // on.
        return fullSystemBackupModel.isFeatureIncluded() || uiDefaultIncludeSqlSetting.getValue(settings);
    }

    SqlUiRoot getBackupModel() {
        // Blocking REST call, so it must run on a background thread.
        uiPreconditions.checkBackgroundThread();
        SqlTransferModel transferModel = restService.getForObject("sql", SqlTransferModel.class);
        SqlUiRoot sqlUiRoot = getSqlUiRoot(transferModel);
        // The reset runs after the new root is stored in model, so cached rules in both the state
        // model and the new root are cleared before the view gets it.
        resetStateModel();
        return sqlUiRoot;
    }

    SqlUiRoot getSqlUiRoot(SqlTransferModel transferModel) {
        List<SqlUiServer> servers = getSqlUiServer(transferModel);
        // Service-built roots are never read-only and always carry the offline-mode property.
        model = new SqlUiRoot(stateModel, sqlUiImages, servers,false,offlineModeProperty);
        return model;
    }

    private List<SqlUiServer> getSqlUiServer(SqlTransferModel transferModel) {
        // A new editor is filled for each load with the user-authority selection, relative to the
        // empty root path, and installed in the shared state model before the servers are built,
        // so they read rules from the new selection.
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        TreePath emptyPath = treePathFactory.create();
        SelectionIO.load(transferModel.getSelectionModel(), emptyPath, editor, Authority.User);
        stateModel.setEditor(editor);
        return sqlUiModelIO.loadSortedServers(emptyPath, stateModel, transferModel.getServers());
    }

    private String[] getServerPath(SqlUiServer server) {
        return server.getPath().toStringArray();
    }

    /**
     * Server-specific overload; sends the same clear request as the general entry version.
     */
    public void clear(SqlUiServer server) {
        selectionService.clearNode(getServerPath(server));
    }

    private String[] getEntryPath(SqlUiTreeEntry entry) {
        return entry.getPath().toStringArray();
    }

    public void include(SqlUiTreeEntry entry) {
        selectionService.includeNode(getEntryPath(entry));
    }

    public void exclude(SqlUiTreeEntry entry) {
        selectionService.excludeNode(getEntryPath(entry));
    }

    public void remove(SqlUiTreeEntry entry) {
        selectionService.removeNode(getEntryPath(entry));
    }

    public void clear(SqlUiTreeEntry entry) {
        selectionService.clearNode(getEntryPath(entry));
    }

    public void forget(SqlUiTreeEntry entry) {
        mutationService.forgetNode(getEntryPath(entry));
    }

    Options getOptions() {
        uiPreconditions.checkBackgroundThread();
        // Reloads the offline-mode property from settings as part of each options query.
        offlineModeProperty.load();
        return new Options(uiVssEnabledSetting.getValue(settings));
    }

    void resetStateModel() {
        stateModel.reset();
        // Before the first load no root exists, so only the shared state model is reset.
        if (model != null) {
            model.resetState();
        }
    }

    /**
     * Immutable value returned by getOptions; the controller shows the view's warning when
     * fileVssEnabled is false.
     */
    static class Options {

        private final boolean fileVssEnabled;

        Options(boolean fileVssEnabled) {
            this.fileVssEnabled = fileVssEnabled;
        }

        boolean isFileVssEnabled() {
            return fileVssEnabled;
        }

    }
}
