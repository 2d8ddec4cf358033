package com.jalvelio.selection.schema;

/**
 * One visit method per stored filter kind.
 */
public interface FilterTemplateVisitor {
    /**
     * A new template kind needs a method here and an entry in FilterTemplate's subtypes.
     */
    void visit(NameFilterTemplate template);

    void visit(TimeFilterTemplate template);
}
