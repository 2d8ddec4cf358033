/*
 * A status value with no fields, whose accept hands it to the visitor's overload for this type.
 */
package com.jalvelio.dto.tasks;

public class SelectionReportProgress extends TaskStatusValue {
	@Override
	public void accept(TaskStatusValueVisitor v) {
		v.visit(this);
	}
	
}
