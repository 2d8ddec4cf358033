/*
 * Reports files in the user's file selection that the SQL writer could back up instead. For the
 * single SQL writer instance, it builds a SQL model whose selection includes every database not
 * already selected for SQL backup. It turns that model into a VSS component selection and resolves
 * the components to the files they cover. It then passes those files, the file selection, the
 * message keys and the issue handler to SelectionModelUnions.
 */
package com.jalvelio.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.VssUnsupportedFeatureException;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.jalvelio.vss.scan.SelectionModelUnions;
import com.jalvelio.vss.selection.EnabledVssSelectionToFileSelection;
import com.jalvelio.vss.selection.VssSelectionToFileSelection;
import com.jalvelio.vsstypes.VssWriterMetadata;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlFilesSelectionCheck implements VssSelectionModelCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlFilesSelectionCheck.class);

    /**
     * Message keys for a single file or folder; check also passes plural variants to the unions
     * report.
     */
    public static final String itemUnionKey = "sql.file.0.can.be.backed.up.more.consistently.through.sql";
    public static final String nodeUnionKey = "sql.folder.0.can.be.backed.up.more.consistently.through.sql";

    /**
     * When absent, the model is built from the servers described in the SQL writer metadata
     * instead.
     */
    private final Optional<SqlModel> domainModel;

    private final TreePathFactory treePathFactory;
    private final StringResource strRes;
    /**
     * This editor is passed to the SQL-to-VSS configure step in createVssSelectionModel and built
     * later in createVssFileSelectionModel, so within check those two calls must run in that
     * order.
     */
    private final BasicLayeredSelectionModelEditor disabledIgnoreLastModifiedSelectionModelEditor = new BasicLayeredSelectionModelEditor();
    private final SqlPathSupport sqlPathSupport;
    private final SqlModelFunctions sqlModelFunctions;
    private final SelectionModelUnions unions;
    private final VssPathResolver vssPathResolver;

    public SqlFilesSelectionCheck(Optional<SqlModel> domainModel, VssPathResolver vssPathResolver, TreePathFactory treePathFactory, StringResource strRes, SqlModelFunctions sqlModelFunctions, SelectionModelUnions unions) {
        Preconditions.checkNotNull(domainModel, "domainModel");
        Preconditions.checkNotNull(treePathFactory, "treePathFactory");
        Preconditions.checkNotNull(strRes, "strRes");

        this.vssPathResolver = vssPathResolver;
        this.domainModel = domainModel;

        this.treePathFactory = treePathFactory;
        this.strRes = strRes;

        this.sqlPathSupport = new SqlPathSupport(treePathFactory);
        this.sqlModelFunctions = sqlModelFunctions;

        this.unions = unions;
    }

    public Optional<UUID> getWriterId() {
        return Optional.of(SqlInfo.SQL_WRITER_CLASS_ID);
    }

    @Override
    public void check(SelectionModel fileSelectionModel, VssTreeModel vssTreeModel, IssueHandler issueHandler) {
        Optional<VssTreeWriterModel> sqlWriter = vssTreeModel.findWriterById(SqlInfo.SQL_WRITER_CLASS_ID);
        if (!sqlWriter.isPresent()) {
            return;
        }

        VssTreeWriterModel writerModel = sqlWriter.get();

        // Throws IllegalStateException when the writer has zero or several instances, so the loop
        // below runs exactly once.
        Preconditions.checkState(writerModel.getInstances().size() == 1, "multiple sql writer instances not supported");

        for (VssTreeWriterInstanceModel instanceModel : writerModel.getInstances()) {
            check(fileSelectionModel, instanceModel, issueHandler);
        }
    }

    private void check(SelectionModel fileSelectionModel, VssTreeWriterInstanceModel instanceModel, IssueHandler issueHandler) {
        // The VSS selection is built first because it is the input for the file selection.
        BasicSelectionModel vssSelectionModel = createVssSelectionModel(instanceModel.getMetadata());
        BasicSelectionModel vssFileSelectionModel = createVssFileSelectionModel(instanceModel, vssSelectionModel);

        unions.reportUnions(
                vssFileSelectionModel,
                fileSelectionModel,
                itemUnionKey,
                nodeUnionKey,
                issueHandler,
                "sql.files.0.can.be.backed.up.more.consistently.through.sql",
                "sql.folders.0.can.be.backed.up.more.consistently.through.sql");
    }

    private BasicSelectionModel createVssSelectionModel(VssWriterMetadata sqlWriter) {
        BasicLayeredSelectionModelEditor vssSelectionModelEditor = new BasicLayeredSelectionModelEditor();

        SqlModel model;
        // Either way the model is inverted, so the databases that end up selected are the ones the
        // original selection does not fully include; without a domain model, the servers come from
        // the writer metadata.
        if (domainModel.isPresent()) {
            model = createInvertedSqlModel(domainModel.get());
        } else {
            List<Server> servers = SqlInfo.getServers(sqlPathSupport, sqlWriter);
            SqlModel emptySqlModel = sqlModelFunctions.createModel(servers);
            model = createInvertedSqlModel(emptySqlModel);
        }

        // Runs after inversion and edits the default instances' database lists in place, before
        // the SQL-to-VSS conversion reads the model.
        model.getServers().forEach(this::removeDatabaseWhichConflictsWithNamedInstance);

        SqlSelectionToVssSelection sqlSelectionToVssSelection = new SqlSelectionToVssSelection(sqlPathSupport, strRes, model, false, false);
        // Issues raised during this conversion go to an empty handler and are discarded.
        sqlSelectionToVssSelection.configure(
                IssueHandler.empty(),
                vssSelectionModelEditor,
                disabledIgnoreLastModifiedSelectionModelEditor);

        return vssSelectionModelEditor.build();
    }

    /**
     * Removes from the default instance each database whose VSS component path equals the logical
     * VSS path of any named instance on the same server; the removal edits the list returned by
     * getDatabases in place.
     */
    private void removeDatabaseWhichConflictsWithNamedInstance(Server server) {
        Optional<Instance> defaultInstanceOptional = getDefaultInstance(server);

        if (!defaultInstanceOptional.isPresent()) {
            return;
        }

        Instance defaultInstance = defaultInstanceOptional.get();

        // Databases to remove are collected first and removed after the loops, so the list is not
        // changed while it is being iterated.
        List<Database> databasesToBeRemoved = Lists.newArrayList();

        for (Database database : defaultInstance.getDatabases()) {
            TreePath componentPath = database.getPath().toVssPath();
            for (Instance instance : server.getInstances()) {
                if (instance.isDefault()) {
                    continue;
                }

                TreePath instanceLogicalPath = sqlPathSupport.getVssInstanceLogicalPath(server, instance);
                if (componentPath.equals(instanceLogicalPath)) {
                    databasesToBeRemoved.add(database);
                }
            }
        }

        if (!databasesToBeRemoved.isEmpty()) {
            List<Database> databases = defaultInstance.getDatabases();
            databases.removeAll(databasesToBeRemoved);
        }
    }

    /**
     * Returns the first default instance, or empty when the server has none; in that case the
     * caller removes nothing.
     */
    private Optional<Instance> getDefaultInstance(Server server) {
        for (Instance instance : server.getInstances()) {
            if (instance.isDefault()) {
                return Optional.of(instance);
            }
        }
        return Optional.empty();
    }

    private BasicSelectionModel createVssFileSelectionModel(VssTreeWriterInstanceModel instanceModel, BasicSelectionModel vssSelectionModel) {
        // Converts the VSS selection into the files it covers for a full backup, and discards any
        // issues.
        VssSelectionToFileSelection vssSelectionToFileSelection = new EnabledVssSelectionToFileSelection(
                vssSelectionModel,
                disabledIgnoreLastModifiedSelectionModelEditor.build(),
                VssFileSpecBackupType.VSS_FSBT_FULL_BACKUP_REQUIRED,
                treePathFactory,
                vssPathResolver,
                IssueHandler.empty(),
                strRes,
                false,
                false,
                false);

        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();

        // An unsupported feature is only logged at debug level; the editor is still built and
        // returned, so the check goes on with whatever it holds.
        try {
            vssSelectionToFileSelection.configure(editor, disabledIgnoreLastModifiedSelectionModelEditor, VssTreeModel.createFor(instanceModel));
        } catch (VssUnsupportedFeatureException e) {
            LOGGER.debug("unsupported feature detected during SQL file inclusion check", e);
        }

        return editor.build();
    }

    /**
     * Builds a new model with the same host and servers, but with a selection that includes, at
     * user authority, every database whose inclusion in the original selection is anything other
     * than Yes. Example: if database A is included and B is excluded, the result selects only B,
     * and a database with any other result is also selected.
     */
    private SqlModel createInvertedSqlModel(final SqlModel model) {
        BasicLayeredSelectionModelEditor sqlSelectionModelEditor = new BasicLayeredSelectionModelEditor();

        for (Server server : model.getServers()) {
            for (Instance instance : server.getInstances()) {
                for (Database database : instance.getDatabases()) {
                    TreePath sqlDatabasePath = database.getPath().toSelectionPath();

                    if (model.getSelectionModel().isIncluded(new SelectionNode(sqlDatabasePath)) != InclusionResult.Yes) {
                        sqlSelectionModelEditor.getLayerEditor(Authority.User).includeNode(sqlDatabasePath);
                    }
                }
            }
        }

        return sqlModelFunctions.createModel(model.getHostName(), model.getServers(), sqlSelectionModelEditor.build());
    }
}
