package com.jalvelio.dto.tasks;

/**
 * Success of a service task that has no result data beyond the timings and issue count.
 */
public class GenericServiceTaskSuccess extends TaskSuccessResult {

    @Override
    public void accept(TaskSuccessResultVisitor visitor) {
        // Picks the visitor's overload for GenericServiceTaskSuccess.
        visitor.visit(this);
    }
}
