/*
 * Writes a standard selection into the stored element tree as the selection is walked. Items and
 * nodes are appended to the children list at the top of a stack. A node pushes its own children
 * list so later elements nest under it, and leaveNode pops back out. Callers must pair each node
 * visit with one leaveNode after its descendants. Node filters and global filters share one
 * FilterPersistor, so equal filters share a template id across the whole selection.
 */
package com.jalvelio.selection;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.schema.GlobalSelectionModel;
import com.jalvelio.selection.schema.SelectionElement;
import com.jalvelio.selection.schema.SelectionItem;
import com.jalvelio.selection.schema.SelectionItemRuleType;
import com.jalvelio.selection.schema.SelectionNode;
import com.jalvelio.selection.schema.SelectionNodeRuleType;

import java.util.List;
import java.util.Optional;
import java.util.Stack;

class SaveStandardSelectionVisitor implements StandardSelectionVisitor {
    private final FilterPersistor filterPersistor;
    private final GlobalSelectionModel global;
    /**
     * The bottom entry is the caller's top-level list. An extra leaveNode would pop it and leave
     * later visits with an empty stack.
     */
    private final Stack<List<SelectionElement>> childrenStack;

    SaveStandardSelectionVisitor(FilterPersistor filterPersistor, GlobalSelectionModel global, List<SelectionElement> children) {
        this.filterPersistor = filterPersistor;
        this.global = global;
        childrenStack = new Stack<>();
        childrenStack.push(children);
    }

    @Override
    public void visitGlobal(Filter exclusionFilter) {
        exclusionFilter.accept(new SaveFilterVisitor(this.filterPersistor, this.global));
    }

    @Override
    public void visit(TreePath path, Optional<ItemRuleType> ruleType) {
        assert ruleType.isPresent() && (ruleType.get() == ItemRuleType.Exclusion || ruleType.get() == ItemRuleType.Inclusion);

        SelectionItem model = new SelectionItem();
        // Only the last path segment is stored as the name. The element's position in the tree
        // comes from the stack, and the loader rebuilds the full path by appending names.
        model.setName(path.getName());
        model.setRule(ruleType.get() == ItemRuleType.Exclusion ? SelectionItemRuleType.EXCLUSION : SelectionItemRuleType.INCLUSION);

        this.childrenStack.peek().add(model);
    }

    @Override
    public void visit(TreePath path, Optional<NodeRuleType> ruleType, Iterable<ItemNameFilter> exclusionFilters,
                      Iterable<ItemNameFilter> inclusionFilters) {
        assert !ruleType.isPresent() || ruleType.get() == NodeRuleType.Exclusion || ruleType.get() == NodeRuleType.Inclusion;

        SelectionNode model = new SelectionNode();
        model.setName(path.getName());
        if (ruleType.isPresent()) {
            switch (ruleType.get()) {
                case Inclusion:
                    model.setRule(SelectionNodeRuleType.INCLUSION);
                    break;
                case Exclusion:
                    model.setRule(SelectionNodeRuleType.EXCLUSION);
                    break;
                case ExcludeContents:
                    model.setRule(SelectionNodeRuleType.EXCLUDE_CONTENTS);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown rule type: " + ruleType);
            }
        }
        else {
            // An absent rule type is stored as INHERITED, which the loading visitor passes over
            // when applying rules.
            model.setRule(SelectionNodeRuleType.INHERITED);
        }

        for (ItemNameFilter exclusionFilter : exclusionFilters) {
            model.getExclusionFilters().add(this.filterPersistor.persist(exclusionFilter));
        }
        for (ItemNameFilter inclusionFilter : inclusionFilters) {
            model.getInclusionFilters().add(this.filterPersistor.persist(inclusionFilter));
        }

        this.childrenStack.peek().add(model);
        // Pushing after the add makes the node's descendants land in its own children list until
        // leaveNode pops it.
        this.childrenStack.push(model.getChildren());
    }

    @Override
    public void leaveNode() {
        this.childrenStack.pop();
    }
}
