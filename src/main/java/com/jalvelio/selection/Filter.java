package com.jalvelio.selection;

import java.util.OptionalLong;

/**
 * A filter used as part of advanced rules.
 *
 * This is a partially sealed class, subclasses should implement, visit and implement all visit methods.
 */
public interface Filter<E extends Selectable> {
    /**
     * Non-empty optional if this filter works as a rule. Empty optional if not.
     */
    OptionalLong getRuleId();

    /**
     * Accept the visitor with the apropriate visit() method.
     */
    void accept(FilterVisitor visitor);

    /**
     * Returns true when the selectable satisfies this filter's condition; what a match means for
     * inclusion is left to the caller.
     */
    boolean match(E selectable);
}
