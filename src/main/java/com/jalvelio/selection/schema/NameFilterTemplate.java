/*
 * Name filter kind of stored template. It adds one pattern to the shared template fields, and
 * accept dispatches to the visitor's NameFilterTemplate overload.
 */
package com.jalvelio.selection.schema;

import java.util.Objects;

/**
 * Stored name filter: matches names against its pattern.
 */
public class NameFilterTemplate extends FilterTemplate {
    private Pattern pattern;

    public Pattern getPattern() {
        return pattern;
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public void accept(FilterTemplateVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        // The cast cannot fail because super.equals has already checked for non-null and the same
        // class, and && stops before the cast otherwise.
        return super.equals(o) && Objects.equals(pattern, ((NameFilterTemplate) o).pattern);
    }

    @Override
    public int hashCode() {
        // Combines the base template hash with the pattern hash; a null pattern contributes 0.
        return 31 * super.hashCode() + Objects.hashCode(pattern);
    }
}
