/*
 * Unchecked exception that only carries the message passed to its constructor.
 */
package com.jalvelio.capita;

public class InvalidCapitaModelConfigurationException extends RuntimeException {
	public InvalidCapitaModelConfigurationException(final String message) {
		super(message);
	}
}
