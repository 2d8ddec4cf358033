/*
 * Builds, once per authority, a fixed set of item and node selection values and hands them out by
 * rule kind and flag combination. The constructor prebuilds six item selections and seven
 * inclusion or exclusion node selections, then fills a lookup of child-derived node selections
 * keyed by four flags. Getters return these shared instances, and addNodeFilters creates a new
 * node selection only when the requested filter flags differ.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemRuleSource;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.google.common.collect.ImmutableMap;

import java.util.Optional;

class RuleRepository {
    private final Authority authority;
    private final ItemSelection itemExclusionSelf;
    private final ItemSelection itemInclusionSelf;
    private final ItemSelection itemExclusionParent;
    private final ItemSelection itemInclusionParent;
    private final ItemSelection itemFilterExclusionParent;
    private final ItemSelection itemFilterInclusionParent;
    private final NodeSelection nodeExclusion;
    private final NodeSelection nodeInclusion;
    private final NodeSelection nodeInclusionFilterExclusion;
    private final NodeSelection nodeInclusionChildExclusion;
    private final NodeSelection nodeInclusionFilterInclusion;
    private final NodeSelection nodeInclusionFilterInclusionFilterExclusion;
    private final NodeSelection nodeInclusionFilterInclusionChildExclusion;
    /**
     * Child-derived selections keyed by filter inclusion, filter exclusion, child inclusion and
     * child exclusion; holds only the nine combinations in which each set filter flag comes with
     * its child flag.
     */
    private final ImmutableMap<NodeRuleKey, Optional<NodeSelection>> nodeChildMap;

    RuleRepository(Authority authority) {
        this.authority = authority;
        itemExclusionSelf = new ItemSelection(authority, ItemRuleType.Exclusion, ItemRuleSource.Self);
        itemInclusionSelf = new ItemSelection(authority, ItemRuleType.Inclusion, ItemRuleSource.Self);
        itemExclusionParent = new ItemSelection(authority, ItemRuleType.Exclusion, ItemRuleSource.Parent);
        itemInclusionParent = new ItemSelection(authority, ItemRuleType.Inclusion, ItemRuleSource.Parent);
        itemFilterExclusionParent = new ItemSelection(authority, ItemRuleType.FilterExclusion, ItemRuleSource.Parent);
        itemFilterInclusionParent = new ItemSelection(authority, ItemRuleType.FilterInclusion, ItemRuleSource.Parent);
        // Arguments after the rule type are filter inclusion, filter exclusion, child inclusion,
        // child exclusion, global and included, the order addNodeFilters also uses; the exclusion
        // sets only child exclusion and answers No.
        nodeExclusion = new NodeSelection(authority, NodeRuleType.EXCLUSION,
                false, false, false, true, false, InclusionResult.No);
        nodeInclusion = new NodeSelection(authority, NodeRuleType.INCLUSION,
                false, false, true, false, false, InclusionResult.Yes);
        // Each inclusion variant sets child inclusion, and sets child exclusion whenever filter
        // exclusion is set, so a filter flag never appears without its child flag.
        nodeInclusionChildExclusion = new NodeSelection(authority, NodeRuleType.INCLUSION,
                false, false, true, true, false, InclusionResult.Yes);
        nodeInclusionFilterExclusion = new NodeSelection(authority, NodeRuleType.INCLUSION,
                false, true, true, true, false, InclusionResult.Yes);
        nodeInclusionFilterInclusion = new NodeSelection(authority, NodeRuleType.INCLUSION,
                true, false, true, false, false, InclusionResult.Yes);
        nodeInclusionFilterInclusionChildExclusion = new NodeSelection(authority, NodeRuleType.INCLUSION,
                true, false, true, true, false, InclusionResult.Yes);
        nodeInclusionFilterInclusionFilterExclusion = new NodeSelection(authority, NodeRuleType.INCLUSION,
                true, true, true, true, false, InclusionResult.Yes);
        // Built last because createNodeChildMap reads the authority field, which must already be
        // assigned.
        nodeChildMap = createNodeChildMap();
    }

    /**
     * Child exclusions propagate upward for every authority except System.
     */
    boolean shouldChildExclusionBubbleUp() {
        return authority != Authority.System;
    }
    
    private ImmutableMap<NodeRuleKey, Optional<NodeSelection>> createNodeChildMap() {
        ImmutableMap.Builder<NodeRuleKey, Optional<NodeSelection>> b = ImmutableMap.builder();

        boolean[] bool = new boolean[] { false, true };

        // The all-false key means no rule touches the node, so it maps to an empty Optional
        // instead of a selection.
        NodeRuleKey empty = new NodeRuleKey(false, false, false, false);

        for (boolean filterInclusion : bool) {
         for (boolean filterExclusion : bool) {
          for (boolean childInclusion : bool) {
           // a filter inclusion always implies a child inclusion
           if (filterInclusion && !childInclusion) continue;

           for (boolean childExclusion : bool) {
            // a filter exclusion always implies a child exclusion
            if (filterExclusion && !childExclusion) continue;

            NodeRuleKey key = new NodeRuleKey(filterInclusion, filterExclusion, childInclusion, childExclusion);
            if (key.equals(empty)) {
                b.put(empty, Optional.empty());
            } else {
                // Answers No when nothing can include the node, else Maybe: key (false, false,
                // false, true) gives No, while (false, false, true, true) gives Maybe.
                InclusionResult included = (!filterInclusion) && (!childInclusion)
                        ? InclusionResult.No
                        : InclusionResult.Maybe;
                
                var val = new NodeSelection(authority, NodeRuleType.ABSENT,
                        filterInclusion, filterExclusion, childInclusion, childExclusion, false, included);
                b.put(key, Optional.of(val));
            }
           }
          }
         }
        }

        // Three valid pairs of inclusion flags times three of exclusion flags give nine keys,
        // eight of them mapped to ABSENT selections.
        return b.build();
    }

    ItemSelection getItemExclusionSelf() {
        return itemExclusionSelf;
    }

    ItemSelection getItemInclusionSelf() {
        return itemInclusionSelf;
    }

    ItemSelection getItemExclusionParent() {
        return itemExclusionParent;
    }

    ItemSelection getItemInclusionParent() {
        return itemInclusionParent;
    }

    ItemSelection getItemFilterExclusionParent() {
        return itemFilterExclusionParent;
    }

    ItemSelection getItemFilterInclusionParent() {
        return itemFilterInclusionParent;
    }

    /**
     * Filter exclusion wins over child exclusion because the filter-exclusion variants already
     * carry child exclusion; for example (true, false, true) yields
     * nodeInclusionFilterInclusionChildExclusion and (false, true, false) yields
     * nodeInclusionFilterExclusion.
     */
    NodeSelection getNodeInclusion(boolean filterInclusion, boolean filterExclusion, boolean childExclusion) {
        if (filterInclusion) {
            if (filterExclusion) {
                return nodeInclusionFilterInclusionFilterExclusion;
            } else if (childExclusion) {
                return nodeInclusionFilterInclusionChildExclusion;
            } else {
                return nodeInclusionFilterInclusion;
            }
        } else if (filterExclusion) {
            return nodeInclusionFilterExclusion;
        } else if (childExclusion) {
            return nodeInclusionChildExclusion;
        } else {
            return nodeInclusion;
        }
    }

    /**
     * Same choice as the three-flag overload with filter inclusion false.
     */
    NodeSelection getNodeInclusion(boolean filterExclusion, boolean childExclusion) {
        if (filterExclusion) {
            return nodeInclusionFilterExclusion;
        } else if (childExclusion) {
            return nodeInclusionChildExclusion;
        } else {
            return nodeInclusion;
        }
    }

    NodeSelection getNodeExclusion() {
        return nodeExclusion;
    }

    /**
     * A fresh key is built for the lookup, so this relies on NodeRuleKey comparing by its flags; a
     * set filter flag with its child flag clear is not a key, and ImmutableMap.get returns null
     * for it rather than an Optional.
     */
    Optional<NodeSelection> getNodeChild(boolean inclusionFilter, boolean exclusionFilter, boolean childInclusion, boolean childExclusion) {
        return nodeChildMap.get(new NodeRuleKey(inclusionFilter, exclusionFilter, childInclusion, childExclusion));
    }

    /**
     * Replaces rather than merges the filter flags, while each child flag becomes its filter flag
     * OR its old value; other properties carry over. A result with filter and child exclusion,
     * asked for no filters, becomes a copy with filter exclusion false but child exclusion still
     * true; matching flags return the same instance.
     */
    NodeSelection addNodeFilters(NodeSelection result, boolean filterInclusion, boolean filterExclusion) {
        return (result.hasFilterInclusion() == filterInclusion
                && result.hasFilterExclusion() == filterExclusion)
                    ? result
                    : new NodeSelection(
                            result.getAuthority(), result.getRuleType(),
                            filterInclusion, filterExclusion,
                            filterInclusion || result.hasChildInclusion(),
                            filterExclusion || result.hasChildExclusion(),
                            result.isGlobal(),
                            result.isIncluded()
                        );
    }
}
