package com.jalvelio.dto.capita;

/**
 * An enumeration of all the supported Capita server response statuses.
 */
public enum CapitaServerResponse {

  /**
   * Possible outcomes of a server check or request.
   */
  OK,
  CONNECTION_ERROR,
  INVALID_DUMP_PATH,
  DUPLICATE_SERVER,
  UNPROCESSABLE_ENTITY,
  WHITESPACE_PASSWORD,
  ERROR
}
