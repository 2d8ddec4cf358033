/*
 * Warns when the target file selection covers files that the Exchange VSS writer also owns for
 * mailbox databases the Exchange selection leaves out. check finds the writer and inverts the
 * Exchange selection so that unselected databases become included. It turns that into a VSS
 * component selection, expands it to a file selection, and lets SelectionModelUnions report the
 * overlap with the target. The disabledIgnoreLastModified editor is shared state:
 * createVssSelectionModel fills it and createFileSelectionModel reads it, so they must run in that
 * order.
 */
package com.jalvelio.exchange.selection;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.exchange.model.ExchangeServer;
import com.jalvelio.exchange.vss.ExchangeVssToolkit;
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
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.jalvelio.vss.scan.SelectionModelUnions;
import com.jalvelio.vss.selection.EnabledVssSelectionToFileSelection;
import com.jalvelio.vss.selection.VssSelectionToFileSelection;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verify domain files aren't included
 */
public class ExchangeFilesSelectionCheck implements VssSelectionModelCheck {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeFilesSelectionCheck.class);
    private final Optional<ExchangeModel> domainModel;
    private final ExchangeVssToolkit vssToolkit;
    private final VssPathResolver vssFileResolver;
    private final TreePathFactory treePathFactory;
    private final StringResource strRes;
    private final SelectionModelUnions unions;
    /**
     * Receives the same PrimaryFeature rules as the VSS selection and is passed to the file
     * conversion; it is created once per instance and never cleared between check calls.
     */
    private final BasicLayeredSelectionModelEditor disabledIgnoreLastModifiedSelectionModelEditor = new BasicLayeredSelectionModelEditor();

    /**
     * Message keys for a single overlapping file or folder; the plural keys are passed inline in
     * check.
     */
    private static final String itemUnionKey = "exchange.file.0.can.be.backed.up.more.consistently.through.exchange";
    private static final String nodeUnionKey = "exchange.folder.0.can.be.backed.up.more.consistently.through.exchange";

    public ExchangeFilesSelectionCheck( Optional<ExchangeModel> domainModel, ExchangeVssToolkit vssToolkit, VssPathResolver vssFileResolver,
            TreePathFactory treePathFactory, StringResource strRes, SelectionModelUnions unions ) {
        this.domainModel = domainModel;
        this.vssToolkit = vssToolkit;
        this.vssFileResolver = vssFileResolver;
        this.treePathFactory = treePathFactory;
        this.strRes = strRes;
        this.unions = unions;
    }

    public void check( SelectionModel targetFileSelectionModel, final VssTreeModel vssTreeModel, IssueHandler issueHandler ) {
        Optional<VssTreeWriterModel> domainWriters = vssTreeModel.findWriterById(ExchangeVssToolkit.WRITER_CLASS_ID);

        // Without the Exchange writer in the VSS tree there are no writer files to compare, so
        // nothing is reported.
        if (!domainWriters.isPresent()) {
            return;
        }

        final BasicSelectionModel vssSelectionModel = createVssSelectionModel(vssTreeModel);

        final BasicSelectionModel domainFileSelectionModel = createFileSelectionModel(vssTreeModel, vssSelectionModel);

        // report target files that are also covered by the exchange writer's files
        unions.reportUnions(domainFileSelectionModel, targetFileSelectionModel, itemUnionKey, nodeUnionKey, issueHandler,
                "exchange.files.0.can.be.backed.up.more.consistently.through.exchange",
                "exchange.folders.0.can.be.backed.up.more.consistently.through.exchange");
    }

    private BasicSelectionModel createVssSelectionModel( final VssTreeModel vssTreeModel ) {
        final BasicLayeredSelectionModelEditor vssSelectionModelEditor = new BasicLayeredSelectionModelEditor();

        final ExchangeModel model;
        // A supplied domain model is inverted directly; otherwise servers are read from the VSS
        // tree and wrapped with a null host name and an empty selection before inversion.
        if (domainModel.isPresent()) {
            model = createInvertedModel(domainModel.get());
        } else {
            final List<ExchangeServer> servers = vssToolkit.getServers(vssTreeModel);
            model = createInvertedModel(new ExchangeModel(null, servers, BasicSelectionModel.EMPTY));
        }

        final ExchangeSelectionToVssSelection exchangeSelectionToVssSelection = new ExchangeSelectionToVssSelection(model);
        // Writes component rules into both the local editor and the shared field editor.
        exchangeSelectionToVssSelection.configure(vssSelectionModelEditor, disabledIgnoreLastModifiedSelectionModelEditor);

        return vssSelectionModelEditor.build();
    }

    private BasicSelectionModel createFileSelectionModel( final VssTreeModel vssTreeModel, final BasicSelectionModel vssSelectionModel ) {
        // Builds the shared editor here, after createVssSelectionModel has filled it, and uses the
        // full-backup-required file spec type.
        VssSelectionToFileSelection vssSelectionToFileSelection =
                new EnabledVssSelectionToFileSelection(vssSelectionModel, disabledIgnoreLastModifiedSelectionModelEditor.build(),
                        VssFileSpecBackupType.VSS_FSBT_FULL_BACKUP_REQUIRED, treePathFactory, vssFileResolver, IssueHandler.empty(), strRes, false,
                        false, false);

        final BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();

        try {
            vssSelectionToFileSelection.configure(editor, disabledIgnoreLastModifiedSelectionModelEditor, vssTreeModel);
        } catch (VssUnsupportedFeatureException e) {
            LOGGER.debug("unsupported feature detected during exchange file inclusion check", e);
        }

        return editor.build();
    }

    /**
     * Keeps the host name and servers but replaces the selection: every database whose isIncluded
     * result is anything other than Yes becomes a User-level inclusion. For example, with database
     * A included and B excluded or partly selected, the result includes only B, so only B's writer
     * files count as overlaps.
     */
    private ExchangeModel createInvertedModel( final ExchangeModel model ) {
        final BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();

        // create inverted selection model that includes the databases the domain model doesn't include
        // this is then fed to ExchangeSelectionToVssSelection
        model.getServers().forEach(svr -> {
            svr.getMailboxDatabases().forEach(db -> {
                if (model.getSelectionModel().isIncluded(new SelectionNode(db.getPath().toSelectionPath())) != InclusionResult.Yes) {
                    editor.getLayerEditor(Authority.User).includeNode(db.getPath().toSelectionPath());
                }
            });
        });

        return new ExchangeModel(model.getHostName(), model.getServers(), editor.build());
    }
}
