package com.jalvelio.dto.capita;

import com.jalvelio.dto.AuthenticationModel;

import java.util.UUID;

/**
 * Represents the SQL server details required for Capita Discovery.
 * <p>
 * Implementation of this interface can have varying properties to capture different nuances in the JSON.
 */
public interface CapitaSqlServerModel {

  /**
   * Gets the SQL server instance name.
   *
   * @return server instance name
   */
  String getServer();

  /**
   * Gets the server authentication model.
   *
   * @return authentication model
   */
  AuthenticationModel getAuthenticationModel();

  /**
   * Gets the server id.
   *
   * @return server id
   */
  UUID getId();
}
