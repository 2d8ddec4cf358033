/*
 * Contingency plan result with no fields of its own; accept dispatches to the visitor.
 */
package com.jalvelio.dto.tasks;

public class ContingencyPlanSuccess extends TaskSuccessResult {

    @Override
    public void accept(TaskSuccessResultVisitor visitor) {
        visitor.visit(this);
    }

}
