/*
 * Success result with no fields that hands itself to its visitor's visit overload.
 */
package com.jalvelio.dto.tasks;

public class RestartSuccess extends TaskSuccessResult {

	@Override
	public void accept( TaskSuccessResultVisitor visitor ) {
		visitor.visit( this );
	}
}
