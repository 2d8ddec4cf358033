/*
 * Turns the id-based Hyper-V selection into include and exclude rules on VSS component paths.
 * configure visits each server's optional host component and each of its virtual machines. An
 * entity whose selection node reports InclusionResult.Yes is included on the PrimaryFeature layer.
 * Any other entity gets an exclusion on the SecondaryFeature layer, but only when its node carries
 * an explicit Exclusion rule. Both editors receive the same rules, except that offline-mode
 * virtual machines are left out of the second editor.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.util.Optional;
import java.util.function.Supplier;

public class HyperVSelectionToVssSelection {
    private final HyperVModel domainModel;
    private final BasicSelectionModel domainSelectionModel;

    /**
     * Construct a selection converter given a model containing id-based selection.
     *
     * @param domainModel   the id-based model to normalize against.
     */
    HyperVSelectionToVssSelection(HyperVModel domainModel) {
        this.domainModel = domainModel;
        // The selection model is read once here and used for every inclusion query in configure.
        domainSelectionModel = domainModel.getSelectionModel();
    }

    public void configure(LayeredSelectionModelEditor editor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor) {
        // With no inclusion roots nothing is written to either editor, so every Hyper-V component
        // keeps whatever the editors already hold.
        if (!domainSelectionModel.hasInclusionRoots()) return;
        for (HyperVServer server : domainModel.getServers()) {
            configureHostComponent(editor, disabledUnchangedOptimizationEditor, server.getHostComponent());
            for (HyperVVirtualMachine vm : server.getVirtualMachines()) {
                configureVirtualMachine(editor, disabledUnchangedOptimizationEditor, vm);
            }
        }
    }

    private void configureHostComponent(LayeredSelectionModelEditor editor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor, Optional<HyperVHostComponent> hostComponent) {
        if (!hostComponent.isPresent()) return;
        HyperVHostComponent host = hostComponent.get();
        HyperVHostComponentPath hostPath = host.getPath();
        SelectionNode selectionNode = hostPath.toSelectionNode();
        // Only an explicit Yes includes; every other result goes to excludeComponent, which may
        // still write nothing.
        if (domainSelectionModel.isIncluded(selectionNode) == InclusionResult.Yes) {
            includeHostConfig(editor, disabledUnchangedOptimizationEditor, host.getVssPath());
        } else {
            // The VSS path is passed as a supplier so it is resolved only when an exclusion is
            // actually written.
            excludeComponent(editor, disabledUnchangedOptimizationEditor, selectionNode, host::getVssPath);
        }
    }

    private void includeHostConfig(LayeredSelectionModelEditor editor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor, TreePath componentPath) {
        editor.getLayerEditor(Authority.PrimaryFeature).includeNode(componentPath);
        disabledUnchangedOptimizationEditor.getLayerEditor(Authority.PrimaryFeature).includeNode(componentPath);
    }

    private void configureVirtualMachine(LayeredSelectionModelEditor editor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor, HyperVVirtualMachine vm) {
        HyperVVirtualMachinePath vmPath = vm.getPath();
        SelectionNode selectionNode = vmPath.toSelectionNode();
        if (domainSelectionModel.isIncluded(selectionNode) == InclusionResult.Yes) {
            includeVirtualMachine(editor, disabledUnchangedOptimizationEditor, vm.getVssPath(), vm.getMode());
        } else {
            excludeComponent(editor, disabledUnchangedOptimizationEditor, selectionNode, vm::getVssPath);
        }
    }

    private void excludeComponent(LayeredSelectionModelEditor editor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor, SelectionNode selectionNode, Supplier<TreePath> componentPathFunc) {
        // No selection state, or a state without a rule type, writes nothing. So an entity that is
        // merely not included is left alone and only explicitly excluded entities are excluded.
        domainSelectionModel.getSelectionState(selectionNode).ifPresent(state -> state.getRuleType().ifPresent(type -> {
            if (type.equals(NodeRuleType.Exclusion)) {
                TreePath componentPath = componentPathFunc.get();
                editor.getLayerEditor(Authority.SecondaryFeature).excludeNode(componentPath);
                disabledUnchangedOptimizationEditor.getLayerEditor(Authority.SecondaryFeature).excludeNode(componentPath);
            }
        }));
    }

    private void includeVirtualMachine(LayeredSelectionModelEditor editor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor, TreePath vssPath, String mode) {
        editor.getLayerEditor(Authority.PrimaryFeature).includeNode(vssPath);
        // The mode is compared without regard to case, so both "Offline" and "offline" keep the
        // virtual machine out of the editor with the unchanged optimization disabled. It is still
        // included in the main editor.
        if (!mode.equalsIgnoreCase("Offline")) {
            disabledUnchangedOptimizationEditor.getLayerEditor(Authority.PrimaryFeature).includeNode(vssPath);
        }
    }
}
