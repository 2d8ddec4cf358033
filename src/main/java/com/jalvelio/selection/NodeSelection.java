/*
 * Immutable selection state of a node: its authority, an optional own rule, flags for filter and
 * child (recursive) inclusions and exclusions, a global flag and a stored inclusion result. The
 * constructor requires that an own inclusion or filter inclusion implies childInclusion, and
 * likewise for exclusions, so the child flags always cover the node's own rule and filters.
 * isIncluded returns the stored result rather than deriving it.
 */
package com.jalvelio.selection;

import com.google.common.base.Preconditions;

import java.util.Optional;

public class NodeSelection implements SelectionState {
    private final Authority authority;

    /**
     * Empty when the node has no rule of its own.
     */
    private final Optional<NodeRuleType> ruleType;

    private final boolean filterInclusion;

    private final boolean filterExclusion;

    private final boolean childInclusion; // Child inclusions (recursive)

    private final boolean childExclusion; // Child exclusions (recursive)

    private final boolean global;

    /**
     * Stored as given, not computed from the other fields. It may be Yes, No or Maybe.
     */
    private final InclusionResult included;

    public NodeSelection(Authority authority, Optional<NodeRuleType> ruleType, boolean filterInclusion, boolean filterExclusion, boolean childInclusion, boolean childExclusion, boolean global, InclusionResult included) {
        // A null authority, ruleType or included throws NullPointerException. The boolean flags
        // have no null case.
        Preconditions.checkNotNull(authority);
        Preconditions.checkNotNull(ruleType);
        Preconditions.checkNotNull(included);
        // If childInclusion is false, the node may have neither a filter inclusion nor an own
        // Inclusion rule. For example, filterInclusion true with childInclusion false throws
        // IllegalArgumentException.
        Preconditions.checkArgument(childInclusion || ((!filterInclusion) && (!ruleType.isPresent() || (ruleType.get() != NodeRuleType.Inclusion))), "child inclusion false");
        // The same rule holds for exclusions: filterExclusion or an own Exclusion rule requires
        // childExclusion. ExcludeContents is not tied to either flag.
        Preconditions.checkArgument(childExclusion || ((!filterExclusion) && (!ruleType.isPresent() || (ruleType.get() != NodeRuleType.Exclusion))), "child exclusion false");
        // A node with no own rule but with child inclusions cannot be No; Yes or Maybe are
        // accepted. With an own rule, any result is allowed.
        if (!ruleType.isPresent() && childInclusion) {
            Preconditions.checkArgument(included != InclusionResult.No, "included no");
        }

        this.authority = authority;
        this.ruleType = ruleType;
        this.included = included;
        this.filterInclusion = filterInclusion;
        this.filterExclusion = filterExclusion;
        this.childInclusion = childInclusion;
        this.childExclusion = childExclusion;
        this.global = global;
    }

    @Override
    public Authority getAuthority() {
        return authority;
    }

    public Optional<NodeRuleType> getRuleType() {
        return ruleType;
    }

    public boolean hasChildInclusion() {
        return childInclusion;
    }

    public boolean hasChildExclusion() {
        return childExclusion;
    }

    public boolean hasFilterInclusion() {
        return filterInclusion;
    }

    public boolean hasFilterExclusion() {
        return filterExclusion;
    }

    public boolean isGlobal() {
        return global;
    }

    @Override
    public InclusionResult isIncluded() {
        return included;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NodeSelection that = (NodeSelection)o;

        if (childExclusion != that.childExclusion) {
            return false;
        }
        if (childInclusion != that.childInclusion) {
            return false;
        }
        if (filterExclusion != that.filterExclusion) {
            return false;
        }
        if (filterInclusion != that.filterInclusion) {
            return false;
        }
        if (global != that.global) {
            return false;
        }
        if (authority != that.authority) {
            return false;
        }
        if (included != that.included) {
            return false;
        }
        if (!ruleType.equals(that.ruleType)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes every field that equals compares, so equal states get equal hash codes.
        int result = authority.hashCode();
        result = 31 * result + ruleType.hashCode();
        result = 31 * result + (filterInclusion ? 1 : 0);
        result = 31 * result + (filterExclusion ? 1 : 0);
        result = 31 * result + (childInclusion ? 1 : 0);
        result = 31 * result + (childExclusion ? 1 : 0);
        result = 31 * result + (global ? 1 : 0);
        result = 31 * result + included.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "NodeSelection{" +
               "authority=" + authority +
               ", ruleType=" + ruleType +
               ", filterInclusion=" + filterInclusion +
               ", filterExclusion=" + filterExclusion +
               ", childInclusion=" + childInclusion +
               ", childExclusion=" + childExclusion +
               ", global=" + global +
               ", included=" + included +
               '}';
    }
}
