/*
 * Immutable selection state of a single item: the authority that set it, the kind of rule and
 * where the rule came from. Inclusion is derived from the rule type alone, and equality and
 * hashing cover all three fields.
 */
package com.jalvelio.selection;

/**
 * Selection state for an individual item - no filters involved.
 */
public class ItemSelection implements SelectionState {

    private final Authority authority;

    private final ItemRuleType ruleType;

    private final ItemRuleSource ruleSource;

    public ItemSelection(Authority authority, ItemRuleType ruleType, ItemRuleSource ruleSource) {
        // Each argument is required. A null one throws IllegalArgumentException naming it, before
        // any field is assigned.
        if (null == authority) {
            throw new IllegalArgumentException("authority null");
        }

        if (null == ruleType) {
            throw new IllegalArgumentException("ruleType null");
        }

        if (null == ruleSource) {
            throw new IllegalArgumentException("ruleSource null");
        }

        this.ruleType = ruleType;
        this.ruleSource = ruleSource;

        this.authority = authority;
    }

    @Override
    public Authority getAuthority() {
        return authority;
    }

    public ItemRuleType getRuleType() {
        return ruleType;
    }

    public ItemRuleSource getRuleSource() {
        return ruleSource;
    }

    @Override
    public InclusionResult isIncluded() {
        // Only Inclusion and FilterInclusion yield Yes, and Exclusion and FilterExclusion yield
        // No, so an item state never reports Maybe.
        return ((ItemRuleType.Inclusion == ruleType) || (ItemRuleType.FilterInclusion == ruleType)) ? InclusionResult.Yes : InclusionResult.No;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ItemSelection that = (ItemSelection)o;

        // Enum constants are singletons, so reference comparison is enough here.
        if (authority != that.authority) {
            return false;
        }
        if (ruleType != that.ruleType) {
            return false;
        }
        if (ruleSource != that.ruleSource) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the hashes with the usual 31 multiplier in the order authority, ruleType,
        // ruleSource, which are the same fields that equals compares.
        int result = authority.hashCode();
        result = 31 * result + ruleType.hashCode();
        result = 31 * result + ruleSource.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ItemSelection{" +
               "authority=" + authority +
               ", ruleType=" + ruleType +
               ", ruleSource=" + ruleSource +
               '}';
    }
}
