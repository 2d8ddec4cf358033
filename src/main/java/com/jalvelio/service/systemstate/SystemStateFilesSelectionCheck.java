/*
 * Checks whether files chosen in a file selection could instead be covered by system state
 * components, and reports such cases through an issue handler. check returns without reporting if
 * any instance of any writer in the VSS tree is not a supported system state writer. Otherwise it
 * builds a domain model whose selection covers every component not already selected. It converts
 * that selection into a VSS selection, then converts the VSS selection into a file selection, and
 * hands that file selection with the target selection to the unions helper. Both conversion steps
 * share the disabledIgnoreLastModifiedSelectionModelEditor field, so the VSS step must run before
 * the file step reads it.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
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

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemStateFilesSelectionCheck implements VssSelectionModelCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemStateFilesSelectionCheck.class);

    private final Optional<SystemStateModel> domainModel;
    private final SystemStateVssToolkit vssToolkit;
    private final VssPathResolver vssFileResolver;
    private final TreePathFactory treePathFactory;
    private final StringResource strRes;
    private final SelectionModelUnions unions;

    /**
     * The system state to VSS conversion in createVssSelectionModel receives this editor, and
     * createFileSelectionModel builds it and passes it on. It belongs to the instance, not to a
     * single check call.
     */
    private final BasicLayeredSelectionModelEditor disabledIgnoreLastModifiedSelectionModelEditor = new BasicLayeredSelectionModelEditor();

    /**
     * Message keys for a single file and a single folder, passed to reportUnions alongside the
     * plural keys written inline in check.
     */
    private static final String itemUnionKey = "system.state.file.0.can.be.backed.up.more.consistently.through.system.state";
    private static final String nodeUnionKey = "system.state.folder.0.can.be.backed.up.more.consistently.through.system.state";

    SystemStateFilesSelectionCheck(
            Optional<SystemStateModel> domainModel,
            SystemStateVssToolkit vssToolkit,
            VssPathResolver vssFileResolver,
            TreePathFactory treePathFactory,
            StringResource strRes,
            SelectionModelUnions unions
    ) {
        this.domainModel = domainModel;
        this.vssToolkit = vssToolkit;
        this.vssFileResolver = vssFileResolver;
        this.treePathFactory = treePathFactory;
        this.strRes = strRes;
        this.unions = unions;
    }

    @Override
    public void check(
            SelectionModel targetFileSelectionModel,
            VssTreeModel vssTreeModel,
            IssueHandler issueHandler
    ) {
        for (VssTreeWriterModel writerModel : vssTreeModel.getWriters()) {
            for (VssTreeWriterInstanceModel instanceModel : writerModel.getInstances()) {
                // One unsupported instance anywhere in the tree ends the whole check with no
                // report, not just the check for that writer.
                if (!vssToolkit.isSupportedSystemStateWriter(instanceModel)) {
                    return;
                }
            }
        }

        // Order matters: this call feeds disabledIgnoreLastModifiedSelectionModelEditor, which
        // createFileSelectionModel then builds and passes on.
        BasicSelectionModel vssSelectionModel = createVssSelectionModel(vssTreeModel);
        BasicSelectionModel domainFileSelectionModel = createFileSelectionModel(vssTreeModel, vssSelectionModel);

        // reportUnions receives both file selections, the caller's issue handler and the four
        // message keys; any report the check makes comes from this call.
        unions.reportUnions(
                domainFileSelectionModel, targetFileSelectionModel,
                itemUnionKey, nodeUnionKey, issueHandler,
                "system.state.files.0.can.be.backed.up.more.consistently.through.system.state",
                "system.state.folders.0.can.be.backed.up.more.consistently.through.system.state"
        );
    }

    private BasicSelectionModel createVssSelectionModel(
            VssTreeModel vssTreeModel
    ) {
        BasicLayeredSelectionModelEditor vssSelectionModelEditor = new BasicLayeredSelectionModelEditor();

        // create a temporary domain model from the VSS tree
        // and "invert" its selection: include every component that is not yet included
        SystemStateModel model;
        // With an existing domain model, only its unselected components end up selected. Without
        // one, writers come from the VSS tree with an empty selection, so every component whose
        // inclusion is not Yes in that empty selection is selected.
        if (domainModel.isPresent()) {
            model = createInvertedModel(domainModel.get());
        } else {
            List<Writer> writers = vssToolkit.getWriters(vssTreeModel);
            model = createInvertedModel(new SystemStateModel(writers, BasicSelectionModel.EMPTY));
        }

        // write the inverted domain selection to a VSS selection
        SystemStateSelectionToVssSelection domainSelectionToVssSelection = new SystemStateSelectionToVssSelection();
        // configure writes the VSS selection into vssSelectionModelEditor and also receives the
        // shared disabledIgnoreLastModifiedSelectionModelEditor.
        domainSelectionToVssSelection.configure(
                model, vssSelectionModelEditor, disabledIgnoreLastModifiedSelectionModelEditor
        );

        return vssSelectionModelEditor.build();
    }

    private BasicSelectionModel createFileSelectionModel(
            VssTreeModel vssTreeModel,
            BasicSelectionModel vssSelectionModel
    ) {

        // Requires full backups for the file specs and passes IssueHandler.empty(), so problems
        // found while mapping are not sent to the caller's handler. The remaining boolean flags
        // are all false.
        VssSelectionToFileSelection vssSelectionToFileSelection = new EnabledVssSelectionToFileSelection(
                vssSelectionModel,
                disabledIgnoreLastModifiedSelectionModelEditor.build(),
                VssFileSpecBackupType.VSS_FSBT_FULL_BACKUP_REQUIRED,
                treePathFactory, vssFileResolver, IssueHandler.empty(), strRes, false,
                false, false
        );

        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        try {
            vssSelectionToFileSelection.configure(
                    editor,
                    disabledIgnoreLastModifiedSelectionModelEditor,
                    vssTreeModel
            );
        } catch (VssUnsupportedFeatureException e) {
            // An unsupported VSS feature only ends the mapping early and is logged at debug.
            // Whatever the editor received before the exception is still built and returned.
            LOGGER.debug("unsupported feature detected during system state file inclusion check", e);
        }

        return editor.build();
    }

    /**
     * Builds a model with the same writers, whose User-layer selection includes each component
     * whose inclusion in the given selection is not Yes. For example, components A (Yes) and B
     * (No) give a selection including only B.
     */
    private SystemStateModel createInvertedModel(final SystemStateModel model) {
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();

        model.getWriters().forEach((writer) -> {
            writer.getComponents().forEach((component) -> {
                // Include each component that isn't already included in the given model's selection
                if (model.getSelectionModel().isIncluded(new SelectionNode(component.getPath().toSelectionPath()))
                        != InclusionResult.Yes) {
                    editor.getLayerEditor(Authority.User).includeNode(component.getPath().toSelectionPath());
                }
            });
        });

        return new SystemStateModel(model.getWriters(), editor.build());
    }

}
