package com.jalvelio.disk;

/**
 * Checked exception for failures while trying to connect to the network.
 */
public class NetworkConnectionException extends Exception {

	/**
	 * If this failure was due to a connection to the network being attempted,
	 * throw this exception.
	 * 
	 * @param message
	 * 		A message about the action which failed.
	 */
	public NetworkConnectionException(String message) {
		super(message);
	}
}
