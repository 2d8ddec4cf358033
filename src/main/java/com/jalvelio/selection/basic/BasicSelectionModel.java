/*
 * Answers inclusion and selection-state queries over a stack of per-authority selection layers.
 * The layers are consulted in the map's iteration order, which is authority order for maps coming
 * from the editor and from getRelativeSelectionModel. Each layer serves as both inclusion
 * calculator and selection-state calculator, held in two arrays filled once in the constructor.
 * Item and node inclusion stop at the first decisive layer, item state takes the first layer that
 * has one, and node state folds layers until one carries a node rule. Inclusion roots are gathered
 * per layer, filtered against the whole stack and then merged.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionEntryBooleanResultVisitor;
import com.jalvelio.selection.InclusionItem;
import com.jalvelio.selection.InclusionNode;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.StandardSelection;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * The main implementation class for a {@link SelectionModel}.
 */
public class BasicSelectionModel implements SelectionModel {
    /**
     * Built from an editor with no layers, so every inclusion query answers No and every
     * selection-state query is empty.
     */
    public static final BasicSelectionModel EMPTY = new BasicLayeredSelectionModelEditor().build();

    private final Map<Authority, BasicStandardSelection> layers;
    private final InclusionCalculator[] inclusionCalculators;
    private final SelectionStateCalculator[] selectionStateCalculators;

    BasicSelectionModel(Map<Authority, BasicStandardSelection> layers) {
        Preconditions.checkNotNull(layers, "layers");
        this.layers = layers;
        this.inclusionCalculators = new InclusionCalculator[layers.size()];
        this.selectionStateCalculators = new SelectionStateCalculator[layers.size()];
        // Both arrays share one index per layer in the iteration order of layers, which fixes each
        // layer's priority for later queries.
        int index = 0;
        for(BasicStandardSelection selection : layers.values()) {
            this.inclusionCalculators[index] = selection;
            this.selectionStateCalculators[index] = selection;
            index++;
        }
    }

    public StandardSelection getLayer(Authority authority) {
        // A missing authority yields a fresh empty selection built from new local and global rule
        // snapshots; it is not stored in layers.
        if(!this.layers.containsKey(authority)) {
            return new BasicStandardSelection(new LocalRuleTree(authority).snap(),
                    new GlobalRules(authority).snap());
        }
        return this.layers.get(authority);
    }

    public StandardSelection getUserSelection() {
        return getLayer(Authority.User);
    }

    @Override
    public InclusionResult isIncluded(SelectionItem item) {
        return isIncluded(item, inclusionCalculators);
    }

    private InclusionResult isIncluded(SelectionItem item, InclusionCalculator... calculators) {
        // Set once any layer answers Maybe, so a later No is softened to Maybe. For layers
        // answering Maybe, nothing and then No, the result is Maybe; No before Yes gives No, and
        // Maybe before Yes gives Yes.
        boolean provisional = false;
        for(InclusionCalculator calculator : calculators) {
            // An empty result means the layer has no opinion, and the next layer is asked.
            Optional<InclusionResult> state = calculator.isIncluded(item);
            if(state.isPresent()) {
                InclusionResult result = state.get();
                switch(result) {
                    case Yes:
                        return InclusionResult.Yes;
                    case No:
                        return provisional ? InclusionResult.Maybe : InclusionResult.No;
                    case Maybe:
                        provisional = true;
                        break;
                    default:
                        throw new IllegalStateException("Unknown inclusion result: " + result);
                }
            }
        }
        // Without a Yes or No from any layer, the answer is Maybe if some layer said Maybe and No
        // otherwise.
        return provisional ? InclusionResult.Maybe : InclusionResult.No;
    }

    @Override
    public InclusionResult isIncluded(SelectionNode node) {
        // Node queries follow the same layer precedence as item queries, with the node path
        // wrapped in a BasicNode.
        return isIncluded(new BasicNode(node.getPath()), inclusionCalculators);
    }

    private InclusionResult isIncluded(BasicNode path, InclusionCalculator... calculators) {
        boolean provisional = false;
        for(InclusionCalculator calculator : calculators) {
            Optional<InclusionResult> state = calculator.isIncluded(path);
            if(state.isPresent()) {
                InclusionResult result = state.get();
                switch(result) {
                    case Yes:
                        return InclusionResult.Yes;
                    case No:
                        return provisional ? InclusionResult.Maybe : InclusionResult.No;
                    case Maybe:
                        provisional = true;
                        break;
                    default:
                        throw new IllegalStateException("Unknown inclusion result: " + result);
                }
            }
        }
        return provisional ? InclusionResult.Maybe : InclusionResult.No;
    }

