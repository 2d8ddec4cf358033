package com.jalvelio.selection;

/**
 * Specify the rule set for a folder.
 *
 * The rules are made up of the filters for inclusion and exclusion.
 */
public interface RuleSpecification {

    /**
     * Whether any inclusion exists, versus whether the given filter is among the inclusions.
     */
    boolean hasInclusion();

    boolean hasInclusion(ItemFilter filter);

    boolean hasExclusion();

    boolean hasExclusion(ItemFilter filter);
}
