/*
 * Warns when the target file selection contains files or folders that the system-state feature
 * could back up more consistently. check gives up as soon as any writer instance in the VSS tree
 * is not a supported system-state writer; otherwise it builds a VSS selection from the inverted
 * domain model, converts that to a file selection and passes both file selections to
 * SelectionModelUnions with the item and node message keys. The shared ignore-last-modified editor
 * is handed to the VSS conversion and then built for the file conversion, so the two steps must
 * run in that order.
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

    /**
     * When absent, the writers come from the VSS tree with an empty selection, and the inverted
     * model then includes every component.
     */
    private final Optional<SystemStateModel> domainModel;
    private final SystemStateVssToolkit vssToolkit;
    private final VssPathResolver vssFileResolver;
    private final TreePathFactory treePathFactory;
    private final StringResource strRes;
    private final SelectionModelUnions unions;
    /**
     * A field, so the same editor is passed to both conversion steps and is reused across every
     * call to check on this instance.
     */
    private final BasicLayeredSelectionModelEditor disabledIgnoreLastModifiedSelectionModelEditor =
            new BasicLayeredSelectionModelEditor();

    /**
     * Singular keys for one file or folder; the plural variants are passed inline to reportUnions.
     */
    private static final String itemUnionKey = "system.state.file.0.can.be.backed.up.more.consistently.through.system.state";
    private static final String nodeUnionKey = "system.state.folder.0.can.be.backed.up.more.consistently.through.system.state";

    SystemStateFilesSelectionCheck(Optional<SystemStateModel> domainModel,
                                   SystemStateVssToolkit vssToolkit,
                                   VssPathResolver vssFileResolver,
                                   TreePathFactory treePathFactory,
                                   StringResource strRes,
                                   SelectionModelUnions unions) {
        this.domainModel = domainModel;
        this.vssToolkit = vssToolkit;
        this.vssFileResolver = vssFileResolver;
        this.treePathFactory = treePathFactory;
        this.strRes = strRes;
        this.unions = unions;
    }

    public void check(SelectionModel targetFileSelectionModel,
                      VssTreeModel vssTreeModel,
                      IssueHandler issueHandler) {
        // skip the check entirely if any writer instance is not a supported system state writer
        for (VssTreeWriterModel writerModel : vssTreeModel.getWriters()) {
            for (VssTreeWriterInstanceModel instanceModel : writerModel.getInstances()) {
                if (!vssToolkit.isSupportedSystemStateWriter(instanceModel)) {
                    return;
                }
            }
        }

        // Must run before createFileSelectionModel, which consumes both this result and the shared
        // editor the VSS conversion received.
        BasicSelectionModel vssSelectionModel = createVssSelectionModel(vssTreeModel);

        BasicSelectionModel domainFileSelectionModel = createFileSelectionModel(vssTreeModel, vssSelectionModel);

        unions.reportUnions(domainFileSelectionModel,
                targetFileSelectionModel,
                itemUnionKey,
                nodeUnionKey,
                issueHandler,
                "system.state.files.0.can.be.backed.up.more.consistently.through.system.state",
                "system.state.folders.0.can.be.backed.up.more.consistently.through.system.state");
    }

    /**
     * Converts the inverted system-state model into a VSS selection through
     * SystemStateSelectionToVssSelection, so the VSS selection covers components the system-state
     * selection does not include.
     */
    private BasicSelectionModel createVssSelectionModel(VssTreeModel vssTreeModel) {
        BasicLayeredSelectionModelEditor vssSelectionModelEditor = new BasicLayeredSelectionModelEditor();

        // the VSS selection is built from the inverted model
        SystemStateModel model;
        if (domainModel.isPresent()) {
            model = createInvertedModel(domainModel.get());
        } else {
            List<Writer> writers = vssToolkit.getWriters(vssTreeModel);
            model = createInvertedModel(
                    new SystemStateModel(writers, BasicSelectionModel.EMPTY));
        }
        final SystemStateSelectionToVssSelection domainSelectionToVssSelection = new SystemStateSelectionToVssSelection();
        domainSelectionToVssSelection.configure(
                model,
                vssSelectionModelEditor,
                disabledIgnoreLastModifiedSelectionModelEditor);
        return vssSelectionModelEditor.build();
    }

    private BasicSelectionModel createFileSelectionModel(VssTreeModel vssTreeModel, BasicSelectionModel vssSelectionModel) {
        // Passes IssueHandler.empty(), so problems found during this conversion are not reported
        // to the user; files are taken as requiring full backup.
        final VssSelectionToFileSelection vssSelectionToFileSelection = new EnabledVssSelectionToFileSelection(
                vssSelectionModel,
                disabledIgnoreLastModifiedSelectionModelEditor.build(),
                VssFileSpecBackupType.VSS_FSBT_FULL_BACKUP_REQUIRED,
                treePathFactory,
                vssFileResolver,
                IssueHandler.empty(),
                strRes,
                false,
                false,
                false);

        final BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        // If the conversion hits an unsupported VSS feature, the editor keeps whatever was
        // configured before the exception and that partial selection is still compared.
        try {
            vssSelectionToFileSelection.configure(editor, disabledIgnoreLastModifiedSelectionModelEditor, vssTreeModel);
        } catch (final VssUnsupportedFeatureException e) {
            // log and continue with whatever the editor holds so far
            LOGGER.debug("unsupported feature detected during system state file inclusion check", e);
        }
        return editor.build();
    }

    // Builds a model that includes every component not included by the given model.
    private SystemStateModel createInvertedModel(final SystemStateModel model) {
        // Every component whose inclusion is anything other than Yes is included on the User
        // layer. For example, with components A and B where only A is included, the result
        // includes only B; the writers are kept unchanged.
        final BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        model.getWriters().forEach(writer -> writer.getComponents().forEach(component -> {
            if (model.getSelectionModel().isIncluded(new SelectionNode(component.getPath().toSelectionPath())) != InclusionResult.Yes) {
                editor.getLayerEditor(Authority.User).includeNode(component.getPath().toSelectionPath());
            }
        }));

        return new SystemStateModel(model.getWriters(), editor.build());
    }
}
