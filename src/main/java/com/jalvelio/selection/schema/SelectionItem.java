/*
 * A leaf of the selection tree that adds an inclusion or exclusion rule to the inherited name and
 * hands itself to the element visitor.
 */
package com.jalvelio.selection.schema;

import java.util.Objects;

/**
 * Stored rule of one item.
 */
public class SelectionItem extends SelectionElement {
    private SelectionItemRuleType rule;

    public SelectionItemRuleType getRule() {
        return rule;
    }

    public void setRule(SelectionItemRuleType rule) {
        this.rule = rule;
    }

    @Override
    public void accept(SelectionElementVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        // The cast is reached only when super.equals returned true, which already required the
        // same class.
        return super.equals(o) && rule == ((SelectionItem) o).rule;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(rule);
    }
}
