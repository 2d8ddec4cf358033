/*
 * Status value with no fields that hands itself to its visitor's visit overload.
 */
package com.jalvelio.dto.tasks;

public class RestartProgress extends TaskStatusValue {

	@Override
	public void accept( TaskStatusValueVisitor visitor ) {
		visitor.visit( this );
	}
}
