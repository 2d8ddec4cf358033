/*
 * Translates system-state component selection into VSS component selection. For every component of
 * every writer in the domain model, it checks the selection and mirrors either an inclusion or an
 * explicit exclusion onto the component's VSS path. The rule is written at PrimaryFeature
 * authority in both editors. Components that are neither included nor explicitly excluded get no
 * rule here.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.util.Optional;

public class SystemStateSelectionToVssSelection {

    public void configure(SystemStateModel domainModel, LayeredSelectionModelEditor editor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor) {
        for (Writer writer : domainModel.getWriters()) {
            configure(writer, domainModel.getSelectionModel(), editor, disabledUnchangedOptimizationEditor);
        }
    }

    public void configure(Writer writer, BasicSelectionModel selectionModel, LayeredSelectionModelEditor editor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor) {
        for (Component component : writer.getComponents()) {
            configureComponent(selectionModel, editor, disabledUnchangedOptimizationEditor, component);
        }
    }

    private void configureComponent(BasicSelectionModel selectionModel, LayeredSelectionModelEditor editor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor, Component component) {
        // The component's own path is tested against the selection model, while its VSS path is
        // what the editors receive.
        SelectionNode selectionNode = new SelectionNode(component.getPath().toSelectionPath());
        TreePath componentPath = component.getVssPath();
        // Only `InclusionResult.Yes` counts as included; every other result falls through to the
        // explicit-rule check.
        if (selectionModel.isIncluded(selectionNode) == InclusionResult.Yes) {
            includeComponent(editor, disabledUnchangedOptimizationEditor, componentPath);
        } else {
            Optional<NodeSelection> selectionState =
                    selectionModel.getSelectionState(selectionNode);
            if (selectionState.isPresent()) {
                NodeSelection sel = selectionState.get();
                Optional<NodeRuleType> ruleType = sel.getRuleType();
                // Only an Exclusion rule recorded for the node excludes it; a missing state, a
                // missing rule type or any other rule type writes nothing.
                if (ruleType.isPresent() && ruleType.get().equals(NodeRuleType.Exclusion)) {
                    excludeComponent(editor, disabledUnchangedOptimizationEditor, componentPath);
                }
            }
        }
    }

    /**
     * Both editors always receive the same change at the same authority, so they stay in step.
     */
    private void includeComponent(LayeredSelectionModelEditor editor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor, TreePath componentPath) {
        editor.getLayerEditor(Authority.PrimaryFeature).includeNode(componentPath);
        disabledUnchangedOptimizationEditor.getLayerEditor(Authority.PrimaryFeature).includeNode(componentPath);
    }

    private void excludeComponent(LayeredSelectionModelEditor editor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor, TreePath componentPath) {
        editor.getLayerEditor(Authority.PrimaryFeature).excludeNode(componentPath);
        disabledUnchangedOptimizationEditor.getLayerEditor(Authority.PrimaryFeature).excludeNode(componentPath);
    }

}
