/*
 * Overriding accept makes the visit call resolve against this subtype's static type rather than
 * ConnectAccountSuccess.
 */
package com.jalvelio.dto.tasks;

public class ReconnectAccountSuccess extends ConnectAccountSuccess {
	@Override
	public void accept( TaskSuccessResultVisitor visitor ) {
		visitor.visit( this );
	}
}
