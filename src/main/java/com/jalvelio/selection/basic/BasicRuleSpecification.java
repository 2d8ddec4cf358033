/*
 * Holds one node rule type together with the item filters linked to exclusion rules and to
 * inclusion rules. It answers whether a rule applies and whether a given filter applies. A
 * package-level Builder gathers filters one at a time, starting from RuleType.None.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.RuleSpecification;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

public class BasicRuleSpecification implements RuleSpecification {
    private final RuleType ruleType;
    private final Set<ItemFilter> exclusionFilters;
    private final Set<ItemFilter> inclusionFilters;

    static class Builder {
        /**
         * With no rule set, hasExclusion and hasInclusion both return false.
         */
        private RuleType rule = RuleType.None;
        /**
         * Hash sets drop a filter added twice, as judged by ItemFilter equality.
         */
        private Set<ItemFilter> exclusions = Sets.newHashSet();
        private Set<ItemFilter> inclusions = Sets.newHashSet();

        Builder rule(RuleType rule) {
            this.rule = rule;
            return this;
        }

        Builder exclusion(ItemFilter filter) {
            this.exclusions.add(filter);
            return this;
        }

        Builder inclusion(ItemFilter filter) {
            this.inclusions.add(filter);
            return this;
        }

        BasicRuleSpecification build() {
            return new BasicRuleSpecification(rule, this.exclusions, this.inclusions);
        }
    }

    public BasicRuleSpecification(RuleType ruleType, Set<ItemFilter> exclusionFilters, Set<ItemFilter> inclusionFilters) {
        Preconditions.checkNotNull(ruleType, "ruleType");
        this.ruleType = ruleType;
        // A null set becomes an empty set, so the filter queries return false instead of failing.
        this.exclusionFilters = exclusionFilters == null ? Collections.emptySet() : exclusionFilters;
        this.inclusionFilters = inclusionFilters == null ? Collections.emptySet() : inclusionFilters;
    }

    @Override
    public boolean hasExclusion() {
        // ExcludeContents also counts as an exclusion here, so callers cannot tell it apart from
        // Exclusion through this method alone.
        return this.ruleType == RuleType.Exclusion || this.ruleType == RuleType.ExcludeContents;
    }

    @Override
    public boolean hasExclusion(ItemFilter filter) {
        // This is set membership, so a filter matches only when it equals a stored filter under
        // its equals and hashCode.
        return this.exclusionFilters.contains(filter);
    }

    @Override
    public boolean hasInclusion() {
        return this.ruleType == RuleType.Inclusion;
    }

    @Override
    public boolean hasInclusion(ItemFilter filter) {
        return this.inclusionFilters.contains(filter);
    }

    public Set<ItemFilter> getExclusionFilters() {
        return exclusionFilters;
    }

    public Set<ItemFilter> getInclusionFilters() {
        return inclusionFilters;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        BasicRuleSpecification that = (BasicRuleSpecification) o;

        if(!exclusionFilters.equals(that.exclusionFilters)) return false;
        if(!inclusionFilters.equals(that.inclusionFilters)) return false;
        // Two specifications are equal only when they have the same rule type and equal filter
        // sets, whatever order the filters were added in.
        if(ruleType != that.ruleType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = ruleType.hashCode();
        result = 31 * result + exclusionFilters.hashCode();
        result = 31 * result + inclusionFilters.hashCode();
        return result;
    }
}
