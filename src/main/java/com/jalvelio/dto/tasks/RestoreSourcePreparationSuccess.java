package com.jalvelio.dto.tasks;

/**
 * Restore source preparation finished: the backup can now be browsed and restored. Carries no
 * fields of its own; accept only dispatches to the visitor.
 */
public class RestoreSourcePreparationSuccess extends TaskSuccessResult {

    /**
     * Adds no fields, so the inherited equals and hashCode apply unchanged.
     */
    @Override
    public void accept(TaskSuccessResultVisitor visitor) {
        visitor.visit(this);
    }
}
