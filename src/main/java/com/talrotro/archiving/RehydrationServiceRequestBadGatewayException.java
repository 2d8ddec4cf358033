/*
 * Unchecked exception carrying only a message, named for a bad gateway request failure.
 */
package com.talrotro.archiving;

public class RehydrationServiceRequestBadGatewayException extends RuntimeException {
  public RehydrationServiceRequestBadGatewayException(String message) {
    super(message);
  }
}