    @Override
    public Optional<ItemSelection> getSelectionState(SelectionItem item) {
        // The first layer with any state wins outright, and later layers are not merged in.
        for(SelectionStateCalculator calculator : selectionStateCalculators) {
            Optional<ItemSelection> selectionState = calculator.getSelectionState(item);
            if(selectionState.isPresent())
                return selectionState;
        }
        return Optional.empty();
    }

    @Override
    public Optional<NodeSelection> getSelectionState(SelectionNode node) {
        // Accumulates state from layers that have no node rule, so their child and filter flags
        // are not lost before a layer with a rule decides.
        Optional<NodeSelection> result = Optional.empty();
        for(SelectionStateCalculator calculator : selectionStateCalculators) {
            Optional<NodeSelection> state = calculator.getSelectionState(node);
            if(!state.isPresent())
                continue;
            NodeSelection selection = state.get();
            if(selection.getRuleType().isPresent()) {
                if(!result.isPresent())
                    return state; // first layer with a node rule decides
                NodeSelection indirect = result.get();
                // A rule was found after earlier rule-less states. The authority, rule type and
                // global flag come from this layer, the four flags are ORed with the accumulated
                // ones, and inclusion is InclusionResult.max of both.
                return Optional.of(new NodeSelection(selection.getAuthority(), selection.getRuleType(),
                        indirect.hasFilterInclusion() || selection.hasFilterInclusion(),
                        indirect.hasFilterExclusion() || selection.hasFilterExclusion(),
                        indirect.hasChildInclusion() || selection.hasChildInclusion(),
                        indirect.hasChildExclusion() || selection.hasChildExclusion(),
                        selection.isGlobal(),
                        InclusionResult.max(indirect.isIncluded(), selection.isIncluded())));
            } else if(!result.isPresent()) {
                result = state;
            } else {
                // carry over open inclusion/exclusion in node rules
                NodeSelection indirect = result.get();
                // Computed once because it feeds both the flag and the inclusion value. That value
                // is combined through InclusionResult.max with Maybe when any layer so far has a
                // child inclusion, and with No otherwise.
                boolean childInclusion = indirect.hasChildInclusion() || selection.hasChildInclusion();
                result = Optional.of(new NodeSelection(indirect.getAuthority(),
                        indirect.getRuleType(), // no node rule found so far
                        indirect.hasFilterInclusion() || selection.hasFilterInclusion(),
                        indirect.hasFilterExclusion() || selection.hasFilterExclusion(),
                        childInclusion,
                        indirect.hasChildExclusion() || selection.hasChildExclusion(),
                        indirect.isGlobal(),
                        InclusionResult.max(indirect.isIncluded(), childInclusion ? InclusionResult.Maybe : InclusionResult.No)
                ));
            }
        }
        // Empty when no layer had state. Otherwise it is the fold of the rule-less layers, keeping
        // the authority, rule type and global flag of the first of them.
        return result;
    }

    @Override
    public Iterable<InclusionEntry> listInclusionRoots() {
        // Drops null entries and entries the whole layer stack judges No, so a root from one layer
        // survives only if the combined model answers Yes or Maybe for it.
        Predicate<InclusionEntry> filter = entry -> entry != null && entry.accept(new InclusionEntryBooleanResultVisitor() {
            @Override
            public boolean visit(InclusionItem item) {
                return BasicSelectionModel.this.isIncluded(new SelectionItem(item.getPath(), Long.MAX_VALUE)) != InclusionResult.No;
            }

            @Override
            public boolean visit(InclusionNode node) {
                return BasicSelectionModel.this.isIncluded(new SelectionNode(node.getPath())) != InclusionResult.No;
            }
        });
        List<Iterable<InclusionEntry>> roots = Lists.newArrayList();
        for(BasicStandardSelection layer : this.layers.values())
            roots.add(Iterables.filter(layer.listInclusionRoots(), filter::test));
        return InclusionRootUtils.mergeInclusionRoots(roots);
    }

    @Override
    public boolean hasInclusionRoots() {
        // True when the filtered, merged roots yield at least one entry.
        return listInclusionRoots().iterator().hasNext();
    }

    @Override
    public BasicSelectionModel getRelativeSelectionModel(TreePath nodePath) {
        // A TreeMap keeps the relative layers in authority order, and each layer is re-rooted at
        // nodePath by its own getRelativeSelection.
        TreeMap<Authority, BasicStandardSelection> relativeLayers = new TreeMap<>();
        for(Map.Entry<Authority, BasicStandardSelection> entry : layers.entrySet())
            relativeLayers.put(entry.getKey(), entry.getValue().getRelativeSelection(nodePath));
        return new BasicSelectionModel(relativeLayers);
    }
}
