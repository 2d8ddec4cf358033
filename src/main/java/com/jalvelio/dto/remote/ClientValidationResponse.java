/*
 * Outcomes of validating a client request: valid, or which check failed.
 */
package com.jalvelio.dto.remote;

public enum ClientValidationResponse {
  VALID_REQUEST,
  INVALID_CREDENTIALS,
  INVALID_ACCOUNT_GUID,
  INVALID_VERSION,
  INVALID_ACCESS_TYPE
}
