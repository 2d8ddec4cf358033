package com.jalvelio.dto.capita;

/**
 * An enumeration of all the supported Capita SIMS tasks.
 */
public enum CapitaTask {

  /**
   * Names the stage of the Capita work.
   */
  AUTHENTICATION,
  SQL_CONNECTION,
  DATABASE_RETRIEVAL,
  DUMP_LOCATION_VALIDATION,
  DIR_LOCATION_VALIDATION,
  READ_JSON,
  WRITE_JSON,
  TRANSFER_MODEL,
  DISCOVERY
}
