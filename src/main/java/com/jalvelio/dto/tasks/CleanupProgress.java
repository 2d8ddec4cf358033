/*
 * Cleanup progress value with no fields of its own; accept dispatches to the visitor.
 */
package com.jalvelio.dto.tasks;

public class CleanupProgress extends TaskStatusValue {

    @Override
    public void accept(TaskStatusValueVisitor visitor) {
        visitor.visit(this);
    }

}
