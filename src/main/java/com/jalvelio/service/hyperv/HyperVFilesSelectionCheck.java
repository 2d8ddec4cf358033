/*
 * Reports files in a target file selection that the Hyper-V VSS writer could already cover. check
 * first looks up that writer by a fixed id in the VSS tree and stops if the tree lacks it. It then
 * builds an inverted Hyper-V selection, turns it into a VSS selection and then into a file
 * selection, and hands both file selections to the unions helper with item, node and plural
 * message keys. The shared disabledIgnoreLastModifiedSelectionModelEditor field is filled while
 * the VSS selection is built and read while the file selection is built, so
 * createVssSelectionModel must run before createFileSelectionModel.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.Filter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.StandardSelectionVisitor;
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
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HyperVFilesSelectionCheck implements VssSelectionModelCheck {
    private static final Logger LOGGER = LoggerFactory.getLogger(HyperVFilesSelectionCheck.class);

    /**
     * When present, its servers and user selection seed the inverted model; when empty, each check
     * takes the servers from the VSS tree instead.
     */
    private final Optional<HyperVModel> domainModel;
    private final HyperVVssToolkit vssToolkit;
    private final VssPathResolver vssFileResolver;
    private final TreePathFactory treePathFactory;
    private final StringResource strRes;
    private final SelectionModelUnions unions;

    /**
     * Links the two conversion steps: HyperVSelectionToVssSelection.configure writes into it, and
     * the VSS-to-file conversion then receives both its built model and the editor itself.
     */
    private final BasicLayeredSelectionModelEditor disabledIgnoreLastModifiedSelectionModelEditor =
            new BasicLayeredSelectionModelEditor();

    private static final String itemUnionKey =
            "hyperv.file.0.can.be.backed.up.more.consistently.through.hyperv";
    private static final String nodeUnionKey =
            "hyperv.folder.0.can.be.backed.up.more.consistently.through.hyperv";

    HyperVFilesSelectionCheck(Optional<HyperVModel> domainModel, HyperVVssToolkit vssToolkit,
                              VssPathResolver vssFileResolver, TreePathFactory treePathFactory,
                              StringResource strRes, SelectionModelUnions unions) {
        this.domainModel = domainModel;
        this.vssToolkit = vssToolkit;
        this.vssFileResolver = vssFileResolver;
        this.treePathFactory = treePathFactory;
        this.strRes = strRes;
        this.unions = unions;
    }

    /**
     * Always returns a present Optional holding the fixed writer id, so the get() in check cannot
     * throw.
     */
    private Optional<UUID> getWriterId() {
        return Optional.of(UUID.fromString("4bcd15f7-76fe-1ac4-b72f-46cb1a8e7e98"));
    }

    @Override
    public void check(SelectionModel targetFileSelectionModel,
                      VssTreeModel vssTreeModel, IssueHandler issueHandler) {
        // If the VSS tree has no writer with this id, the method returns without reporting
        // anything.
        Optional<VssTreeWriterModel> domainWriters = vssTreeModel.findWriterById(getWriterId().get());
        if (!domainWriters.isPresent())
            return;

        // The source file selection holds the files that the writer covers under the inverted
        // Hyper-V selection; reportUnions receives it together with the caller's target selection.
        BasicSelectionModel vssSelectionModel = createVssSelectionModel(vssTreeModel);
        BasicSelectionModel sourceFileSelectionModel =
                createFileSelectionModel(vssTreeModel, vssSelectionModel);

        unions.reportUnions(sourceFileSelectionModel, targetFileSelectionModel,
                itemUnionKey, nodeUnionKey, issueHandler,
                "hyperv.files.0.can.be.backed.up.more.consistently.through.hyperv",
                "hyperv.folders.0.can.be.backed.up.more.consistently.through.hyperv");
    }

    /**
     * Uses the injected model when present. Otherwise it uses the servers the toolkit finds in the
     * VSS tree, with an empty selection model, so inversion includes every VM on them and excludes
     * nothing. Either way the model is inverted before conversion.
     */
    private BasicSelectionModel createVssSelectionModel(VssTreeModel vssTreeModel) {
        BasicLayeredSelectionModelEditor vssSelectionModelEditor = new BasicLayeredSelectionModelEditor();

        HyperVModel model;
        if (domainModel.isPresent()) {
            model = createInvertedModel(domainModel.get());
        } else {
            List<HyperVServer> servers = vssToolkit.getServers(vssTreeModel);
            model = createInvertedModel(new HyperVModel(
                    servers, new BasicLayeredSelectionModelEditor().build()));
        }

        HyperVSelectionToVssSelection selectionToVssSelection = new HyperVSelectionToVssSelection(model);
        selectionToVssSelection.configure(vssSelectionModelEditor, disabledIgnoreLastModifiedSelectionModelEditor);

        return vssSelectionModelEditor.build();
    }

    private BasicSelectionModel createFileSelectionModel(VssTreeModel vssTreeModel,
                                                         BasicSelectionModel vssSelectionModel) {
        // Conversion issues go to IssueHandler.empty() rather than to the caller's handler, and
        // the backup type is fixed to full-backup-required.
        VssSelectionToFileSelection vssSelectionToFileSelection =
                new EnabledVssSelectionToFileSelection(vssSelectionModel,
                        disabledIgnoreLastModifiedSelectionModelEditor.build(),
                        VssFileSpecBackupType.VSS_FSBT_FULL_BACKUP_REQUIRED,
                        treePathFactory, vssFileResolver, IssueHandler.empty(), strRes, false, false, false);

        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        // An unsupported VSS feature is only logged at debug level. The editor is then built with
        // whatever configure had added before it threw, so the check goes on with what may be a
        // partial selection.
        try {
            vssSelectionToFileSelection.configure(
                    editor, disabledIgnoreLastModifiedSelectionModelEditor, vssTreeModel);
        } catch (VssUnsupportedFeatureException e) {
            LOGGER.debug("unsupported feature detected during hyper-v file inclusion check", e);
        }

        return editor.build();
    }

    /**
     * Builds a selection that includes every virtual machine on every server, then adds an
     * exclusion for each node the user selection carries a node rule for, whether that rule
     * includes or excludes. For example, with VMs a and b and a user rule on a, a is included and
     * then excluded while b stays included. The server list is kept as is; only the selection
     * model is replaced.
     */
    private HyperVModel createInvertedModel(final HyperVModel model) {
        Iterable<HyperVServer> servers = model.getServers();
        BasicLayeredSelectionModelEditor selectionModelEditor = new BasicLayeredSelectionModelEditor();

        for (HyperVServer server : servers) {
            for (HyperVVirtualMachine vm : server.getVirtualMachines()) {
                selectionModelEditor.getLayerEditor(Authority.User).includeNode(vm.getPath().getTreePath());
            }
        }

        BasicSelectionModel selectionModel = model.getSelectionModel();
        // Only node visits matter: global filters, item rules and leaveNode are ignored, and a
        // node without a rule type adds nothing.
        selectionModel.getUserSelection().traverse(new StandardSelectionVisitor() {
            @Override
            public void visitGlobal(Filter exclusionFilter) {
            }

            @Override
            public void visit(TreePath path, Optional<ItemRuleType> ruleType) {
            }

            @Override
            public void visit(TreePath path, Optional<NodeRuleType> ruleType, Iterable<ItemNameFilter> exclusionFilters, Iterable<ItemNameFilter> inclusionFilters) {
                if (ruleType.isPresent())
                    selectionModelEditor.getLayerEditor(Authority.User).excludeNode(path);
            }

            @Override
            public void leaveNode() {
            }
        });

        return new HyperVModel(model.getServers(), selectionModelEditor.build());
    }
}
