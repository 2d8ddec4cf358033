/*
 * Value object combining four flags: whether inclusion or exclusion filters apply, and whether a
 * child inclusion or child exclusion exists. Equality and hashing cover all four flags, so
 * instances can serve as keys that group the 16 possible combinations.
 */
package com.jalvelio.selection.basic;

class NodeRuleKey {
    private boolean filterInclusion;
    private boolean filterExclusion;
    private boolean childInclusion;
    private boolean childExclusion;

    NodeRuleKey(boolean filterInclusion, boolean filterExclusion, boolean childInclusion, boolean childExclusion) {
        this.filterInclusion = filterInclusion;
        this.filterExclusion = filterExclusion;
        this.childInclusion = childInclusion;
        this.childExclusion = childExclusion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Using getClass means a subclass instance never equals a NodeRuleKey.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        NodeRuleKey that = (NodeRuleKey) o;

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

        return true;
    }

    @Override
    public int hashCode() {
        // Each flag weighs a distinct power of 31, so all 16 combinations hash differently: all
        // false gives 0 and all true gives 29791 + 961 + 31 + 1 = 30784.
        int result = (filterInclusion ? 1 : 0);
        result = 31 * result + (filterExclusion ? 1 : 0);
        result = 31 * result + (childInclusion ? 1 : 0);
        result = 31 * result + (childExclusion ? 1 : 0);
        return result;
    }
}
